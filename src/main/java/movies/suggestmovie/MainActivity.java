/*
 * Collects movie filters (year range, genre, language, minimum votes, score, type) from spinners,
 * remembers them in shared preferences, and asks a remote service for suggestions or for a
 * free-text search. At setup, setupViews finds the widgets, populateSpinners fills them and
 * restores the saved positions, and only then are the listeners attached. suggest turns the
 * displayed labels back into the untranslated values the server expects, using lookup maps built
 * while the spinners are filled. Both requests go out through AQuery, and the callbacks are
 * reached by method name. A callback builds Movie objects, stores them with
 * MainApplication.setList, and replaces the current fragment with ListModeFragment, passing the
 * request details in its arguments.
 */
package movies.suggestmovie;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import movies.suggestmovie.saved.MovieDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, spinner-selection and search-query listener, so each callback method must
 * switch on the view id to find where the event came from.
 */
public class MainActivity extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		SearchView.OnQueryTextListener {

	/**
	 * Shared by suggest and search and created in onCreateView, so neither request can run before
	 * the view exists.
	 */
	private AQuery aq;
	private String minYear;
	private String maxYear;
	private Spinner minYearSpinner;
	private Spinner maxYearSpinner;
	private Spinner genreSpinner;
	private MultiSelectionSpinner languageSpinner;
	private Spinner minVotesSpinner;
	private Spinner scoreSpinner;
	private Button suggestButton;
	private ProgressDialog progress;
	private Context context; 
	/**
	 * Holds the request in flight, so the progress dialog's dismiss listener can abort it; it
	 * stays null until the first request is made.
	 */
	private AjaxCallback<JSONObject> cb;
	/**
	 * The genre, score and type maps go from the translated label shown in a spinner to the
	 * matching entry of the untranslated resource array at the same index.
	 */
	private HashMap<String, String> genreMap;
	private HashMap<String, String> scoreMap;
	private FragmentActivity act;
	private Handler h;
	private RelativeLayout ll;
	private String minVotes;
	private String type;
	private HashMap<String, String> typeMap;
	private String genre;
	private String score;
	private String lang;
	private String language;
	private String sort;
	/**
	 * Set to 1 by suggest and handed on to the list fragment with the other filters.
	 */
	private int offset;
	/**
	 * Hidden movie ids joined with commas, or null when none are hidden, so the request then
	 * carries no real list.
	 */
	private String seenIds;
	private SearchView mSearchView;
	private MultiSelectionSpinner typeSpinner;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Saved spinner positions, read from preferences under keys with the same names as the fields.
	 */
	private int minYearSpinnerPrevSelection;
	private int maxYearSpinnerPrevSelection;
	private int minVotesSpinnerPrevSelection;
	private String typeSpinnerPrevSelection;
	private String languageSpinnerPrevSelection;
	private int genreSpinnerPrevSelection;
	private int scoreSpinnerPrevSelection;
	/**
	 * Maps the language name shown in the spinner (title-cased, commas removed) to the JSON "name"
	 * value sent to the server.
	 */
	private HashMap<String, String> languageMap;
	private String searchTerm;
	private MenuItem searchItem;
	private boolean adshown;
	private boolean doubleBackToExitPressedOnce;
	private boolean showRateThisApp;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity, preferences and editor must be set before setupViews, because
		// populateSpinners reads prefs and the listeners write through editor.
		act = super.getActivity();
		context = act;
		setHasOptionsMenu(true);
		// Inflated with attachToRoot false; the container attaches the returned view itself.
		ll = (RelativeLayout) inflater.inflate(R.layout.main_activity, container, false);
		prefs = Utils.getSharedPreference(context); 
		editor = prefs.edit();

