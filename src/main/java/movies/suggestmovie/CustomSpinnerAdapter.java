/*
 * The superclass builds each closed and drop-down row from the given layout, and this adapter then
 * gives that row's TextView the sans-serif-light typeface before returning it.
 */
package movies.suggestmovie;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** The adapter of the single-choice spinners: its items in Roboto light. */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

	public CustomSpinnerAdapter(Context context, int layout, String[] items) {
		super(context, layout, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setLightFont(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setLightFont(super.getDropDownView(position, convertView, parent));
	}

	/**
	 * The cast needs the row layout's root to be a TextView.
	 */
	private View setLightFont(View view) {
		Utils.setFontRobotLight(getContext(), (TextView) view);
		return view;
	}
}
