/*
 * Static helpers used across the app. They read the app's private preferences and pro flag, check
 * connectivity, format text and vote counts, send analytics hits, set typefaces, and launch URLs,
 * toasts and clipboard copies. No helper keeps state of its own. The analytics helpers need the
 * application context to be a MainApplication.
 */
package movies.suggestmovie;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {

	public static SharedPreferences getSharedPreference(Context context) {
		// Every caller gets the same "SuggestMovie" file, so keys such as proVersion and the saved
		// spinner selections share one namespace.
		return context.getSharedPreferences("SuggestMovie", Context.MODE_PRIVATE);
	}

	public static boolean isPro(Context context) {
		// Returns false when the key has never been written.
		return getSharedPreference(context).getBoolean("proVersion", false);
	}

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Upper-cases the first character and each character after whitespace and leaves the rest as
	 * is: "dARK city" becomes "DARK City". text must not be null.
	 */
	public static String toTitleCase(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		boolean nextUpper = true;
		for (char c : text.toCharArray()) {
			sb.append(nextUpper ? Character.toUpperCase(c) : c);
			nextUpper = Character.isWhitespace(c);
		}
		return sb.toString();
	}

	private static Tracker getTracker(Context context) {
		// Throws ClassCastException unless the application is a MainApplication.
		return ((MainApplication) context.getApplicationContext())
				.getTracker(MainApplication.TrackerName.APP_TRACKER);
	}

	public static void sendEvent(Context context, String category, String action, String label) {
		getTracker(context).send(new HitBuilders.EventBuilder(category, action).setLabel(label).build());
	}

	public static void trackActivity(Activity act) {
		Tracker t = getTracker(act);
		t.setScreenName(act.getClass().getSimpleName());
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void setFontRobotLight(Context context, TextView... views) {
		setFont(Typeface.create("sans-serif-light", Typeface.NORMAL), views);
	}

	public static void setFontRobotRegular(Context context, TextView... views) {
		setFont(Typeface.create("sans-serif", Typeface.NORMAL), views);
	}

	/**
	 * Null entries are skipped, so callers may pass views that were not found.
	 */
	private static void setFont(Typeface font, TextView... views) {
		for (TextView view : views)
			if (view != null)
				view.setTypeface(font);
	}

	public static void launchUrl(Context context, String url) {
		// startActivity throws ActivityNotFoundException if no app can handle the URL.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void makeToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static boolean copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Returns false without copying when there is no clipboard service or no text. The text
		// also serves as the clip's label.
		if (clipboard == null || text == null)
			return false;
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
		return true;
	}

	/**
	 * Vote counts in short form: 1234 becomes "1.2k", 2500000 "2.5m". iteration
	 * is the number of thousands that n already stands for (0: none).
	 */
	public static String coolNumberFormat(long n, int iteration) {
		// Negative n, or an iteration already past "b", returns null.
		String[] suffixes = { "", "k", "m", "b" };
		if (n < 0 || iteration >= suffixes.length)
			return null;
		double value = n;
		// Each pass divides by 1000 and moves one suffix up, stopping at "b": 2500000 gives 2500,
		// then 2.5 at iteration 2, which is "m".
		while (value >= 1000 && iteration < suffixes.length - 1) {
			value /= 1000;
			iteration++;
		}
		// Truncates rather than rounds to one decimal, then drops ".0": 1999 gives 1.999,
		// floor(19.99) / 10 is 1.9, so "1.9k". 1000 gives "1.0", which becomes "1k".
		String number = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
		return number.replace(".0", "") + suffixes[iteration];
	}

	/** Turns space separated English genre names into their translated names, joined by ", ". */
	public static String getTranslatedGenre(Context context, String genres) {
		// The two arrays must list the same genres in the same order. A shorter translated array
		// throws ArrayIndexOutOfBoundsException.
		String[] translated = context.getResources().getStringArray(R.array.genre_array_translated);
		String[] english = context.getResources().getStringArray(R.array.genre_array);
		Map<String, String> genreMap = new HashMap<String, String>();
		for (int i = 0; i < english.length; i++)
			genreMap.put(english[i].trim(), translated[i].trim());

		StringBuilder sb = new StringBuilder();
		// Splits on runs of spaces and skips names with no translation. "Action Foo Drama" yields
		// only the translations of Action and Drama, and input with no known genre returns an
		// empty string.
		for (String genre : genres.trim().split(" +")) {
			String name = genreMap.get(genre.trim());
			if (name == null)
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(name);
		}
		return sb.toString();
	}
}
