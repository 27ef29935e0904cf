package movies.suggestmovie.ytplayer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Plays the trailer whose YouTube id comes in the "videoId" extra, in YouTube's embedded player. */
public class YoutubePlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("videoId"));
		setContentView(webView);
	}
}
