/* Stand-in for Google Mobile Ads' banner AdView (an ad service, not called from here): a plain coloured banner whose ad loads locally. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	static final String TAG = "Ads";

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this stub paints a background; Google's AdView sets none.
		setBackgroundColor(0xFF3949AB);
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "banner loaded for " + request.getKeywords());
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
