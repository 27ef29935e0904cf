/*
 * Drives the app end to end through Robolectric against the local movie server that AppTest
 * starts. Each test launches FirstDrawerActivity and follows one user path: Discover's Suggest or
 * search into the list screen, a list row into PagerActivity and back through an activity result,
 * or a drawer entry into lists, charts and My Movies. Results are read from views,
 * SharedPreferences, the database, toasts and log tags, and from MainApplication.getList(), which
 * holds the list loaded last. Data arrives off the main thread, so each assertion on loaded data
 * follows a waitUntil that keeps the main looper turning.
 */
package movies.suggestmovie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** One test for each thing the app does, through the app as it joins its parts, against the stand-in server. */
public class JobsTest extends AppTest {

	@Test
	public void startOpensDiscoverWithTheDrawer() {
		// setup() runs the launcher activity through create, start and resume, so the drawer and
		// Discover fragment exist before the asserts.
		launch();
		assertTrue(shown() instanceof MainActivity);
		assertEquals("Discover", act.getSupportActionBar().getTitle().toString());
		// Seven entries; later tests open indexes 1, 3, 5 and 6 of this same list.
		assertEquals(7, ((ListView) act.findViewById(R.id.left_drawer)).getAdapter().getCount());
		assertNotNull(MainApplication.posterImage);
		// A one-element array lets the lambda set a flag, since a local captured by a lambda must
		// be effectively final.
		final boolean[] shown = new boolean[1];
		((MainApplication) act.getApplication()).showAdmobInterstitial(act, () -> shown[0] = true);
		assertTrue("the interstitial was set up at start", shown[0]);
	}

	@Test
	public void suggestListsTheFilteredMoviesUnderASummary() {
		launch();
		ListView list = suggest();
		// With a header, getAdapter() returns a wrapper whose count includes the header, so 11 is
		// the summary plus a first page of ten movies.
		waitUntil(() -> list.getAdapter().getCount() == 11);
		assertEquals(1, list.getHeaderViewsCount());
		String header = ((TextView) list.findViewById(R.id.filters_text)).getText().toString();
		// Only the start and the end of the summary are compared, so its middle may vary.
		assertTrue(header, header.startsWith("Type: Movie, Documentary | Year: 2001-2026 | Genre: Any | Rating: 6"));
		assertTrue(header, header.endsWith("Language: | votes: 5000"));
		// Every loaded movie must meet the minimums the summary shows: year 2001 or later, rating
		// at least 6, at least 5000 votes.
		for (Movie m : MainApplication.getList())
			assertTrue(m.getYear() >= 2001 && m.getAverageRating() >= 6 && m.getNumOfVotes() >= 5000);
	}

	@Test
	public void filtersAreRememberedAndRestored() {
		launch();
		((Spinner) discover().getView().findViewById(R.id.genre_spinner)).setSelection(3);
		MultiSelectionSpinner languages = (MultiSelectionSpinner) discover().getView().findViewById(R.id.lanaguage_spinner);
		// Languages are chosen by their display names, not by code.
		languages.setSelection(new String[] { "Deutsch", "Français" });
		// Dismissing the dialog is the point where the spinner's choice is handled, as after the
		// user's OK.
		closeDialog(languages);
		// Waiting until the genre position is stored makes sure the relaunch below reads saved
		// values.
		waitUntil(() -> Utils.getSharedPreference(act).getInt("genreSpinnerPrevSelection", 0) == 3);

		launch();
		View screen = discover().getView();
		assertEquals(3, ((Spinner) screen.findViewById(R.id.genre_spinner)).getSelectedItemPosition());
		assertEquals("Deutsch, Français", ((MultiSelectionSpinner) screen.findViewById(R.id.lanaguage_spinner)).getSelectedItem());
		// Votes come back at 6, not 4, because the stored languages leave English out, the rule
		// RulesTest checks.
		assertEquals(6, ((Spinner) screen.findViewById(R.id.votes_spinner)).getSelectedItemPosition());
	}

