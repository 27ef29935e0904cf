package movies.suggestmovie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as a device would: the stand-in server, MainApplication and the launcher activity,
 * then prints what the first screen shows. Left out of the default test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// A server already listening on that address is used as it is.
		backend.MovieServer.start();
		FirstDrawerActivity act = Robolectric.buildActivity(FirstDrawerActivity.class).setup().get();
		// This runs what is posted on the main looper, so the first screen is filled before it is
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + act.getString(R.string.app_name) + ": " + act.getSupportActionBar().getTitle());
		print(act.findViewById(R.id.frame_container));
		ListView drawer = (ListView) act.findViewById(R.id.left_drawer);
		StringBuilder entries = new StringBuilder("Drawer:");
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			entries.append(i == 0 ? " " : " | ").append(drawer.getAdapter().getItem(i));
		System.out.println(entries);
	}

	/**
	 * Prints the text of visible views depth first. A hidden group's children are skipped too.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