		BugSenseHandler.initAndStartSession(act, "YOUR_BUGSENSE_API_KEY");
		h = new Handler();
		// Keeps the soft keyboard hidden when the screen opens.
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		aq = new AQuery(context);
		setupViews();
		return ll;
	}

	/**
	 * Sets the title on every resume, so it is restored after returning from another fragment; the
	 * cast throws if the host is not an ActionBarActivity, and the catch only logs that.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			((ActionBarActivity)act).getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.discover) + "</font>"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void populateSpinners() {
		// Maps are rebuilt on every call, so each one matches the resource arrays of the current
		// locale.
		genreMap = new HashMap<String , String>();
		scoreMap = new HashMap<String, String>();
		String[] yearsArray = getYears();

		String[] votesArray = getResources().getStringArray(R.array.min_votes_array);

		String[] genreArrayTranslated = getResources().getStringArray(R.array.genre_array_translated);
		String[] genreArray = getResources().getStringArray(R.array.genre_array);

		String[] ratingArray = getResources().getStringArray(R.array.rating_array);
		String[] translatedRatingArray = getResources().getStringArray(R.array.rating_array_translated);

		// Relies on the translated and untranslated arrays being parallel: entry i of one is the
		// label for entry i of the other, and both sides are trimmed.
		for (int i = 0; i < genreArrayTranslated.length; i++) {
			genreMap.put(genreArrayTranslated[i].trim(), genreArray[i].trim());
		}

		for (int i = 0; i < translatedRatingArray.length; i++) {
			scoreMap.put(translatedRatingArray[i].trim(), ratingArray[i].trim());
		}

		//populate language
		List<String> lanaguageList = getLanguageList();

		CustomSpinnerAdapter yearAdapter = new CustomSpinnerAdapter(act, R.layout.customer_spinner_adapter_view, yearsArray);

		CustomSpinnerAdapter votesAdapter = new CustomSpinnerAdapter(act, R.layout.customer_spinner_adapter_view,votesArray);


		String[] typeArray = getResources().getStringArray(R.array.type_array_translated);

		populateTypeMap(typeArray);

		CustomSpinnerAdapter ratingAdapter = new CustomSpinnerAdapter(act, R.layout.customer_spinner_adapter_view,translatedRatingArray);

		CustomSpinnerAdapter genreAdapter = new CustomSpinnerAdapter(act, R.layout.customer_spinner_adapter_view,genreArrayTranslated);

		// One year adapter serves both year spinners, so they show the same list, newest year
		// first.
		minYearSpinner.setAdapter(yearAdapter);
		minVotesSpinner.setAdapter(votesAdapter);

		maxYearSpinner.setAdapter(yearAdapter);

		genreSpinner.setAdapter(genreAdapter);

		languageSpinner.setItems(lanaguageList);

		scoreSpinner.setAdapter(ratingAdapter);

		typeSpinner.setItems(typeArray);

		// If nothing is saved, the min-year default 25 is the year 25 below the current one,
		// because getYears puts the current year at index 0.
		minYearSpinnerPrevSelection = prefs.getInt("minYearSpinnerPrevSelection", 25); 
		minVotesSpinnerPrevSelection = prefs.getInt("minVotesSpinnerPrevSelection", 4); 
		maxYearSpinnerPrevSelection = prefs.getInt("maxYearSpinnerPrevSelection", 0); 
		try {
			genreSpinnerPrevSelection = prefs.getInt("genreSpinnerPrevSelection", 0); 
		} catch (Exception e) {
			e.printStackTrace();
			genreSpinnerPrevSelection = 0;
		}

		scoreSpinnerPrevSelection = prefs.getInt("scoreSpinnerPrevSelection", 4); 

		// The language and type selections are stored as comma-separated label strings, not as
		// positions.
		languageSpinnerPrevSelection = prefs.getString("languageSpinnerPrevSelection", "English"); 

		typeSpinnerPrevSelection = prefs.getString("typeSpinnerPrevSelection", ""); 

		minYearSpinner.setSelection(minYearSpinnerPrevSelection);
		minVotesSpinner.setSelection(minVotesSpinnerPrevSelection);
		maxYearSpinner.setSelection(maxYearSpinnerPrevSelection);
		genreSpinner.setSelection(genreSpinnerPrevSelection);


		if (languageSpinnerPrevSelection != null && languageSpinnerPrevSelection.length() > 0) {
			// A trailing comma is dropped before splitting; for example "English,Deutsch," becomes
			// the two names English and Deutsch.
			if (languageSpinnerPrevSelection.endsWith(",")) {
				languageSpinnerPrevSelection = languageSpinnerPrevSelection.substring(0, languageSpinnerPrevSelection.length() - 1);
			}
			languageSpinner.setSelection(languageSpinnerPrevSelection.split(","));
		}
		languageSpinner.showSlectedInSpinner();


		if (typeSpinnerPrevSelection != null && typeSpinnerPrevSelection.length() > 0) {
			if (typeSpinnerPrevSelection.endsWith(",")) {
				typeSpinnerPrevSelection = typeSpinnerPrevSelection.substring(0, typeSpinnerPrevSelection.length() - 1);
			}
			typeSpinner.setSelection(typeSpinnerPrevSelection.split(","));
		} else {
			typeSpinner.setSelection(new int[] {0,1});
		}
		typeSpinner.showSlectedInSpinner();
		scoreSpinner.setSelection(scoreSpinnerPrevSelection);

		// Listeners are attached after the saved positions are restored. From then on, each
		// selection reported by these spinners is written back under the key it was read from.
		minYearSpinner.setOnItemSelectedListener(this);
		minVotesSpinner.setOnItemSelectedListener(this);
		maxYearSpinner.setOnItemSelectedListener(this);
		genreSpinner.setOnItemSelectedListener(this);
		scoreSpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Builds the year labels newest first: for a current year Y the array has Y - 1887 entries. At
	 * i = 1 the value 1888 goes into the last slot, and at i = Y - 1887 the value Y goes into slot
	 * 0.
	 */
	private String[] getYears() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String yearsArray[] = new String[year - 1887];
		for (int i = 1; i <= year - 1887; i++) {
			yearsArray[yearsArray.length - i] = (i + 1887) +"";
		}

		return yearsArray;
	}

	/**
	 * Uses the same parallel-index rule as the genre map: translated type label to untranslated
	 * type label.
	 */
	private void populateTypeMap(String[] typeArrayTranslated) {
		String[] typeArray = getResources().getStringArray(R.array.type_array);
		typeMap = new HashMap<String, String>();
		for (int i = 0; i < typeArray.length; i++) {
			typeMap.put(typeArrayTranslated[i].trim(), typeArray[i].trim());
		}
	}

	/**
	 * Builds the language labels from the bundled JSON and fills languageMap as a side effect. If
	 * the JSON fails to parse, the exception is only logged and the list is returned as far as it
	 * was filled.
	 */
	private List<String> getLanguageList() {
		List<String> list = new ArrayList<String>();
		languageMap = new HashMap<String, String>();
		try {
			JSONArray ja = new JSONArray(C.LANGUAGES_JSON);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				String name = jo.optString("name"); 
				String nativeName = jo.optString("nativeName");
				nativeName = Utils.toTitleCase(nativeName);
				// Commas are removed because the selected languages come back joined with commas;
				// a comma inside a name would split it wrongly in suggest. The list entry and the
				// map key are the same string, so the lookup in suggest matches.
				list.add(nativeName.replace(",", ""));
				languageMap.put(nativeName.replace(",", ""), name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sorted by display name after the map is filled, so the order of the list does not affect
		// the lookups.
		Collections.sort(list);
		return list;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		/** Inflates the menu which contains item for manually searching movie */		
		inflater.inflate(R.menu.main, menu);
		searchItem = menu.findItem(R.id.search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Recolors the search field text to white. The view lookup or cast can throw, and a
		// failure here leaves the default color.
		try {
			SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
			searchEditText.setTextColor(Color.WHITE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mSearchView != null) {
			mSearchView.setOnQueryTextListener(this);
		}
	}

	protected boolean isAlwaysExpanded() {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the reset item is handled here; every item is still passed to the superclass.
		switch (id) {
			case R.id.action_reset:
				reset();
				break;
	
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.suggestButton:
			suggest();
			break;

		default:
			break;
		}
	}

	/**
	 * Puts the spinners back to the defaults used by populateSpinners, except that language is
	 * chosen by index 1 here rather than by the name English. Only the two string keys are
	 * removed, so the next restore falls back to those defaults for type and language.
	 */
	private void reset() {
		System.out.println("reset");
		typeSpinner.setSelection(new int[] {0,1});
		languageSpinner.setSelection(1);
		languageSpinner.showSlectedInSpinner();
		genreSpinner.setSelection(0);
		minYearSpinner.setSelection(25);
		minVotesSpinner.setSelection(4);
		maxYearSpinner.setSelection(0);
		scoreSpinner.setSelection(4);
		editor.remove("typeSpinnerPrevSelection").commit();
		editor.remove("languageSpinnerPrevSelection").commit();
	}

	/**
	 * Reads the current labels, converts them to server values, and sends one suggestion request.
	 * The button stays disabled until jsonCbSuggest runs or the progress dialog is dismissed.
	 */
	private void suggest() {
		if (!Utils.isInternetAvailable(context)) {
			Toast.makeText(context, "Internet not available", Toast.LENGTH_SHORT).show();
		} else {
			minYear = minYearSpinner.getSelectedItem().toString();
			maxYear = maxYearSpinner.getSelectedItem().toString();
			genre = genreSpinner.getSelectedItem().toString();
			lang  = languageSpinner.getSelectedItem().toString();
			minVotes = minVotesSpinner.getSelectedItem().toString();
			type = typeSpinner.getSelectedItem().toString();
			// For a multi-select the label is the comma-joined list, such as "Movie, TV";
			// typeInEnglish maps each part, and spaces are then removed, giving for example
			// "Movie,TV".
			type = typeInEnglish(type);

			type = type.replaceAll(" ", "").trim();
			// Strips thousands separators from the vote label so the server gets plain digits, for
			// example "1,000" becomes "1000".
			minVotes = minVotes.replace(",", "").trim();
			language = "";

			System.out.println("minVotes: " + minVotes);
			System.out.println("type: " + type);

			// Maps each selected language label to its languageMap value. A label with no mapping
			// adds an empty string but keeps its comma, so two selections with the second unmapped
			// give "en,".
			if (lang != null && lang.length() > 0) {
				String[] arr = lang.split(",");
				for (int i = 0; i < arr.length; i++) {
					language = language + (languageMap.get(arr[i].trim()) != null ? languageMap.get(arr[i].trim()) : "");
					if (i + 1 < arr.length) {
						language = language + ",";
					}
				}
			}

			Utils.sendEvent(act, "Search", "Language", lang);

			// A result of exactly "en" is cleared, so in that case the request has no language
			// filter.
			if (language.trim().equals("en")) {
				language = "";
			}
			// A genre missing from genreMap becomes an empty string, meaning no genre filter.
			genre = (genreMap.get(genre.trim()) != null ? genreMap.get(genre.trim()) : "");

			genre = genre.replace("Any Genre", "").trim();

			// Removes the "Over " prefix from the untranslated score label; for example "Over 7"
			// would become "7", and the any-rating label is cleared just below.
			score = scoreMap.get(scoreSpinner.getSelectedItem().toString().trim() ).replace("Over ", "");

			if (score.equalsIgnoreCase("any rating")) {
				score = "";
			} 

			if (genre.equalsIgnoreCase("any genre")) {
				genre = "";
			}

			MovieDataManager movieDbManager = new MovieDataManager(context);
			List<String> seenIdsList = movieDbManager.getHiddenMovieList();
			seenIds = null;

			// Joins the hidden ids with a comma placed before every item after the first, so
			// ["a","b"] gives "a,b" with no trailing comma.
			if (seenIdsList != null && !seenIdsList.isEmpty()) {
				String idsString = "";
				StringBuilder sb = new StringBuilder();
				String comma = "";
				for (String i : seenIdsList) {
					sb.append(comma);
					sb.append(i);
					comma = ",";
				}

				idsString = sb.toString();
				if (!idsString.isEmpty()) {
					seenIds = idsString;
				}
			}

			// Picks a random sort direction each time, so repeated suggestions with the same
			// filters can come back in a different order.
			sort = " random " + (new Random().nextBoolean() ? " desc " : " asc ");
			offset = 1;

			suggestButton.setEnabled(false);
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

			cb = new AjaxCallback<JSONObject>();
			// Retries three times, times out after 60 000 ms, and keeps cached results for
			// 1000*60*60*24*4 = 345 600 000 ms (four days), which still fits in an int. AQuery
			// calls the handler by its name string, so renaming jsonCbSuggest breaks the callback.
			cb.progress(progress).url(C.BASE_URL +"/suggest").retry(3).params(params)
			.type(JSONObject.class).timeout(1000 * 60).expire(1000 * 60 * 60 * 24 * 4)
			.weakHandler(this, "jsonCbSuggest");

			aq.ajax(cb);
		}
	}

	/**
	 * Same mapping and join as the language loop in suggest, but with typeMap; unmapped parts
	 * become empty strings between commas.
	 */
	private String typeInEnglish(String type) {
		String typeString = "";
		String[] arr = type.split(",");
		for (int i = 0; i < arr.length; i++) {
			typeString = typeString + (typeMap.get(arr[i].trim()) != null ? typeMap.get(arr[i].trim()) : "");
			if (i + 1 < arr.length) {
				typeString = typeString + ",";
			}
		}
		return typeString;
	}

	public void jsonCbSuggest(String url, JSONObject object, AjaxStatus status) {
		// Counts as success only when there was no network error and the status code is below 300;
		// anything else shows the status message, or a generic error if there is none.
		if (status.getCode() != AjaxStatus.NETWORK_ERROR && status.getCode() < 300) {
			if (object  != null && object.length() > 0) {
				try {
					ArrayList<Movie> movieList = new ArrayList<Movie>();
					MovieDataManager movieDbManager = new MovieDataManager(context);
					List<String> bookmarked = movieDbManager.getBookmarkedMovieList(); 

					// Missing "size" or "hasNextPage" keys throw here, and the outer catch turns
					// that into the "no suggestions" toast plus an exception report.
					int size = object.getInt("size");
					
					if (size  > 0) {
						boolean hasNextPage = object.getBoolean("hasNextPage");
						JSONArray jaMovies = object.optJSONArray("movies");
						List<String> hidden = movieDbManager.getHiddenMovieList();
						
						Utils.sendEvent(context, "app_stats", "Hidden Movies", "" + hidden.size());
						Utils.sendEvent(context, "app_stats", "Mookmarked Movies", "" + bookmarked.size());

						// A movie whose id is in the bookmark list is marked as bookmarked; ids
						// are compared by imdbId.
						for (int i = 0; i < jaMovies.length(); i++) {
							JSONObject jo = jaMovies.getJSONObject(i);

							String imdbId = jo.optString("imdbId");
							
							//a failing entry is skipped without stopping the rest of the list
							try {
								Movie movie = new Movie();
								movie.setTitle(jo.optString("title"));
								movie.setDescription(jo.optString("description"));
								movie.setCertificate(jo.optString("certificate"));
								movie.setDirector(jo.optString("director"));
								movie.setPostedUrl(jo.optString("postedUrl"));
								movie.setTrailerUrl(jo.optString("trailerUrl"));
								movie.setId(jo.optString("id"));
								movie.setImdbId(jo.optString("imdbId"));
								movie.setRottenId(jo.optString("rottenId"));
								movie.setNumOfVotes(jo.optInt("numOfVotes", -1));
								movie.setType(jo.optInt("type", 1));
								movie.setAverageRating(jo.optDouble("averageRating", -1));
								movie.setMetaCritic(jo.optInt("metaCritic", -1));
								movie.setGenres(jo.optString("genres"));
								movie.setReleased(jo.optString("released"));
								movie.setDateAdded(jo.optLong("dateAdded"));
								movie.setDateUpdated(jo.optLong("dateUpdated"));
								movie.setYear(jo.optInt("year"));
								movie.setImdbRating(jo.optDouble("imdbRating"));
								movie.setRottenRating(jo.optInt("rottenMeter"));
								movie.setLength(jo.optString("length"));
								movie.setBookmarked(bookmarked.contains(imdbId));
								movieList.add(movie);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Shuffled on the device as well, and then shared through MainApplication
						// rather than the bundle; the bundle carries only the filters.
						Collections.shuffle(movieList);
						MainApplication.setList(movieList);

						Fragment listMode = new ListModeFragment();
						Bundle bundle = new Bundle();
						// Passes the request URL and every filter to the list fragment, so it can
						// ask for further pages; "originalListSize" is the number of keys in the
						// response object, not the number of movies.
						bundle.putString("previousUrl", url);
						bundle.putBoolean("hasNextPage", hasNextPage);
						bundle.putInt("size", size);
						bundle.putInt("originalListSize", object.length());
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
						listMode.setArguments(bundle);

						FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.frame_container, listMode);
						transaction.addToBackStack(null);
						// commitAllowingStateLoss avoids the IllegalStateException a plain commit
						// throws if the response arrives after the activity has saved its state.
						transaction.commitAllowingStateLoss();
					} else {
						Toast.makeText(context, R.string.no_suggestions_found, Toast.LENGTH_SHORT).show();
						System.err.println("No Suggestions Found");
					}
				} catch (Exception e) {
					Toast.makeText(context, R.string.no_suggestions_found, Toast.LENGTH_SHORT).show();
					System.err.println("Error encountered. Please report it if it continues");
					BugSenseHandler.sendException(e);
				}
			} else {
				Toast.makeText(context, R.string.no_suggestions_found, Toast.LENGTH_SHORT).show();
				System.err.println("No Suggestions Found");
			}
		} else {
			Toast.makeText(context, status.getMessage() != null ? status.getMessage() : getString(R.string.errorTryAgain) , Toast.LENGTH_SHORT).show();
		}
		// Re-enabled on every path, including errors and empty results.
		suggestButton.setEnabled(true);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Stores the new position under the same key populateSpinners reads, so the choice
		// survives restarts. Type and language are not handled here because they are not plain
		// spinners.
		switch (parent.getId()) {
		case R.id.min_year_spinner:
			editor.putInt("minYearSpinnerPrevSelection", position).commit();
			break;

		case R.id.max_year_spinner:
			editor.putInt("maxYearSpinnerPrevSelection", position).commit();
			break;

		case R.id.genre_spinner:
			try {
				editor.putInt("genreSpinnerPrevSelection", position).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.score_spinner:
			editor.putInt("scoreSpinnerPrevSelection", position).commit();
			break;

		case R.id.votes_spinner:
			editor.putInt("minVotesSpinnerPrevSelection", position).commit();
			break;

		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Utils.sendEvent(act, getClass().getSimpleName(), "Search", query);
		search(query);
		// Returning false lets the SearchView also run its default submit handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * searchTerm is kept so jsonCbSearch can pass it to the list fragment; it uses the same retry,
	 * timeout and cache settings as suggest.
	 */
	public void search(String q) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("term", q);
		searchTerm = q;
		cb = new AjaxCallback<JSONObject>();
		cb.progress(progress).url(C.BASE_URL +"/search").retry(3)
		.params(params)
		.type(JSONObject.class)
		.timeout(1000 * 60)
		.expire(1000 * 60 * 60 * 24 * 4)
		.weakHandler(this, "jsonCbSearch");

		aq.ajax(cb);
	}

	/**
	 * Checks status the same way as jsonCbSuggest but does not shuffle, so the list keeps the
	 * server's order. The fragment is marked fromSearch and gets the term instead of the filters.
	 */
	public void jsonCbSearch(String url, JSONObject object, AjaxStatus status) {
		if (status.getCode() != AjaxStatus.NETWORK_ERROR && status.getCode() < 300) {
			if (object  != null && object.length() > 0) {
				try {
					ArrayList<Movie> movieList = new ArrayList<Movie>();
					MovieDataManager movieDbManager = new MovieDataManager(context);
					List<String> bookmarked = movieDbManager.getBookmarkedMovieList();
					int size = object.getInt("size");

					if (size  > 0) {
						JSONArray jaMovies = object.optJSONArray("movies");
						for (int i = 0; i < jaMovies.length(); i++) {
							JSONObject jo = jaMovies.getJSONObject(i);

							String imdbId = jo.optString("imdbId");

							// A movie entry that throws is dropped silently, and the rest of the
							// list still loads.
							try {
								Movie movie = new Movie();
								movie.setTitle(jo.optString("title"));
								movie.setDescription(jo.optString("description"));
								movie.setCertificate(jo.optString("certificate"));
								movie.setDirector(jo.optString("director"));
								movie.setPostedUrl(jo.optString("postedUrl"));
								movie.setTrailerUrl(jo.optString("trailerUrl"));
								movie.setImdbId(jo.optString("imdbId"));
								movie.setType(jo.optInt("type", 1));
								movie.setRottenId(jo.optString("rottenId"));
								movie.setNumOfVotes(jo.optInt("numOfVotes", -1));
								movie.setAverageRating(jo.optDouble("averageRating", -1));
								movie.setMetaCritic(jo.optInt("metaCritic", -1));
								movie.setGenres(jo.optString("genres"));
								movie.setId(jo.optString("id"));
								movie.setReleased(jo.optString("released"));
								movie.setDateAdded(jo.optLong("dateAdded"));
								movie.setDateUpdated(jo.optLong("dateUpdated"));
								movie.setYear(jo.optInt("year"));
								movie.setImdbRating(jo.optDouble("imdbRating"));
								movie.setRottenRating(jo.optInt("rottenMeter"));
								movie.setLength(jo.optString("length"));
								movie.setBookmarked(bookmarked.contains(imdbId));
								movieList.add(movie);
							} catch (Exception e) {
							}
						}

						MainApplication.setList(movieList);
						Fragment listMode = new ListModeFragment();
						Bundle bundle = new Bundle();
						MainApplication.setList(movieList);
						bundle.putString("previousUrl", url);
						bundle.putString("searchTerm", searchTerm);
						bundle.putBoolean("fromSearch", true);
						listMode.setArguments(bundle);

						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.frame_container, listMode);
						transaction.addToBackStack(null);
						transaction.commit();

						// After navigating, collapses the search action view and clears its text,
						// so returning to this screen shows an empty search.
						if (mSearchView != null) {
							mSearchView.onActionViewCollapsed();
							mSearchView.setQuery("", false);
						}
					} else {
						Toast.makeText(context, R.string.no_suggestions_found, Toast.LENGTH_SHORT).show();
						System.err.println("No Suggestions Found");
					}
				} catch (Exception e) {
					Toast.makeText(context, R.string.no_suggestions_found, Toast.LENGTH_SHORT).show();
					System.err.println("Error encountered. Please report it if it continues");
					BugSenseHandler.sendException(e);
				}
			} else {
				Toast.makeText(context, R.string.no_suggestions_found, Toast.LENGTH_SHORT).show();
				System.err.println("No Suggestions Found");
			}
		} else {
			Toast.makeText(context, status.getMessage() != null ? status.getMessage() : getString(R.string.errorTryAgain) , Toast.LENGTH_SHORT).show();
		}
		suggestButton.setEnabled(true);
	}

	/**
	 * Finds the widgets first, because populateSpinners and both dismiss listeners use them. The
	 * type spinner must be assigned before the language dialog can be dismissed, since that
	 * listener reads it.
	 */
	private void setupViews() {
		showRateThisApp = prefs.getBoolean("showRateThisApp", true);

		RelativeLayout layout = (RelativeLayout) ll.findViewById(R.id.mainRl);

		minYearSpinner = (Spinner) ll.findViewById(R.id.min_year_spinner);
		minVotesSpinner = (Spinner) ll.findViewById(R.id.votes_spinner);
		maxYearSpinner = (Spinner) ll.findViewById(R.id.max_year_spinner);
		genreSpinner = (Spinner) ll.findViewById(R.id.genre_spinner);
		languageSpinner = (MultiSelectionSpinner) ll.findViewById(R.id.lanaguage_spinner);
		languageSpinner.setLanguageSpinner(true);
		languageSpinner.setOnDialogDismissListener(new OnMultiSelectSpinnerDialogDismiss() {
			@Override
			public void dialogDissmissed(String positions) {
				// positions has the form "[0false, 1true, 2false]". The leading space in " 1true"
				// means it matches only index 1, not index 0 (which follows "[") or 11. If
				// language index 1 is not selected, min votes goes to position 6; otherwise the
				// saved position comes back, unless only type index 1 is selected.
				if (!positions.toLowerCase().contains(" 1true")) {
					minVotesSpinner.setSelection(6);
				} else {
					if (!typeSpinner.getSelectPositions().equalsIgnoreCase("[0false, 1true, 2false]")) {
						minVotesSpinner.setSelection(minVotesSpinnerPrevSelection);
					}
				}
			}
		});

		typeSpinner = (MultiSelectionSpinner) ll.findViewById(R.id.type_spinner);

		typeSpinner.setTypeSpinner(true);
		typeSpinner.setOnDialogDismissListener(new OnMultiSelectSpinnerDialogDismiss() {
			@Override
			public void dialogDissmissed(String positions) {
				// The mirror of the language rule: selecting only the second type sets min votes
				// to position 6. Any other type choice restores the saved position, but only while
				// language index 1 is selected.
				if (positions.equalsIgnoreCase("[0false, 1true, 2false]")) {
					minVotesSpinner.setSelection(6);
				} else {
					if (languageSpinner.getSelectPositions().toLowerCase().contains(" 1true")) {
						minVotesSpinner.setSelection(minVotesSpinnerPrevSelection);
					}
				}
			}
		});
		scoreSpinner = (Spinner) ll.findViewById(R.id.score_spinner);

		populateSpinners();

		suggestButton = (Button) ll.findViewById(R.id.suggestButton);

		progress = new ProgressDialog(context);
		progress.setMessage(getString(R.string.searching));
		// Dismissing the progress dialog, including with back, aborts the current request and
		// re-enables the button, so a cancelled search never leaves it disabled.
		progress.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cb != null) {
					try {
						cb.abort();
						suggestButton.setEnabled(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		suggestButton.setOnClickListener(this);

		Utils.trackActivity(act);

		changeLblFonts();
	}

	private void changeLblFonts() {
		// Applies the light font to the six filter labels and to the suggest button.
		Utils.setFontRobotLight(context,
				(TextView) ll.findViewById(R.id.typelbl),
				(TextView) ll.findViewById(R.id.genrelbl),
				(TextView) ll.findViewById(R.id.ratinglbl),
				(TextView) ll.findViewById(R.id.languagelbl),
				(TextView) ll.findViewById(R.id.voteslbl),
				(TextView) ll.findViewById(R.id.yearlbl)
				);
		Utils.setFontRobotLight(context, new Button[] {suggestButton});
	}
}