	@Test
	public void resetRestoresTheDefaultFilters() {
		launch();
		View screen = discover().getView();
		Spinner score = (Spinner) screen.findViewById(R.id.score_spinner);
		score.setSelection(7);
		MultiSelectionSpinner types = (MultiSelectionSpinner) screen.findViewById(R.id.type_spinner);
		// A type choice differing from the default, so a type entry gets stored before the reset.
		types.setSelection(2);
		closeDialog(types);
		// The key must exist first, so the assert at the end shows that reset deletes it rather
		// than never writing it.
		waitUntil(() -> Utils.getSharedPreference(act).contains("typeSpinnerPrevSelection"));

		// RoboMenuItem carries only the item id, which is all onOptionsItemSelected needs to pick
		// the reset branch.
		discover().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_reset));
		// Score falls back to position 4 from 7.
		assertEquals(4, score.getSelectedItemPosition());
		assertEquals("Movie, Documentary", types.getSelectedItem());
		assertEquals("English", ((MultiSelectionSpinner) screen.findViewById(R.id.lanaguage_spinner)).getSelectedItem());
		assertFalse(Utils.getSharedPreference(act).contains("typeSpinnerPrevSelection"));
	}

	@Test
	public void searchListsTheMatchingTitlesUnderTheTerm() throws Exception {
		launch();
		// Idling once lets pending main-thread work run before the private mSearchView field is
		// read by reflection.
		waitUntil(() -> true);
		java.lang.reflect.Field searchView = MainActivity.class.getDeclaredField("mSearchView");
		searchView.setAccessible(true);
		((android.support.v7.widget.SearchView) searchView.get(discover())).setQuery("harbor", true);
		waitUntil(() -> shown() instanceof ListModeFragment);
		// The list screen takes the search term as its title.
		assertEquals("harbor", act.getSupportActionBar().getTitle().toString());
		// Two titles in the server's data contain the term.
		assertEquals(2, ((ListView) shown().getView().findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void scrollingFetchesTheNextPageThenSaysThereIsNoMore() {
		launch();
		ListView list = suggest();
		// Selecting row 3 of a ten-movie page brings the list near its end, which requests the
		// next page.
		list.setSelection(3);
		// 16 is the header plus 15 movies: the first ten and a second page of five.
		waitUntil(() -> list.getAdapter().getCount() == 16);
		// Clearing earlier toasts means the toast awaited next can only come from this scroll.
		ShadowToast.reset();
		// Row 15 is the last one; asking for more now finds none and toasts.
		list.setSelection(15);
		waitUntil(() -> str(R.string.no_more_suggestions_found).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRowOpensItsDetailsAndBackReturnsToIt() {
		// openDetails clicks list position 4, the header being position 0, so the pager opens on
		// movie index 3.
		PagerActivity pager = openDetails(3);
		Movie movie = MainApplication.getList().get(3);
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(3, viewPager.getCurrentItem());
		View row = page(pager, 3);
		// The title line joins title and year, as in "Copper Sky (2012)" for a movie of that year.
		assertEquals(movie.getTitle() + " (" + movie.getYear() + ")", text(row, R.id.title));
		assertEquals(movie.getCertificate(), text(row, R.id.tv_certificate));
		assertEquals(movie.getDescription(), text(row, R.id.tv_plot));
		assertEquals(movie.getLength() + " mins", text(row, R.id.tv_length));
		// Genres are stored space separated and shown comma separated, so "Drama Sci-Fi" reads
		// "Drama, Sci-Fi".
		assertEquals(movie.getGenres().replace(" ", ", "), text(row, R.id.tv_genre));
		// Vote counts may be shortened with one decimal and a k or m suffix, as in "(12.5k votes)"
		// or "(800 votes)".
		assertTrue(text(row, R.id.ratingVotes).matches("\\(\\d+(\\.\\d)?[km]? votes\\)"));
		assertEquals(movie.getRatingColour(pager, movie.getAverageRating()), ((TextView) row.findViewById(R.id.rating)).getCurrentTextColor());

		// Next moves the pager one page, from 3 to 4, without waiting.
		pager.findViewById(R.id.suggestButton).performClick();
		assertEquals(4, viewPager.getCurrentItem());
		// The pager has no header, so 15 counts movies only: ten plus the five it fetched on
		// nearing the end.
		waitUntil(() -> viewPager.getAdapter().getCount() == 15);

		pager.onBackPressed();
		// Back returns RESULT_OK carrying the page the user ended on, 4, under "currentPosition".
		assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
		assertEquals(4, shadowOf(pager).getResultIntent().getIntExtra("currentPosition", -1));
		// Robolectric does not deliver results between activities on its own, so the drawer
		// activity is handed the pager's result here.
		shadowOf(act).receiveResult(detailsIntent, Activity.RESULT_OK, shadowOf(pager).getResultIntent());
		ListView list = (ListView) shown().getView().findViewById(R.id.list);
		// The list scrolls so the movie the pager ended on comes to the top.
		waitUntil(() -> list.getFirstVisiblePosition() == 4);
	}

	@Test
	public void theMenuLooksTheMovieUpAndShareHandsItOn() {
		PagerActivity pager = searchDetails("small hours");
		waitUntil(() -> true);
		// The Rotten Tomatoes item searches by title, with spaces encoded as "+".
		pager.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_rotten));
		assertEquals("http://www.rottentomatoes.com/search/?search=Small+Hours",
				shadowOf(pager).getNextStartedActivity().getDataString());
		pager.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_youtube));
		// The YouTube item searches title and year together.
		assertEquals("https://www.youtube.com/results?search_query=Small+Hours+2015",
				shadowOf(pager).getNextStartedActivity().getDataString());
		// ShareActionProvider keeps its share intent in the ActivityChooserModel for the default
		// history file, which is how the shared text is read back.
		Intent share = android.support.v7.internal.widget.ActivityChooserModel
				.get(pager, android.support.v7.widget.ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		// The share text is the title, a blank line, the app name and a link built from the title
		// in URL form.
		assertEquals("Small Hours\n\nSuggest Movie http://films.example/Small-Hours/10",
				share.getStringExtra(Intent.EXTRA_TEXT));

		pager = searchDetails("harbor");
		pager.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_rotten));
		// For this movie the Rotten Tomatoes item opens a movie page rather than a search, and
		// IMDb opens the title by its id.
		assertEquals("http://www.rottentomatoes.com/m/the_last_harbor", shadowOf(pager).getNextStartedActivity().getDataString());
		pager.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_imd));
		assertEquals("http://www.imdb.com/title/tt9100001", shadowOf(pager).getNextStartedActivity().getDataString());
		pager = searchDetails("ironwood");
		pager.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_google));
		// URL encoding turns "&" in the title into "%26".
		assertEquals("https://www.google.com/search?q=Ironwood+%26+Sons", shadowOf(pager).getNextStartedActivity().getDataString());
	}

	@Test
	public void thePosterPlaysTheTrailer() {
		PagerActivity pager = openDetails(0);
		page(pager, 0).findViewById(R.id.poster).performClick();
		Intent intent = shadowOf(pager).getNextStartedActivity();
		// The poster's intent carries the movie's trailer URL field under "videoId".
		assertEquals(MainApplication.getList().get(0).getTrailerUrl(), intent.getStringExtra("videoId"));
		Activity player = open(movies.suggestmovie.ytplayer.YoutubePlayer.class, intent);
		// YoutubePlayer sets a bare WebView as its content, so it is the first child of the
		// content frame.
		android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) player
				.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.youtube.com/embed/" + intent.getStringExtra("videoId"), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void bookmarkedAndHiddenMoviesAreStoredAndHiddenOnesLeftOut() {
		PagerActivity pager = openDetails(0);
		String imdbId = MainApplication.getList().get(0).getImdbId();
		pager.findViewById(R.id.bookmarkLL).performClick();
		// Each tap toasts at once, while the database writes finish later, hence the wait below.
		assertEquals(str(R.string.bookmarking_this_movie), ShadowToast.getTextOfLatestToast());
		pager.findViewById(R.id.seen_itLL).performClick();
		assertEquals(str(R.string.hiding_this_movie), ShadowToast.getTextOfLatestToast());
		movies.suggestmovie.saved.MovieDataManager db = new movies.suggestmovie.saved.MovieDataManager(pager);
		waitUntil(() -> db.getBookmarkedMovieList().contains(imdbId) && db.getHiddenMovieList().contains(imdbId));

		launch();
		ListView list = suggest();
		list.setSelection(3);
		// 15 is the header plus 14 movies: one fewer than the 16 a plain suggestion loads, because
		// the hidden movie is left out.
		waitUntil(() -> list.getAdapter().getCount() == 15);
		for (Movie m : MainApplication.getList())
			assertNotEquals(imdbId, m.getImdbId());
	}

	@Test
	public void myMoviesListsTheBookmarksAndARowTogglesOrOpensThem() {
		PagerActivity pager = openDetails(0);
		Movie movie = MainApplication.getList().get(0);
		pager.findViewById(R.id.bookmarkLL).performClick();
		movies.suggestmovie.saved.MovieDataManager db = new movies.suggestmovie.saved.MovieDataManager(pager);
		waitUntil(() -> db.getBookmarkedMovieList().size() == 1);

		// Drawer entry 6 opens My Movies.
		openDrawerEntry(6);
		waitUntil(() -> shown() instanceof movies.suggestmovie.saved.SavedActivity);
		android.support.v4.app.FragmentManager tabs = shown().getChildFragmentManager();
		// Tab 0 lists bookmarks; its one row appears once the saved list has loaded.
		waitUntil(() -> ((ListView) page(tabs, R.id.pager_saved, 0).findViewById(R.id.savedList)).getChildCount() == 1);
		ListView saved = (ListView) page(tabs, R.id.pager_saved, 0).findViewById(R.id.savedList);
		assertEquals(movie.getTitle(), text(saved.getChildAt(0), R.id.title));
		// Tab 1 holds hidden movies; nothing was hidden here.
		assertEquals(0, ((ListView) page(tabs, R.id.pager_saved, 1).findViewById(R.id.savedList)).getCount());

		// Opening a saved row marks the intent "fromMyMovies" and puts that movie first in the
		// shared list.
		saved.performItemClick(saved.getChildAt(0), 0, 0);
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("fromMyMovies", false));
		assertEquals(movie.getImdbId(), MainApplication.getList().get(0).getImdbId());

		// The buttons area on a saved row toggles the bookmark off.
		saved.getChildAt(0).findViewById(R.id.buttonsRl).performClick();
		waitUntil(() -> db.getBookmarkedMovieList().isEmpty());
	}

	@Test
	public void movieListsShowTheMostVotedAndARowOpensThePager() {
		launch();
		// Drawer entry 1 loads Popular Movies, 20 of them, most voted first.
		openDrawerEntry(1);
		waitUntil(() -> MainApplication.getList() != null && MainApplication.getList().size() == 20);
		ListView list = (ListView) shown().getView().findViewById(R.id.list);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("Popular Movies", act.getSupportActionBar().getTitle().toString());
		assertEquals("Copper Sky", MainApplication.getList().get(0).getTitle());
		// This list has no header, so position 2 opens the pager on index 2.
		list.performItemClick(null, 2, 0);
		Intent details = shadowOf(act).getNextStartedActivityForResult().intent;
		PagerActivity pager = open(PagerActivity.class, details);
		// The pager takes the list's title.
		assertEquals("Popular Movies", pager.getTitle().toString());
		assertEquals(2, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
		((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(6);
		pager.onBackPressed();
		shadowOf(act).receiveResult(details, Activity.RESULT_OK, shadowOf(pager).getResultIntent());
		waitUntil(() -> list.getFirstVisiblePosition() == 6);

		// Drawer entry 3 loads five documentaries.
		openDrawerEntry(3);
		waitUntil(() -> MainApplication.getList() != null && MainApplication.getList().size() == 5);
		ListView docs = (ListView) shown().getView().findViewById(R.id.list);
		waitUntil(() -> docs.getAdapter() != null);
		// Row 4's movie has no certificate, so the field is hidden.
		View row = docs.getAdapter().getView(4, null, docs);
		assertEquals("a row without a certificate", View.GONE, row.findViewById(R.id.tv_certificate).getVisibility());
		// Passing that view back as the convertView for row 0 checks that a recycled row shows the
		// certificate again instead of keeping GONE.
		row = docs.getAdapter().getView(0, row, docs);
		assertEquals("the row recycled for one with it", View.VISIBLE, row.findViewById(R.id.tv_certificate).getVisibility());
		assertEquals(MainApplication.getList().get(0).getCertificate(), text(row, R.id.tv_certificate));
	}

	@Test
	public void chartsListTheTopListsAndOpenAChartsMovies() {
		launch();
		// Drawer entry 5 opens charts, with time and genre tabs.
		openDrawerEntry(5);
		android.support.v4.app.FragmentManager tabs = shown().getChildFragmentManager();
		// Both tab fragments must exist before their pages can be looked up.
		waitUntil(() -> tabs.getFragments() != null && tabs.getFragments().size() == 2);
		ListView time = (ListView) page(tabs, R.id.pager_chart, 0).findViewById(R.id.chartList);
		ListView genre = (ListView) page(tabs, R.id.pager_chart, 1).findViewById(R.id.chartList);
		// The time tab lists seven charts and the genre tab more than ten.
		assertEquals(7, time.getCount());
		assertTrue(genre.getCount() > 10);
		time.performItemClick(null, 0, 0);
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals("Best of the 1950s", intent.getStringExtra("chart_title"));

		// The chart's extras become ListModeNew's arguments, so it loads that chart's one movie
		// and shows its title.
		ListModeNewFragmentActivity chart = open(ListModeNewFragmentActivity.class, intent);
		waitUntil(() -> MainApplication.getList() != null && MainApplication.getList().size() == 1);
		assertEquals("Night Train to Ellery", MainApplication.getList().get(0).getTitle());
		assertEquals("Best of the 1950s", chart.getSupportActionBar().getTitle().toString());
		((ListView) chart.findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertEquals(PagerActivity.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLongPressCopiesTheTitle() {
		launch();
		ListView list = suggest();
		waitUntil(() -> list.getChildCount() > 1);
		// Child 0 is the header, so child 1 is the first movie.
		list.getChildAt(1).findViewById(R.id.title).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(MainApplication.getList().get(0).getTitle(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(str(R.string.copied), ShadowToast.getTextOfLatestToast());
		// The long press also logs an analytics event naming the adapter as its category.
		assertTrue(logged("Analytics", "category=ListModeAdapter, action=Movie screen"));
		list.performItemClick(null, 1, 0);
		PagerActivity pager = open(PagerActivity.class, shadowOf(act).getNextStartedActivityForResult().intent);
		page(pager, 0).findViewById(R.id.title).performLongClick();
		// The pager's long press logs the same event under its own category.
		assertTrue(logged("Analytics", "category=PlaceholderFragment, action=Movie screen"));
	}

	@Test
	public void adsShowBannersAndOneInterstitialAPeriod() {
		PagerActivity pager = openDetails(0);
		// Banners show both on the list behind the pager and on the pager.
		assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.adView).getVisibility());
		assertEquals(View.VISIBLE, pager.findViewById(R.id.adView).getVisibility());
		assertTrue(logged("Ads", "banner loaded"));
		// Popping the back stack returns to Discover so Suggest can be pressed a second time.
		act.getSupportFragmentManager().popBackStackImmediate();
		suggest();
		int shown = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads"))
			shown += item.msg.startsWith("interstitial shown") ? 1 : 0;
		// Two suggestions within one period log only one interstitial.
		assertEquals(1, shown);
	}

	@Test
	public void analyticsAndCrashReportsGoToTheirStandIns() throws Exception {
		launch();
		suggest();
		// Launch logs the screen name, and Suggest logs the chosen language.
		assertTrue(logged("Analytics", "screen=FirstDrawerActivity"));
		assertTrue(logged("Analytics", "category=Search, action=Language, label=English"));
		act.getSupportFragmentManager().popBackStackImmediate();
		// A reply lacking the fields a suggestion needs makes the callback fail, and the failure
		// is logged under the crash-report tag.
		discover().jsonCbSuggest(C.BASE_URL + "/suggest", new org.json.JSONObject("{\"size\": 1}"),
				new com.androidquery.callback.AjaxStatus(200, "OK"));
		assertTrue(logged("BugSense", "exception"));
	}

	@Test
	public void lowMemoryClearsTheImageCache() {
		launch();
		// Images are cached in memory under the resource id as a string; the default poster is
		// cached from startup.
		String poster = Integer.toString(R.drawable.posternotfound);
		assertTrue(BitmapAjaxCallback.isMemoryCached(poster));
		// onLowMemory empties that memory cache.
		act.getApplication().onLowMemory();
		assertFalse(BitmapAjaxCallback.isMemoryCached(poster));
	}
}
