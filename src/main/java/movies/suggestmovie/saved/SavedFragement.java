/*
 * Shows the user's saved movies in a list, either bookmarked or hidden depending on the section
 * number given to newInstance. onCreateView picks the type and starts a getMovies task. The task's
 * background step queries the shared DataManager for Movie rows whose matching boolean flag is
 * true. It then posts adapter setup to the UI thread through the activity captured in onAttach.
 * Tapping a row hands a reordered copy of the list to MainApplication and opens PagerActivity with
 * extras marking this screen as the source.
 */
package movies.suggestmovie.saved;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;

import movies.suggestmovie.MainApplication;
import movies.suggestmovie.Movie;
import movies.suggestmovie.PagerActivity;
import movies.suggestmovie.R;

import net.epsilonlabs.datamanagementefficient.user.DataManager;

public class SavedFragement extends Fragment {

	/**
	 * These two strings are the list types passed to the task and to SavedListAdapter, and both
	 * places compare them case-insensitively.
	 */
	public static final String BOOKMARKED_MOVIE = "bookmarked";
	public static final String HIDDEN_MOVIE = "hidden";
	private static final String ARG_SECTION_NUMBER = "section_number";

	Context context;
	private int sectionNum;
	private SavedListAdapter adapter;
	private ListView listView;
	private String type;
	private Activity activity;
	private DataManager dm;

	/**
	 * The section number goes into the arguments bundle, which the system keeps when it recreates
	 * the fragment, so onCreateView can read it back.
	 */
	public static SavedFragement newInstance(int sectionNumber) {
		SavedFragement fragment = new SavedFragement();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_saved, container,
				false);

		context = getActivity();

		sectionNum = getArguments().getInt(ARG_SECTION_NUMBER);

		listView = (ListView) rootView.findViewById(R.id.savedList);

		getMovies task = new getMovies();

		// Section 1 means bookmarks; any other number, for example 2, falls through to hidden
		// movies.
		type = (sectionNum == 1) ? BOOKMARKED_MOVIE : HIDDEN_MOVIE;

		task.execute(type);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The background task posts its results through this activity; if it is still null there,
		// the task only sends an event.
		this.activity = activity;
	}

	class getMovies extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(final String... params) {
			// This is null when the query threw or the type matched neither constant; an empty
			// result is non-null and still builds an empty adapter.
			final ArrayList<Movie> movies = getMoviesFromDb(params[0]);

			if (movies != null && activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter = new SavedListAdapter(context,
								R.layout.saved_list_row, movies, type

						);

						listView.setAdapter(adapter);

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								Intent intent = new Intent(context,
										PagerActivity.class);

								Bundle bundle = new Bundle();

								// Copy the list and move the selected movie
								// to the top.
								ArrayList<Movie> movieList = new ArrayList<Movie>(
										movies);
								// For position 2 in [A, B, C, D] the copy becomes [C, A, B, D], so
								// the pager starts on the tapped movie while the adapter's own
								// list is left in its order.
								Movie mov = movieList.get(position);
								movieList.remove(position);
								movieList.add(0, mov);

								// The list travels through a static holder rather than the intent;
								// the extras only carry the source flag and the list type.
								MainApplication.setList(movieList);

								bundle.putBoolean("fromMyMovies", true);
								bundle.putString("myMoviesType", type);
								intent.putExtras(bundle);
								startActivity(intent);
								
								activity.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);

							}
						});
					}
				});
			} else if (activity != null)
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, R.string.errorTryAgain, Toast.LENGTH_SHORT).show();
					}
				});
			else
				try {
					BugSenseHandler.sendEvent("Activity is null. SavedFragment.java l~105");
				} catch(Exception e){e.printStackTrace();}
			return null;
		}

		private ArrayList<Movie> getMoviesFromDb(String type) {

			ArrayList<Movie> movies = null;

			// Access to the singleton is done under a lock on it. The database is opened only if
			// it is closed, and it is closed in finally, so a throwing find still leaves it
			// closed.
			dm = DataManager.getInstance(context);
			synchronized (dm) {
				try {
					if (!dm.isOpen())
					dm.open();

					// An unknown type matches neither branch and leaves movies null.
					if (type.equalsIgnoreCase(HIDDEN_MOVIE))
						movies = dm.find(Movie.class, "isHidden", true);
					else if (type.equalsIgnoreCase(BOOKMARKED_MOVIE))
						movies = dm.find(Movie.class, "isBookmarked", true);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (dm.isOpen())
						dm.close();
				}
			}

			return movies;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Any failure here, such as a host that is not an ActionBarActivity or has no action bar,
		// is printed and ignored.
		try {
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.my_movies) + "</font>"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
