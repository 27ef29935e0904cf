/*
 * Shows suggested movies from MainApplication's shared list and fetches more pages from the
 * suggest endpoint as the user scrolls. onCreateView reads the filter arguments, adds a filter
 * header for English locales, builds the adapter and installs click and scroll listeners. The
 * scroll listener calls showNext, which calls fetchNextPage. That sends an AQuery request whose
 * callback, jsonCb, appends parsed movies to the shared list and refreshes the adapter. The steps
 * share offset, isLoading, hasNextPage and silent. A tapped row opens PagerActivity with the same
 * filters, and onActivityResult rebuilds the list view from the shared list when it returns.
 */
package movies.suggestmovie;

import android.app.Activity;
import android.content.Context;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import movies.suggestmovie.saved.MovieDataManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListModeFragment extends Fragment {

	private ArrayList<Movie> movieList;

	private Context context;
	private AQuery aq;
	private ListView list;
	private SharedPreferences prefs;
	/**
	 * When true, a fetch shows no progress bar and no "no more suggestions" toast; it is set by
	 * the scroll listener.
	 */
	private boolean silent;
	private ProgressBar progress;
	/**
	 * True from the start of a request until jsonCb finishes, so the scroll listener does not
	 * start overlapping requests.
	 */
	private boolean isLoading;
	private FragmentActivity act;
	private ListModeAdapter adapter;
	private boolean fromSearch;
	private MovieDataManager movieDbManager;
	private String previousUrl;
	private boolean hasNextPage;
	private int originalListSize;
	/**
	 * When true the header occupies list position 0, so click positions are shifted by one.
	 */
	private boolean showingHeader;
	private String language;
	private String minVotes;
	private String score;
	private String genre;
	private String maxYear;
	private String minYear;
	private boolean isLastPage;
	private boolean isRealLastPage;
	private String type;
	/**
	 * Page offset sent to the server. It is raised before each request and lowered again when the
	 * request fails.
	 */
	private int offset;
	private String sort;
	private String seenIds;
	private AdView mAdView;
	/**
	 * Lets onScroll act only when the first visible row changes, not on every pixel of scrolling.
	 */
	int oldFirstVisibleItem = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		act = getActivity();

		BugSenseHandler.initAndStartSession(act, "YOUR_BUGSENSE_API_KEY");

		RelativeLayout rl = (RelativeLayout) inflater.inflate(
				R.layout.activity_list_mode, container, false);

		if (act.getActionBar() != null) {
			try {
				act.getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		list = (ListView) rl.findViewById(R.id.list);

		context = getActivity();
		aq = new AQuery(context);
		movieDbManager = new MovieDataManager(context);
		progress = (ProgressBar) rl.findViewById(R.id.progress);

		prefs = Utils.getSharedPreference(context);

		// getArguments() must not be null here. Filter extras are read only when the list did not
		// come from a search.
		Bundle extras = getArguments();
		fromSearch = extras.getBoolean("fromSearch");
		if (!fromSearch) {
			previousUrl = extras.getString("previousUrl");
			originalListSize = extras.getInt("originalListSize");

			hasNextPage = extras.getBoolean("hasNextPage");

			minYear = extras.getString("minyear");
			maxYear = extras.getString("maxyear");
			genre = extras.getString("genre");
			score = extras.getString("minscore");
			language = extras.getString("language");
			sort = extras.getString("sort");
			minVotes = extras.getString("minVotes");
			type = extras.getString("type");
			offset = extras.getInt("offset");
			seenIds = extras.getString("seenIds");

			// The header is added only when the default locale's language code starts with "en".
			if (Locale.getDefault().getLanguage().startsWith("en"))
				setupHeader();
		} else {

			String searchTerm = extras.getString("searchTerm");
			if (searchTerm != null) {
				try {
					((ActionBarActivity) act).getSupportActionBar().setTitle(
							Html.fromHtml("<font color='#ffffff'>" + searchTerm
									+ "</font>"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		Utils.trackActivity(act);

		movieList = MainApplication.getList();
		// The adapter is built with a null type, so rows show years rather than release dates.
		adapter = new ListModeAdapter(context, R.layout.list_mode_row,
				movieList, null);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, PagerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("hasNextPage", hasNextPage);
				bundle.putString("minyear", minYear);
				bundle.putString("maxyear", maxYear);
				bundle.putString("genre", genre);
				bundle.putString("minscore", score);
				bundle.putString("language", language);
				bundle.putString("sort", sort);
				bundle.putString("minVotes", minVotes);
				bundle.putString("type", type);
				bundle.putInt("offset", offset);
				bundle.putString("seenIds", seenIds);
				// With the header shown, a tap on list position 3 sends currentPosition 2, the
				// index in the movie list.
				bundle.putInt("currentPosition", showingHeader ? position - 1
						: position);
				bundle.putBoolean("fromSearch", fromSearch);
				intent.putExtras(bundle);
				// Search results open without expecting a result; other lists use request code 22
				// so onActivityResult can resync the list.
				if (fromSearch) {
					startActivity(intent);
				} else
					startActivityForResult(intent, 22);
				act.overridePendingTransition(R.anim.abc_slide_in_bottom,
						R.anim.abc_slide_out_bottom);
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem != oldFirstVisibleItem) {
					oldFirstVisibleItem = firstVisibleItem;

					// Example: first item 40, 10 visible, 60 total gives last item 49. Since 49 >=
					// 60 - 11, isLastPage is true, but isRealLastPage is false, so a silent
					// prefetch starts if nothing is loading and more pages exist.
					int lastVisibleItem = firstVisibleItem + visibleItemCount
							- 1;
					isLastPage = lastVisibleItem >= totalItemCount - 11;
					isRealLastPage = lastVisibleItem == totalItemCount - 1;
					if (isRealLastPage) {
						silent = false;
					} else
						silent = true;

					// The non-short-circuit & works the same as && here because every operand is a
					// plain boolean.
					if (isLastPage & !isLoading & !isRealLastPage
							& hasNextPage) {
						System.out.println("Silently getting new page");
						showNext();
					} else if (isRealLastPage && isLoading) {
						progress.setVisibility(View.VISIBLE);
					} else if (isRealLastPage && !isLoading) {
						showNext();
					}
				}
			}
		});

		showAd(rl);

		return rl;
	}

	/**
	 * The AdView is looked up only for non-pro users, so mAdView stays null otherwise. The
	 * lifecycle methods below wrap their AdView calls in try blocks that catch the resulting
	 * exception.
	 */
	private void showAd(RelativeLayout rl) {

		if (!Utils.isPro(act)) {
			// Create the adView
			mAdView = (AdView) rl.findViewById(R.id.adView);
			mAdView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().addKeyword("movie")
					.build();
			mAdView.loadAd(adRequest);
		}
	}

	private void showInterstitial() {
		try {
			((MainApplication) act.getApplication()).showAdmobInterstitial(act,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		showInterstitial();
		try {
			mAdView.resume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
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

	/**
	 * Builds an HTML summary of the filters with bold values, with commas in type followed by a
	 * space. A null or empty genre is shown as "Any". It must run after list is found, since list
	 * is the inflation parent. The header is added as not selectable, so tapping it fires no item
	 * click.
	 */
	private void setupHeader() {
		LayoutInflater inflater = act.getLayoutInflater();
		ViewGroup header = (ViewGroup) inflater.inflate(
				R.layout.listmode_list_header, list, false);
		TextView headerTexview = (TextView) header
				.findViewById(R.id.filters_text);
		StringBuilder sb = new StringBuilder();
		String divider = " | ";

		sb.append(getString(R.string.type) + ": ");
		sb.append("<b>" + type.replaceAll(",", ", ") + "</b>");
		sb.append(divider + getString(R.string.year) + ": ");
		sb.append("<b>" + minYear + "</b>-<b>" + maxYear + "</b>");
		String tmpGenre = "Any";
		if (genre != null && genre.length() > 0)
			tmpGenre = genre;
		sb.append(divider + getString(R.string.genre) + ": ");
		sb.append("<b>" + tmpGenre + "</b>");
		sb.append(divider + getString(R.string.rating) + ": ");
		sb.append("<b>" + score + "</b>");
		sb.append(divider + getString(R.string.language) + ": ");
		sb.append("<b>" + language + "</b>");
		sb.append(divider + getString(R.string._votes_) + ": ");
		sb.append("<b>" + minVotes + "</b>");

		headerTexview.setText(Html.fromHtml(sb.toString()));

		Utils.setFontRobotLight(context, headerTexview);

		list.addHeaderView(header, null, false);
		showingHeader = true;
	}

	/**
	 * With no next page, only a non-silent call (the real bottom of the list) tells the user.
	 */
	private void showNext() {
		if (hasNextPage)
			fetchNextPage();
		else if (!silent)
			Toast.makeText(context, R.string.no_more_suggestions_found,
					Toast.LENGTH_SHORT).show();

	}

	private void fetchNextPage() {

		// Search results never page. Offline, only a toast is shown and offset is left unchanged.
		if (!fromSearch) {
			if (!Utils.isInternetAvailable(context))
				Toast.makeText(context, R.string.internet_not_available,
						Toast.LENGTH_SHORT).show();
			else {
				offset++;
				isLoading = true;

				ProgressBar tempProgress = null;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("minyear", minYear);
				params.put("maxyear", maxYear);
				params.put("genre", genre);
				params.put("minscore", score);
				params.put("language", language);
				params.put("sort", sort);
				params.put("minVotes", minVotes);
				params.put("type", type);
				params.put("offset", offset);
				params.put("seenIds", seenIds);
				// Passing the progress bar to AQuery only for non-silent loads keeps background
				// prefetches invisible.
				if (!silent)
					tempProgress = progress;

				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();

				System.out.println("getting next page from "
						+ C.BASE_URL + "/suggest");

				// The timeout is 60 s. The cache expiry is 1000 × 60 × 60 × 24 × 4 = 345,600,000
				// ms (four days). jsonCb is invoked by name on this fragment through a weak
				// reference.
				cb.progress(tempProgress)
						.url(C.BASE_URL + "/suggest").params(params)
						.type(JSONObject.class).timeout(60000)
						.expire(1000l * 60l * 60l * 24l * 4l)
						.weakHandler(this, "jsonCb");
				aq.ajax(cb);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds the adapter over whatever list MainApplication holds now. setSelection is
		// posted so it runs after the ListView has processed the new adapter.
		if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();

			ArrayList<Movie> movieListtmp = MainApplication.getList();
			if (movieListtmp != null) {
				movieList = movieListtmp;
				final int currentPosition = extras.getInt("currentPosition");
				adapter = new ListModeAdapter(context, R.layout.list_mode_row,
						movieList, null);
				list.setAdapter(adapter);

				list.post(new Runnable() {
					@Override
					public void run() {
						list.setSelection(currentPosition);
					}
				});
			}
		}
	}

	/**
	 * A response counts as success when it is not a network error and its code is below 300. Empty
	 * responses or a size of 0 set hasNextPage to false. On failure offset is lowered so the next
	 * attempt requests the same page, and the server message or a generic error is shown. In every
	 * case the progress bar is hidden and isLoading is cleared.
	 */
	public void jsonCb(String url, JSONObject object, AjaxStatus status) {
		System.out.println("got results from: " + url);
		List<String> hidden = movieDbManager.getHiddenMovieList();
		if (status.getCode() != AjaxStatus.NETWORK_ERROR
				&& status.getCode() < 300) {

			if (object != null && object.length() > 0) {
				try {
					// These locals shadow the fields of the same names; the fields are not changed
					// here.
					ArrayList<Movie> movieList = new ArrayList<Movie>();
					MovieDataManager movieDbManager = new MovieDataManager(
							context);
					List<String> bookmarked = movieDbManager
							.getBookmarkedMovieList();

					int size = object.getInt("size");
					hasNextPage = object.getBoolean("hasNextPage");

					if (size > 0) {
						String imdbId;
						JSONArray jaMovies = object.optJSONArray("movies");
						Utils.sendEvent(context, "app_stats", "Hidden Movies",
								hidden.size() + "");
						Utils.sendEvent(context, "app_stats",
								"Mookmarked Movies", bookmarked.size() + "");
						// Missing fields get defaults: -1 for votes, rating and metaCritic, and 1
						// for type. A movie whose setters throw is skipped silently.
						for (int i = 0; i < jaMovies.length(); i++) {
							JSONObject jo = jaMovies.getJSONObject(i);
							imdbId = jo.optString("imdbId");

							try {
								Movie movie = new Movie();
								movie.setTitle(jo.optString("title"));
								movie.setDescription(jo
										.optString("description"));
								movie.setCertificate(jo
										.optString("certificate"));
								movie.setDirector(jo.optString("director"));
								movie.setPostedUrl(jo.optString("postedUrl"));
								movie.setTrailerUrl(jo.optString("trailerUrl"));
								movie.setImdbId(jo.optString("imdbId"));
								movie.setType(jo.optInt("type", 1));
								movie.setRottenId(jo.optString("rottenId"));
								movie.setNumOfVotes(jo
										.optInt("numOfVotes", -1));
								movie.setGenres(jo.optString("genres"));
								movie.setReleased(jo.optString("released"));
								movie.setAverageRating(jo.optDouble(
										"averageRating", -1));
								movie.setMetaCritic(jo.optInt("metaCritic", -1));
								movie.setId(jo.optString("id"));
								movie.setDateAdded(jo.optLong("dateAdded"));
								movie.setDateUpdated(jo.optLong("dateUpdated"));
								movie.setYear(jo.optInt("year"));
								movie.setImdbRating(jo.optDouble("imdbRating"));
								movie.setRottenRating(jo.optInt("rottenMeter"));
								movie.setLength(jo.optString("length"));
								// A movie is marked bookmarked when its imdbId is in the stored
								// bookmark list.
								movie.setBookmarked(bookmarked.contains(imdbId));

								movieList.add(movie);
							} catch (Exception e) {

							}
						}

						// Non-search pages are shuffled before being appended to the shared list
						// that the adapter is then told to refresh.
						if (!fromSearch)
							Collections.shuffle(movieList);
						MainApplication.getList().addAll(movieList);
						adapter.notifyDataSetChanged();

					} else
						hasNextPage = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				hasNextPage = false;
			}
		} else {
			offset--;
			Toast.makeText(
					context,
					status.getMessage() != null ? status.getMessage()
							: getString(R.string.errorTryAgain),
					Toast.LENGTH_SHORT).show();
		}
		progress.setVisibility(View.GONE);
		isLoading = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The home button finishes the hosting activity instead of navigating up.
		case android.R.id.home:
			act.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

}
