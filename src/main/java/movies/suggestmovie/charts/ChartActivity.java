/*
 * Fragment that shows chart lists in two tabs. When its view is created it starts one cached JSON
 * request for the chart list. The callback jsonCb puts each returned entry into timeList when its
 * category equals "time" (ignoring case), and into genreList otherwise. Only then does it call
 * continueSetup, which attaches the pager adapter and tab strip. The adapter gives the first page
 * the time list and the second page the genre list, so the lists are filled before the adapter
 * exists.
 */
package movies.suggestmovie.charts;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.astuetz.PagerSlidingTabStrip;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import movies.suggestmovie.C;
import movies.suggestmovie.ChartObject;
import movies.suggestmovie.R;
import movies.suggestmovie.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartActivity extends Fragment {
	private SectionsPagerAdapter mSectionsPagerAdapter;

	private ViewPager mViewPager;
	private RelativeLayout rl;
	private ActionBarActivity act;
	private ArrayList<ChartObject> timeList;
	private ArrayList<ChartObject> genreList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = (ActionBarActivity) getActivity();
		BugSenseHandler.initAndStartSession(act, "YOUR_BUGSENSE_API_KEY");
		Utils.trackActivity(act);
		rl = (RelativeLayout) inflater.inflate(R.layout.chart_activity,
				container, false);

		// Fresh lists on each view creation keep a recreated view from appending a second copy of
		// the charts to the old lists.
		timeList = new ArrayList<>();
		genreList = new ArrayList<>();
		// The request returns at once; the pager stays without an adapter until jsonCb runs.
		getChartList();
		return rl;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any failure while setting the title, such as a null action bar, is only logged.
		try {
			act.getSupportActionBar().setTitle(
					Html.fromHtml("<font color='#ffffff'>"
							+ getString(R.string.charts) + "</font>"));
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getChartList() {
		AQuery aq = new AQuery(act);
		Map<String, Object> params = new HashMap<>();
		@SuppressWarnings("unchecked")
		AjaxCallback<JSONArray> cb = new AjaxCallback<>();
		// The view progress_chart serves as the progress indicator while loading. The request is
		// retried up to 3 times and times out after 60 * 1000 = 60,000 ms. A cached response
		// younger than 345,600,000 ms (4 × 24 × 3,600,000) is reused. The result is delivered by
		// name to jsonCb, with this fragment held weakly.
		cb.progress(rl.findViewById(R.id.progress_chart))
				.url(C.BASE_URL + "/topLists").retry(3).params(params)
				.type(JSONArray.class).timeout(60 * 1000)
				.expire(345600000L /* 4 dayz */)
				.weakHandler(this, "jsonCb");
		aq.ajax(cb);
	}

	/**
	 * Both success and failure end in continueSetup, so the tabs appear even after an error, then
	 * with empty lists.
	 */
	public void jsonCb(String url, JSONArray arr, AjaxStatus status) {
		// Success means no network error and a code below 300: a 200 is parsed, a 404 shows a
		// toast.
		if (status.getCode() != AjaxStatus.NETWORK_ERROR && status.getCode() < 300) {
			if (arr != null && arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					ChartObject chart = new ChartObject();
					try {
						JSONObject jo = arr.optJSONObject(i);
						if (jo != null) {
							// getString throws when "title" is missing, so the catch skips that
							// entry. The other fields fall back to an empty string or 0.
							chart.setTitle(jo.getString("title"));
							chart.setCategory(jo.optString("category"));
							chart.setId(jo.optInt("id"));
							chart.setDescrption(jo.optString("descrption"));
							// A missing category becomes "" from optString and lands in genreList,
							// while "Time" lands in timeList.
							if (chart.getCategory() != null
									&& chart.getCategory().equalsIgnoreCase(
											"time"))
								timeList.add(chart);
							else
								genreList.add(chart);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Shows the status message, or the generic errorTryAgain text when there is none.
			Toast.makeText(
					act,
					status.getMessage() != null ? status.getMessage() : this
							.getString(R.string.errorTryAgain),
					Toast.LENGTH_SHORT).show();
		}

		continueSetup();
	}

	private void continueSetup() {
		// Create the adapter that will return a fragment for each of the two
		// sections of the activity.
		mViewPager = (ViewPager) rl.findViewById(R.id.pager_chart);
		// The child fragment manager makes the page fragments belong to this fragment rather than
		// to the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getChildFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rl
				.findViewById(R.id.tabs_chart);
		tabs.setTextColor(Color.WHITE);
		tabs.setViewPager(mViewPager);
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

	/**
	 * Two fixed pages, each given the page number position + 1: 1 for time and 2 for genre.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0)
				return ChartFragement.newInstance(position + 1, timeList);
			else
				return ChartFragement.newInstance(position + 1, genreList);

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
				return ChartActivity.this.getString(R.string.time)
						.toUpperCase(l);
			case 1:
				return ChartActivity.this.getString(R.string.genre)
						.toUpperCase(l);
			}
			return null;
		}
	}
}
