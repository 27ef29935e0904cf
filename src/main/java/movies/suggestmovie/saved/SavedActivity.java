/*
 * Fragment that shows saved movies in two tabs, bookmarked first and hidden second. No data is
 * loaded here: the pager adapter and tab strip are attached directly in onCreateView, and each
 * page is a SavedFragement created with its page number.
 */
package movies.suggestmovie.saved;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.bugsense.trace.BugSenseHandler;

import java.util.Locale;

import movies.suggestmovie.R;
import movies.suggestmovie.Utils;

public class SavedActivity extends Fragment {
	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;
	private LinearLayout ll;
	private ActionBarActivity act;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = (ActionBarActivity) getActivity();
		BugSenseHandler.initAndStartSession(act, "YOUR_BUGSENSE_API_KEY");
		ll = (LinearLayout) inflater.inflate(R.layout.activity_saved,
				container, false);

		// Create the adapter that will return a fragment for each of the two
		// sections of the activity.
		mViewPager = (ViewPager) ll.findViewById(R.id.pager_saved);
		// The child fragment manager makes the page fragments belong to this fragment rather than
		// to the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getChildFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) ll
				.findViewById(R.id.tabs_saved);
		tabs.setTextColor(Color.WHITE);
		tabs.setViewPager(mViewPager);
		Utils.trackActivity(act);

		return ll;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed with no action; other items get the default handling.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Page numbers start at 1: position 0 (bookmarked) gets 1 and position 1 (hidden) gets
			// 2.
			return SavedFragement.newInstance(position + 1);

		}

	

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased in the default locale; a position other than 0 or 1 gets
			// null.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return SavedActivity.this.getString(R.string.bookmarked)
						.toUpperCase(l);
			case 1:
				return SavedActivity.this.getString(R.string.hidden)
						.toUpperCase(l);
			}
			return null;
		}
	}
}
