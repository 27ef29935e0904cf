/*
 * Holds process-wide state: a placeholder poster bitmap loaded in onCreate, the static movie list
 * shared between screens, lazily built analytics trackers and one reusable interstitial ad.
 * showAdmobInterstitial shows the ad only for non-pro users when it is loaded and at least two
 * minutes have passed since the time saved in the SuggestMovie preferences; otherwise it calls
 * setupAdmobInterstitial to load one. Closing an ad starts another load, so a later call can find
 * one ready.
 */
package movies.suggestmovie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MainApplication extends Application {
	/**
	 * 1000*60*2 = 120000 ms, the least gap between two interstitials.
	 */
	public static final long MIN_INTERSTITIAL_PERIOD = 1000*60*2;
	public static Bitmap posterImage;
	public static boolean showGetPro = true;

	/**
	 * setList can set this to null, and getList then replaces it with an empty list.
	 */
	public static ArrayList<Movie> movieList = new ArrayList<Movie>();

	@Override
	public void onCreate() {
		super.onCreate();
		System.err.println("Created new movie list");
		AQuery aq = new AQuery(this);
		AQUtility.debug(false);

		posterImage = aq.getCachedImage(R.drawable.posternotfound);
	}

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 * 
	 * A single tracker is usually enough for most purposes. In case you do need
	 * multiple trackers, storing them all in Application object helps ensure
	 * that they are created only once per application instance.
	 */
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company.
						// eg: roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a
							// company.
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so concurrent callers create at most one tracker per enum value; every value
	 * gets its own Tracker built with the same property id.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			Tracker t = GoogleAnalytics.getInstance(this).newTracker(
					"UA-00000000-0");
			t.enableAdvertisingIdCollection(true);
			t.enableAutoActivityTracking(true);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	@Override
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
	}

	public static ArrayList<Movie> getList() {
		if (movieList == null) {
			System.err.println("Creating new movie list");
			movieList = new ArrayList<Movie>();
		}
		return movieList;
	}

	public static void setList(ArrayList<Movie> list) {
		movieList = list;
	}

	private static final String ADMOB_AD_ID = "YOUR_ADMOB_AD_UNIT_ID";
	private InterstitialAd interstitialStart;

	@SuppressLint("NewApi")
	public void setupAdmobInterstitial(final Activity act) {
		if (Utils.isPro(this)) return;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && act.isDestroyed()) return;
		if(act.isFinishing()) return;
		
		SharedPreferences prefs = act.getSharedPreferences("SuggestMovie",
				Context.MODE_PRIVATE);
		boolean proVersion = prefs.getBoolean("proVersion", false);
		if (proVersion)
			return;

		// One InterstitialAd is created and reused; each call replaces its listener so the reload
		// after closing uses the latest activity.
		if (interstitialStart == null) {
			interstitialStart = new InterstitialAd(this);
			interstitialStart.setAdUnitId(ADMOB_AD_ID);
		}

		AdListener startListener = new AdListener() {

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				setupAdmobInterstitial(act);
			}
		};
		interstitialStart.setAdListener(startListener);

		try {
			AdRequest adRequestStart = new AdRequest.Builder()
					.build();
			interstitialStart.loadAd(adRequestStart);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	public void showAdmobInterstitial(final Activity act, Runnable callback) {
		SharedPreferences prefs = act.getSharedPreferences("SuggestMovie",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		boolean proVersion = Utils.isPro(this);
		
		// A missing timestamp reads as 0, so the first call passes the time check. Example: shown
		// at 100000 ms and called at 190000 ms, the difference 90000 is below 120000, so nothing
		// is shown or loaded.
		long lastTimeAdShown = prefs.getLong("lastTimeAdShown", 0);
		long now = new Date().getTime();
		long timeDifference = now - lastTimeAdShown;
		if (proVersion==false
				&& (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1
				|| act.isDestroyed()==false)
				&& timeDifference >= MIN_INTERSTITIAL_PERIOD) {
			// Only a shown ad stores the time and runs the callback; otherwise a load is started
			// for a later call.
			if (interstitialStart != null && interstitialStart.isLoaded() && act.isFinishing()==false) {
				interstitialStart.show();
				editor.putLong("lastTimeAdShown", new Date().getTime())
						.commit();
				if (callback!=null) callback.run();
			} else {
				if (act.isFinishing()==false)
					setupAdmobInterstitial(act);
			}
		}
	}

}
