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
import org.robolectric.shadows.ShadowToast;

/** One test a job of ../shared/JOBS.md, through the app as it joins its parts, against the stand-in server. */
public class JobsTest extends AppTest {

	@Test
	public void startOpensDiscoverWithTheDrawer() {
		launch();
		assertTrue(shown() instanceof MainActivity);
		assertEquals("Discover", act.getSupportActionBar().getTitle().toString());
		assertEquals(7, ((ListView) act.findViewById(R.id.left_drawer)).getAdapter().getCount());
		assertNotNull(MainApplication.posterImage);
		final boolean[] shown = new boolean[1];
		((MainApplication) act.getApplication()).showAdmobInterstitial(act, () -> shown[0] = true);
		assertTrue("the interstitial was set up at start", shown[0]);
	}

	@Test
	public void suggestListsTheFilteredMoviesUnderASummary() {
		launch();
		ListView list = suggest();
		waitUntil(() -> list.getAdapter().getCount() == 11);
		assertEquals(1, list.getHeaderViewsCount());
		String header = ((TextView) list.findViewById(R.id.filters_text)).getText().toString();
		assertTrue(header, header.startsWith("Type: Movie, Documentary | Year: 2001-2026 | Genre: Any | Rating: 6"));
		assertTrue(header, header.endsWith("Language: | votes: 5000"));
		for (Movie m : MainApplication.getList())
			assertTrue(m.getYear() >= 2001 && m.getAverageRating() >= 6 && m.getNumOfVotes() >= 5000);
	}

	@Test
	public void filtersAreRememberedAndRestored() {
		launch();
		((Spinner) discover().getView().findViewById(R.id.genre_spinner)).setSelection(3);
		MultiSelectionSpinner languages = (MultiSelectionSpinner) discover().getView().findViewById(R.id.lanaguage_spinner);
		languages.setSelection(new String[] { "Deutsch", "Français" });
		languages.performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		waitUntil(() -> Utils.getSharedPreference(act).getInt("genreSpinnerPrevSelection", 0) == 3);

		launch();
		View screen = discover().getView();
		assertEquals(3, ((Spinner) screen.findViewById(R.id.genre_spinner)).getSelectedItemPosition());
		assertEquals("Deutsch, Français", ((MultiSelectionSpinner) screen.findViewById(R.id.lanaguage_spinner)).getSelectedItem());
		assertEquals(6, ((Spinner) screen.findViewById(R.id.votes_spinner)).getSelectedItemPosition());
	}

	@Test
	public void resetRestoresTheDefaultFilters() {
		launch();
		View screen = discover().getView();
		Spinner score = (Spinner) screen.findViewById(R.id.score_spinner);
		score.setSelection(7);
		MultiSelectionSpinner types = (MultiSelectionSpinner) screen.findViewById(R.id.type_spinner);
		types.setSelection(2);
		types.performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		waitUntil(() -> Utils.getSharedPreference(act).contains("typeSpinnerPrevSelection"));

		discover().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_reset));
		assertEquals(4, score.getSelectedItemPosition());
		assertEquals("Movie, Documentary", types.getSelectedItem());
		assertEquals("English", ((MultiSelectionSpinner) screen.findViewById(R.id.lanaguage_spinner)).getSelectedItem());
		assertFalse(Utils.getSharedPreference(act).contains("typeSpinnerPrevSelection"));
	}

	@Test
	public void searchListsTheMatchingTitlesUnderTheTerm() {
		launch();
		discover().onQueryTextSubmit("harbor");
		waitUntil(() -> shown() instanceof ListModeFragment);
		assertEquals("harbor", act.getSupportActionBar().getTitle().toString());
		assertEquals(2, ((ListView) shown().getView().findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void scrollingFetchesTheNextPageThenSaysThereIsNoMore() {
		launch();
		ListView list = suggest();
		list.setSelection(3);
		waitUntil(() -> list.getAdapter().getCount() == 16);
		ShadowToast.reset();
		list.setSelection(15);
		waitUntil(() -> str(R.string.no_more_suggestions_found).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRowOpensItsDetailsAndBackReturnsToIt() {
		launch();
		ListView list = suggest();
		list.performItemClick(null, 4, 0);
		Intent intent = shadowOf(act).getNextStartedActivityForResult().intent;
		Movie movie = MainApplication.getList().get(3);
		PagerActivity pager = open(PagerActivity.class, intent);
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(3, viewPager.getCurrentItem());
		View row = page(pager, 3);
		assertEquals(movie.getTitle() + " (" + movie.getYear() + ")", text(row, R.id.title));
		assertEquals(movie.getCertificate(), text(row, R.id.tv_certificate));
		assertEquals(movie.getDescription(), text(row, R.id.tv_plot));
		assertEquals(movie.getRatingColour(pager, movie.getAverageRating()), ((TextView) row.findViewById(R.id.rating)).getCurrentTextColor());

		pager.findViewById(R.id.suggestButton).performClick();
		assertEquals(4, viewPager.getCurrentItem());
		waitUntil(() -> viewPager.getAdapter().getCount() == 15);

		pager.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
		assertEquals(4, shadowOf(pager).getResultIntent().getIntExtra("currentPosition", -1));
	}
}
