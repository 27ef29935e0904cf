/*
 * Page fragment that lists chart titles from the list that newInstance placed in its arguments.
 * Tapping a row opens ListModeNewFragmentActivity for that chart's title. The host activity is
 * captured in onAttach and used to build the Intent, so a tap relies on onAttach having run.
 */
package movies.suggestmovie.charts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import movies.suggestmovie.ChartObject;
import movies.suggestmovie.ListModeNewFragmentActivity;
import movies.suggestmovie.R;

import net.epsilonlabs.datamanagementefficient.user.DataManager;

public class ChartFragement extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	public final static String HIDDEN_MOVIE = "hidden";
	public final static String BOOKMARKED_MOVIE = "bookmarked";
	Context context;
	private int sectionNum;
	private DataManager dm;
	private ListView listView;
	private ChartListListAdapter adapter;
	private Activity activity;
	private String type;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static ChartFragement newInstance(int sectionNumber,
			ArrayList<ChartObject> list) {
		// Arguments survive recreation of the fragment by the framework, so the list and section
		// number are read back from them in onCreateView rather than kept only in fields.
		ChartFragement fragment = new ChartFragement();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		args.putSerializable("list", list);
		fragment.setArguments(args);
		return fragment;
	}

	public ChartFragement() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.chart_fragment, container,
				false);

		context = getActivity();
		Bundle bundle = getArguments();
		sectionNum = bundle.getInt(ARG_SECTION_NUMBER);
		// The unchecked cast relies on newInstance having stored an ArrayList of ChartObject under
		// "list".
		final ArrayList<ChartObject> list = (ArrayList<ChartObject>) bundle
				.getSerializable("list");

		listView = (ListView) rootView.findViewById(R.id.chartList);

		adapter = new ChartListListAdapter(context, R.layout.chart_list_row,
				list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				// The row position indexes the same list given to the adapter, so row i maps to
				// list entry i.
				getMovies(list.get(i).getTitle());
			}
		});
		return rootView;
	}

	private void getMovies(String title) {

		// Only the chart title is passed on, not its id or category.
		Bundle b = new Bundle();
		b.putString("type", "chart");
		b.putString("chart_title", title);
		Intent i = new Intent(activity, ListModeNewFragmentActivity.class);
		i.putExtras(b);
		startActivity(i);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
}
