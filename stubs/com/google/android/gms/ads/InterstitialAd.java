/*
 * Stand-in for Google Mobile Ads' InterstitialAd (an ad service, not called from here): loadAd completes at once,
 * show() logs the ad and closes it, and the listener hears that it closed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		Log.i(AdView.TAG, "interstitial shown: " + adUnitId);
		if (listener != null)
			listener.onAdClosed();
	}
}
