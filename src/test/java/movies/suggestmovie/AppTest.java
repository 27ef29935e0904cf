package movies.suggestmovie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the stand-in server and the app as its launcher does, and waits on the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Each launch() replaces it with a new activity; openDetails and the result checks read this
	 * one.
	 */
	protected FirstDrawerActivity act;
	protected Intent detailsIntent;

	/**
	 * Runs before every test. The log is cleared so that logged() only sees lines from the current
	 * test.
	 */
	@Before
	public void startServer() throws Exception {
		backend.MovieServer.start();
		ShadowLog.clear();
	}

	protected FirstDrawerActivity launch() {
		// setup() takes the activity through create, start and resume, so the first fragment is
		// already in frame_container.
		act = Robolectric.buildActivity(FirstDrawerActivity.class).setup().get();
		return act;
	}

	protected Fragment shown() {
		return act.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	protected MainActivity discover() {
		return (MainActivity) shown();
	}

	/** Clicks Suggest on Discover and waits for the list screen. */
	protected ListView suggest() {
		discover().getView().findViewById(R.id.suggestButton).performClick();
		// The list screen takes Discover's place only once the suggest request has answered, hence
		// the wait.
		waitUntil(() -> shown() instanceof ListModeFragment);
		return (ListView) shown().getView().findViewById(R.id.list);
	}

	protected static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, while server calls and AsyncTasks finish. */
	protected static void waitUntil(Callable<Boolean> condition) {
		// Fifteen seconds in all. A condition that never holds fails with "timed out", and an
		// exception from the condition becomes an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				// This advances the main looper's clock by 10 ms and runs what falls due. The real
				// sleep below gives other threads time to answer.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				if (condition.call())
					return;
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	/** Stops the stand-in server, as a dropped connection or a server that is down does; start() brings it back. */
	protected static void stopServer() throws Exception {
		// start() only builds a new server while this field is null, so the field is cleared after
		// the stop. stop(0) does not wait for open exchanges.
		java.lang.reflect.Field server = backend.MovieServer.class.getDeclaredField("server");
		server.setAccessible(true);
		((com.sun.net.httpserver.HttpServer) server.get(null)).stop(0);
		server.set(null, null);
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The page of the detail pager at that position. */
	protected static View page(PagerActivity pager, int position) {
		return page(pager.getSupportFragmentManager(), R.id.pager, position);
	}

	/** Suggests on Discover, then opens the detail pager from that row of the list. */
	protected PagerActivity openDetails(int row) {
		launch();
		// The list carries one header row, so movie row n sits at list position n + 1.
		suggest().performItemClick(null, row + 1, 0);
		// The pager is started for a result. The intent is kept so that a test can hand the result
		// back to act.
		detailsIntent = shadowOf(act).getNextStartedActivityForResult().intent;
		return open(PagerActivity.class, detailsIntent);
	}

	/** Searches the term on Discover, then opens the detail pager from the first result. */
	protected PagerActivity searchDetails(String term) {
		launch();
		discover().onQueryTextSubmit(term);
		waitUntil(() -> shown() instanceof ListModeFragment);
		((ListView) shown().getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
		// Search starts the pager with a plain start, not for a result.
		return open(PagerActivity.class, shadowOf(act).getNextStartedActivity());
	}

	/** Opens the spinner's multi-choice dialog and closes it, as the user's OK does. */
	protected static void closeDialog(MultiSelectionSpinner spinner) {
		spinner.performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		// An always-true condition runs the looper once, for 10 ms, so that work posted by the
		// dismiss gets done.
		waitUntil(() -> true);
	}

	protected void openDrawerEntry(int position) {
		((ListView) act.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		waitUntil(() -> true);
	}

	/** The view of the page at that position in a ViewPager that a FragmentPagerAdapter fills. */
	protected static View page(android.support.v4.app.FragmentManager fm, int pagerId, int position) {
		// FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position. A
		// page that has not been made yet gives null here, and getView() then throws.
		return fm.findFragmentByTag("android:switcher:" + pagerId + ":" + position).getView();
	}

	protected static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}
}
