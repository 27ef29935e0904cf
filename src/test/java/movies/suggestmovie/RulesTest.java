/*
 * Checks the rules the screens rest on: Movie's rank scale and rating colour bands, how its fields
 * are normalised, how language and type choices move the minimum-votes spinner, when a stored
 * movie leaves the database, the interstitial's time gate and pro flag, and the toasts and retries
 * when loads find nothing, fail or run offline. Movie rules run on bare Movie objects; the rest
 * launch the app against the local server and wait on its work as JobsTest does.
 */
package movies.suggestmovie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.androidquery.callback.AjaxStatus;

import java.util.Date;

import movies.suggestmovie.saved.MovieDataManager;

import net.epsilonlabs.datamanagementefficient.user.DataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the app's screens rest on. */
public class RulesTest extends AppTest {

	/**
	 * A bare Movie with type, rating and votes set, which is all the rank checks below give it.
	 */
	private static Movie movie(int type, double rating, int votes) {
		Movie m = new Movie();
		m.setType(type);
		m.setAverageRating(rating);
		m.setNumOfVotes(votes);
		return m;
	}

	/**
	 * Scale is compared within 0.0001, and the colour id is resolved through resources, as
	 * getRatingColour returns a colour value.
	 */
	private static void assertRank(Movie m, float scale, int colour) {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(scale, m.Scale(), 0.0001f);
		assertEquals(c.getResources().getColor(colour), m.getRatingColour(c, m.getAverageRating()));
	}

	@Test
	public void scaleAndColourRiseWithRatingAndVotesAndDocumentariesNeedFewerVotes() {
		// At 9.0, 100001 votes reach the top band: scale 1, orange; 100000 drops one step to .97,
		// purple.
		assertRank(movie(1, 9.0, 100001), 1f, R.color.rating_orange);
		assertRank(movie(1, 9.0, 100000), .97f, R.color.rating_purple);
		// Type 4 needs about a seventh of the votes: 14286 reaches the top band, 14285 does not,
		// as 100000 / 7 is about 14285.7.
		assertRank(movie(4, 9.0, 14286), 1f, R.color.rating_orange);
		assertRank(movie(4, 9.0, 14285), .97f, R.color.rating_purple);
		// Each lower band takes .03 off: 7.5 gives .94 blue, 7.4 gives .91 green, 5.4 gives .88 in
		// the secondary text colour however many votes.
		assertRank(movie(1, 7.5, 9001), .94f, R.color.rating_blue);
		assertRank(movie(1, 7.4, 9001), .91f, R.color.rating_green);
		assertRank(movie(1, 5.4, 100001), .88f, R.color.abc_secondary_text_material_light);
		Context c = RuntimeEnvironment.getApplication();
		// 95 passed as the rating is read as 9.5, landing in the orange band.
		assertEquals("a percentage counts as tenths", c.getResources().getColor(R.color.rating_orange),
				movie(1, 0, 100001).getRatingColour(c, 95));
	}

	@Test
	public void genresLengthAndUrlTitleAreNormalised() {
		Movie m = new Movie();
		// A JSON array of genres becomes one space-separated string.
		m.setGenres("[\"Drama\",\"Sci-Fi\"]");
		assertEquals("Drama Sci-Fi", m.getGenres());
		m.setLength("118 min");
		assertEquals("118", m.getLength());
		// A length of "null min" yields null rather than the text "null".
		m.setLength("null min");
		assertNull(m.getLength());
		m.setTitle("The Clockmaker's Daughter: Part 2");
		// Apostrophe and colon are dropped and words joined by hyphens.
		assertEquals("The-Clockmakers-Daughter-Part-2", m.getTitleForUrl());
	}

	@Test
	public void closingTheLanguageDialogStoresItAndLeavingEnglishOutLowersMinimumVotes() {
		launch();
		View screen = discover().getView();
		MultiSelectionSpinner languages = (MultiSelectionSpinner) screen.findViewById(R.id.lanaguage_spinner);
		Spinner votes = (Spinner) screen.findViewById(R.id.votes_spinner);
		languages.setSelection(new String[] { "Deutsch", "Svenska" });
		closeDialog(languages);
		// Stored names are joined by commas without spaces.
		assertEquals("Deutsch,Svenska", Utils.getSharedPreference(act).getString("languageSpinnerPrevSelection", null));
		// Positions 0 and 5 of the eight are set.
		assertEquals("[0true, 1false, 2false, 3false, 4false, 5true, 6false, 7false]", languages.getSelectPositions());
		// Leaving English out moves the minimum votes from position 4 to 6; putting English back
		// restores 4.
		assertEquals(6, votes.getSelectedItemPosition());

		languages.setSelection(new String[] { "English", "Deutsch" });
		closeDialog(languages);
		assertEquals(4, votes.getSelectedItemPosition());
	}

	@Test
	public void onlyTheSecondTypeLowersMinimumVotes() {
		launch();
		View screen = discover().getView();
		MultiSelectionSpinner types = (MultiSelectionSpinner) screen.findViewById(R.id.type_spinner);
		Spinner votes = (Spinner) screen.findViewById(R.id.votes_spinner);
		// Type index 1 alone leaves votes at 6; adding index 2 brings them to 4.
		types.setSelection(1);
		closeDialog(types);
		assertEquals("Documentary", Utils.getSharedPreference(act).getString("typeSpinnerPrevSelection", null));
		assertEquals(6, votes.getSelectedItemPosition());

		types.setSelection(new int[] { 1, 2 });
		closeDialog(types);
		assertEquals(4, votes.getSelectedItemPosition());
	}

