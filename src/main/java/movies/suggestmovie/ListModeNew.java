/*
 * Shows a server-supplied movie list in a fragment and opens the tapped entry in PagerActivity.
 * onCreateView reads the type and title arguments: type chart fetches /chartObject by chart title,
 * and any other type fetches /movieLists by type and adds a banner ad. AQuery delivers the
 * response to jsonCb, which builds Movie objects, marks those bookmarked in the local
 * MovieDataManager, stores the list in MainApplication and binds it through setupList. A row tap
 * starts PagerActivity with request code 22, and the currentPosition it returns scrolls the list
 * back to that row.
 */
package movies.suggestmovie;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import movies.suggestmovie.saved.MovieDataManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListModeNew extends Fragment {
	private ProgressBar progress;
	private ListView list;
	private AQuery aq;
	private ListModeAdapter adapter;
	/**
	 * Values for the type argument; showMovies sends the chosen one to the server as the type
	 * parameter, since only chart is handled differently.
	 */
	public static final String POPULAR_MOVIES = "popular_movies";
	public static final String NEW_MOVIES = "new_movies";
	public static final String NEW_DOCUMENTARY = "new_documentary";
	public static final String NEW_TV = "new_tv";
	private String type;
	private FragmentActivity act;
	private final boolean fromLists = true;
	private static final String TYPE = "type";
	private MovieDataManager movieDbManager;
	private SharedPreferences prefs;
	private String title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		act = getActivity();
		RelativeLayout rl = (RelativeLayout) inflater.inflate(
				R.layout.activity_list_mode, container, false);
		// Runs before the arguments are read; showAdmobInterstitial applies its own pro and
		// two-minute checks, and any exception is printed rather than stopping view creation.
		showInterstitial();
		Bundle extras = getArguments();

		// Normal startup
		if (extras != null) {
			Utils.trackActivity(act);

			if (act.getActionBar() != null) {
				try {
					act.getActionBar().setDisplayHomeAsUpEnabled(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			BugSenseHandler.initAndStartSession(act, "YOUR_BUGSENSE_API_KEY");

			// Drops the list held from an earlier screen until jsonCb stores this one's results.
			MainApplication.setList(null);

			progress = (ProgressBar) rl.findViewById(R.id.progress);
			list = (ListView) rl.findViewById(R.id.list);

			aq = new AQuery(act);

			movieDbManager = new MovieDataManager(act);

			prefs = Utils.getSharedPreference(act);

			type = extras.getString(TYPE);
			title = extras.getString("title");

			if (type != null) {
				// Chart lists are looked up by the chart_title argument, which also replaces
				// title, and show no banner ad.
				if (type.equalsIgnoreCase("chart")) {
					title = extras.getString("chart_title");
					showChartMovies(title);
				} else {
					showAd(rl);
					showMovies(type);
				}
			}
		}

		// Sent on every creation, with the argument title or the action bar title from getTitle.
		Utils.sendEvent(act, this.getClass().getSimpleName(), "Title",
				getTitle());

		return rl;
	}

	private AdView mAdView;

	/**
	 * Pro users get no banner; mAdView then stays null and the lifecycle methods rely on their
	 * catch blocks.
	 */
	private void showAd(RelativeLayout rl) {
		if (Utils.isPro(act))
			return;

		mAdView = (AdView) rl.findViewById(R.id.adView);
		mAdView.setVisibility(View.VISIBLE);

		AdRequest adRequest = new AdRequest.Builder()
				.addKeyword("movies")
				.build();
		
		mAdView.loadAd(adRequest);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Also reached when mAdView is null (pro users, chart lists or no arguments); the
		// exception is printed and ignored, as in onDestroy and onResume.
		try {
			mAdView.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			mAdView.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showInterstitial() {
		try {
			((MainApplication) act.getApplication())
					.showAdmobInterstitial(act,
							null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the fragment with the type and title arguments read in onCreateView; a chart list
	 * also needs a chart_title argument, which this method does not add.
	 */
	public static final ListModeNew newInstance(String type, String title) {
		ListModeNew fragment = new ListModeNew();
		Bundle bdl = new Bundle(2);
		bdl.putString(TYPE, type);
		bdl.putString("title", title);
		fragment.setArguments(bdl);
		return fragment;
	}

	/**
	 * A null list leaves the previous adapter and click listener in place.
	 */
	public void setupList(ArrayList<Movie> movieList) {
		if (movieList != null) {
			adapter = new ListModeAdapter(act, R.layout.list_mode_row,
					movieList, type);
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent i = new Intent(act, PagerActivity.class);
					Bundle b = new Bundle();
					// The position is shifted by one when showingHeader is true, so it indexes the
					// movie list rather than the list view rows.
					b.putInt("currentPosition", showingHeader ? position - 1
							: position);
					b.putBoolean("fromLists", fromLists);
					b.putString("title", getTitle());
					i.putExtras(b);
					// Request code 22 is matched in onActivityResult.
					startActivityForResult(i, 22);
					act.overridePendingTransition(R.anim.abc_slide_in_bottom,
							R.anim.abc_slide_out_bottom);
				}
			});
		}
	}

	/**
	 * Falls back to the support action bar title when no title argument was given; if that lookup
	 * fails (no ActionBarActivity, no bar, or a title that is not a String) the error is printed
	 * and null returned.
	 */
	public String getTitle() {
		if (title == null) {
			try {
				ActionBarActivity act = (ActionBarActivity) getActivity();
				return (String) act.getSupportActionBar().getTitle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return title;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
			int currentPosition = data.getExtras().getInt("currentPosition");

			// Posted to the list's message queue so the selection runs after the current work on
			// the UI thread.
			list.post(new Runnable() {
				@Override
				public void run() {
					list.setSelection(currentPosition);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button finishes the whole host activity, not just this fragment.
			act.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void showMovies(String type) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(TYPE, type);

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();

		// Shows progress while loading, retries three times, times out after 60000 ms and reuses a
		// cached response for up to 43200000 ms (12 hours); the result goes to jsonCb, found by
		// name through a weak reference to this fragment.
		cb.progress(progress).url(C.BASE_URL + "/movieLists")
				.retry(3).params(params).type(JSONObject.class)
				.timeout(60000).expire(43200000).weakHandler(this, "jsonCb");
		aq.ajax(cb);
	}

	public void showChartMovies(String title) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("title", title);

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();

		// Same request setup as showMovies but keyed by chart title and cached for 172800000 ms
		// (48 hours).
		cb.progress(progress).url(C.BASE_URL + "/chartObject")
				.retry(3).params(params).type(JSONObject.class)
				.timeout(60000).expire(172800000).weakHandler(this, "jsonCb");
		aq.ajax(cb);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the action bar title in white through an HTML font tag; failures are printed.
		try {
			((ActionBarActivity) act).getSupportActionBar().setTitle(Html.fromHtml(
					"<font color='#ffffff'>" + (getTitle()!=null ? getTitle() : title) + "</font>"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mAdView.resume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean showingHeader;
	int oldFirstVisibleItem = 0;

	/**
	 * Called by AQuery through the name given to weakHandler, so renaming it stops results
	 * arriving. A network error or any status of 300 or more shows the server message, or the
	 * generic retry text, and returns without touching the list.
	 */
	public void jsonCb(String url, JSONObject object, AjaxStatus status) {
		int statusCode = status.getCode();
		if (statusCode == AjaxStatus.NETWORK_ERROR || statusCode >= 300) {
			Toast.makeText(
					act,
					status.getMessage() != null ? status.getMessage()
							: getString(R.string.errorTryAgain),
					Toast.LENGTH_SHORT).show();
			return;
		}

		ArrayList<Movie> movieList = null;
		// A missing or empty object, a size of zero or less, or a parse failure outside a single
		// entry each show the no-suggestions toast; only the last is also reported to BugSense.
		if (object != null && object.length() > 0)
			try {
				movieList = new ArrayList<Movie>();
				MovieDataManager movieDbManager = new MovieDataManager(act);
				// Bookmarked ids are read once per response and matched against each entry's
				// imdbId.
				List<String> bookmarked = movieDbManager
						.getBookmarkedMovieList();
				// getInt throws when size is absent, which lands in the outer catch; size only
				// gates the loop, whose length comes from the movies array.
				int size = object.getInt("size");
				if (size > 0) {
					JSONArray jaMovies = object.optJSONArray("movies");
					for (int i = 0; i < jaMovies.length(); i++) {
						JSONObject jo = jaMovies.getJSONObject(i);
						String imdbId = jo.optString("imdbId");

						// An entry that fails to build is skipped silently, so the list can be
						// shorter than the array.
						try {
							Movie movie = new Movie();
							movie.setTitle(jo.optString("title"));
							movie.setDescription(jo.optString("description"));
							movie.setCertificate(jo.optString("certificate"));
							movie.setDirector(jo.optString("director"));
							movie.setPostedUrl(jo.optString("postedUrl"));
							movie.setTrailerUrl(jo.optString("trailerUrl"));
							movie.setImdbId(jo.optString("imdbId"));
							// Missing type defaults to 1, and missing votes and average rating to
							// -1, which fall below every threshold in Movie's Scale and
							// getRatingColour.
							movie.setType(jo.optInt("type", 1));
							movie.setRottenId(jo.optString("rottenId"));
							movie.setNumOfVotes(jo.optInt("numOfVotes", -1));
							movie.setAverageRating(jo.optDouble(
									"averageRating", -1));
							movie.setMetaCritic(jo.optInt("metaCritic", -1));
							movie.setGenres(jo.optString("genres"));
							movie.setId(jo.optString("id"));
							movie.setDateAdded(jo.optLong("dateAdded"));
							movie.setDateUpdated(jo.optLong("dateUpdated"));
							movie.setReleased(jo.optString("released"));
							movie.setYear(jo.optInt("year"));
							movie.setImdbRating(jo.optDouble("imdbRating"));
							movie.setRottenRating(jo.optInt("rottenMeter"));
							movie.setLength(jo.optString("length"));
							movie.setBookmarked(bookmarked.contains(imdbId));

							movieList.add(movie);
							// The same list object is stored in MainApplication and later given to
							// the adapter, so both hold every added movie.
							MainApplication.setList(movieList);
						} catch (Exception e) {

						}
					}
					// Reached even when every entry was skipped, which binds an empty list.
					setupList(movieList);
				} else {
					Toast.makeText(act, R.string.no_suggestions_found,
							Toast.LENGTH_SHORT).show();
					System.err.println("No Suggestions Found");
				}
			} catch (Exception e) {
				Toast.makeText(act, R.string.no_suggestions_found,
						Toast.LENGTH_SHORT).show();
				System.err.println("Error encountered. Please report it if it continues");
				BugSenseHandler.sendException(e);
			}
		else {
			Toast.makeText(act, R.string.no_suggestions_found,
					Toast.LENGTH_SHORT).show();
			System.err.println("No Suggestions Found");
		}

	}
}
