/*
 * Turns a spinner into a multi-choice control. A tap opens a dialog of check boxes over items and
 * the parallel selection array, and the adapter's single row shows the checked items joined by ",
 * ". items and selection must keep the same length, which setItems ensures by allocating a fresh
 * all-false array. When the dialog closes, the choice may be saved to shared preferences, the
 * shown text is refreshed and an optional listener is told.
 */
package movies.suggestmovie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A spinner that opens a multi-choice dialog over its items and shows the chosen ones. */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnDismissListener {

	private String[] items = new String[0];
	private boolean[] selection = new boolean[0];
	/**
	 * Holds one string, the joined selection, which showSlectedInSpinner rebuilds.
	 */
	private final ArrayAdapter<String> adapter;
	private OnMultiSelectSpinnerDialogDismiss dismissListener;
	private boolean languageSpinner;
	private boolean typeSpinner;

	public MultiSelectionSpinner(Context context) {
		this(context, null);
	}

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ArrayAdapter<String>(context, R.layout.customer_spinner_adapter_view);
		super.setAdapter(adapter);
	}

	@Override
	public boolean performClick() {
		// onClick records each toggle into selection as it happens, so a change counts even
		// without OK. Closing the dialog either way ends in onDismiss.
		new AlertDialog.Builder(getContext()).setMultiChoiceItems(items, selection, this)
				.setPositiveButton(android.R.string.ok, null).setOnDismissListener(this).show();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selection[which] = isChecked;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only spinners flagged as language or type spinner save their choice, and the language
		// flag wins if both are set. The saved value is the checked names joined by commas, for
		// example "de,fr".
		String key = languageSpinner ? "languageSpinnerPrevSelection"
				: typeSpinner ? "typeSpinnerPrevSelection" : null;
		if (key != null)
			Utils.getSharedPreference(getContext()).edit().putString(key, join(",")).commit();
		showSlectedInSpinner();
		if (dismissListener != null)
			dismissListener.dialogDissmissed(getSelectPositions());
	}

	public void setItems(String[] items) {
		this.items = items;
		selection = new boolean[items.length];
		showSlectedInSpinner();
	}

	public void setItems(List<String> items) {
		setItems(items.toArray(new String[items.size()]));
	}

	/**
	 * Names are trimmed before matching, so " fr" checks "fr". Unknown names are ignored, and
	 * items that are not named become unchecked.
	 */
	public void setSelection(String[] names) {
		List<String> chosen = new ArrayList<String>();
		for (String name : names)
			chosen.add(name.trim());
		for (int i = 0; i < items.length; i++)
			selection[i] = chosen.contains(items[i]);
		showSlectedInSpinner();
	}

	/**
	 * All checks are cleared first. A position outside 0 to items.length - 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setSelection(int[] positions) {
		Arrays.fill(selection, false);
		for (int position : positions)
			selection[position] = true;
		showSlectedInSpinner();
	}

	@Override
	public void setSelection(int position) {
		setSelection(new int[] { position });
	}

	@Override
	public String getSelectedItem() {
		return join(", ");
	}

	/**
	 * Each entry is the index followed directly by its check state: items {a, b} with b checked
	 * give "[0false, 1true]".
	 */
	public String getSelectPositions() {
		List<String> positions = new ArrayList<String>();
		for (int i = 0; i < selection.length; i++)
			positions.add(i + "" + selection[i]);
		return positions.toString();
	}

	public void showSlectedInSpinner() {
		adapter.clear();
		adapter.add(join(", "));
	}

	public void setOnDialogDismissListener(OnMultiSelectSpinnerDialogDismiss listener) {
		dismissListener = listener;
	}

	public void setLanguageSpinner(boolean languageSpinner) {
		this.languageSpinner = languageSpinner;
	}

	public void setTypeSpinner(boolean typeSpinner) {
		this.typeSpinner = typeSpinner;
	}

	/**
	 * Follows item order, not click order, and returns an empty string when nothing is checked.
	 */
	private String join(String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (!selection[i])
				continue;
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(items[i]);
		}
		return sb.toString();
	}
}