	@Test
	public void aMovieLeavesTheDatabaseOnceItHasNeitherMark() {
		launch();
		MovieDataManager db = new MovieDataManager(act);
		DataManager dm = DataManager.getInstance(act);
		Movie m = movie(1, 7, 1000);
		m.setImdbId("tt0000042");
		m.setBookmarked(true);
		db.addBookmark(m);
		m.setHidden(true);
		db.addHidden(m);
		// Both marks are written asynchronously, so the test waits until both lists show the id.
		waitUntil(() -> db.getHiddenMovieList().contains("tt0000042") && db.getBookmarkedMovieList().contains("tt0000042"));

		db.removeBookmark("tt0000042");
		waitUntil(() -> db.getBookmarkedMovieList().isEmpty());
		Movie stored = dm.find(Movie.class, "imdbId", "tt0000042").get(0);
		// With the bookmark removed the row stays, still hidden.
		assertTrue(stored.isHidden() && !stored.isBookmarked());

		db.removeHidden("tt0000042");
		waitUntil(() -> db.getHiddenMovieList().isEmpty());
		// Removing the last mark deletes the movie from the database.
		assertTrue(dm.getAll(Movie.class).isEmpty());
	}

	@Test
	public void theInterstitialShowsOncePerPeriodAndNeverToAProUser() {
		launch();
		MainApplication app = (MainApplication) act.getApplication();
		SharedPreferences prefs = Utils.getSharedPreference(act);
		int[] shown = { 0 };
		// The first call shows and counts 1.
		app.showAdmobInterstitial(act, () -> shown[0]++);
		// 5000 ms inside the period blocks the second call.
		prefs.edit().putLong("lastTimeAdShown", new Date().getTime() - MainApplication.MIN_INTERSTITIAL_PERIOD + 5000).commit();
		app.showAdmobInterstitial(act, () -> shown[0]++);
		assertEquals(1, shown[0]);
		// Exactly one period ago passes the gate, so the count reaches 2.
		prefs.edit().putLong("lastTimeAdShown", new Date().getTime() - MainApplication.MIN_INTERSTITIAL_PERIOD).commit();
		app.showAdmobInterstitial(act, () -> shown[0]++);
		assertEquals("a new one was loaded when the last one closed", 2, shown[0]);

		// With the pro flag set, nothing shows even though the last showing is at time 0, and
		// banners are hidden.
		prefs.edit().putBoolean("proVersion", true).putLong("lastTimeAdShown", 0).commit();
		app.showAdmobInterstitial(act, () -> shown[0]++);
		assertEquals(2, shown[0]);
		launch();
		suggest();
		assertEquals(View.GONE, shown().getView().findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void suggestToastsWhenNothingMatchesWhenTheServerFailsAndWhenOffline() {
		launch();
		((Spinner) discover().getView().findViewById(R.id.genre_spinner)).setSelection(14); // Musical: none in the data
		discover().getView().findViewById(R.id.suggestButton).performClick();
		waitUntil(() -> str(R.string.no_suggestions_found).equals(ShadowToast.getTextOfLatestToast()));

		// An HTTP error toasts the status message; a network error toasts the generic retry text.
		discover().jsonCbSuggest(C.BASE_URL + "/suggest", null, new AjaxStatus(500, "Server failed"));
		assertEquals("Server failed", ShadowToast.getTextOfLatestToast());
		discover().jsonCbSuggest(C.BASE_URL + "/suggest", null, new AjaxStatus(AjaxStatus.NETWORK_ERROR, null));
		assertEquals(str(R.string.errorTryAgain), ShadowToast.getTextOfLatestToast());

		// With no active network, Suggest toasts at once without asking the server, so no wait is
		// needed.
		shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		discover().getView().findViewById(R.id.suggestButton).performClick();
		assertEquals("Internet not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNextPageThatFailsIsAskedForAgainByTheListAndThePager() throws Exception {
		launch();
		ListView list = suggest();
		// With the server down, the next-page request fails and toasts; after a restart, scrolling
		// further asks again, reaching 16.
		stopServer();
		list.setSelection(3);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		backend.MovieServer.start();
		list.setSelection(5);
		waitUntil(() -> list.getAdapter().getCount() == 16);

		launch();
		// Position 4 is movie index 3, as position 0 is the header.
		suggest().performItemClick(null, 4, 0);
		stopServer();
		ShadowToast.reset();
		// The pager asks for the next page itself, which fails and toasts while the server is
		// down.
		PagerActivity pager = open(PagerActivity.class, shadowOf(act).getNextStartedActivityForResult().intent);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		backend.MovieServer.start();
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		// Moving to page 5 after the restart asks again, giving 15.
		viewPager.setCurrentItem(5);
		waitUntil(() -> viewPager.getAdapter().getCount() == 15);
	}

	@Test
	public void thePagerOpensAtAPositionPastItsList() {
		launch();
		suggest();
		// A position equal to the list's size is one past its last index; the pager lands on 9.
		PagerActivity pager = open(PagerActivity.class, new Intent(act, PagerActivity.class).putExtra("fromLists", true)
				.putExtra("currentPosition", MainApplication.getList().size()));
		waitUntil(() -> true);
		assertEquals(9, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void aChartTheServerDoesNotKnowShowsItsMessage() {
		open(ListModeNewFragmentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ListModeNewFragmentActivity.class).putExtra("type", "chart").putExtra("chart_title", "No Such Chart"));
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextSaysWhenThereIsNoMore() {
		PagerActivity pager = searchDetails("harbor");
		// "harbor" has two results; the pager opens on the first, so one Next reaches the second
		// silently and the next toasts that there are no more.
		pager.findViewById(R.id.suggestButton).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		pager.findViewById(R.id.suggestButton).performClick();
		assertEquals(str(R.string.no_more_suggestions_found), ShadowToast.getTextOfLatestToast());
	}
}
