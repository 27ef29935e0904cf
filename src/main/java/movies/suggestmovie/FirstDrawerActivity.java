/*
 * Hosts a navigation drawer whose seven labelled rows each swap a different fragment into
 * frame_container. onCreate fills the drawer list and registers this activity as its click
 * listener. The first load and each tap both go through selectItem, which replaces the fragment,
 * checks the row and closes the drawer. The order of the labels in the list must match the
 * positions that selectItem switches on.
 */
package movies.suggestmovie;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import movies.suggestmovie.charts.ChartActivity;
import movies.suggestmovie.saved.SavedActivity;

public class FirstDrawerActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	private DrawerLayout drawerLayout;
	private ListView drawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_drawer);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.discover), getString(R.string.popular_movies), getString(R.string.new_movies),
				getString(R.string.new_documentaries), getString(R.string.new_tv_shows), getString(R.string.charts),
				getString(R.string.my_movies) }));
		drawerList.setOnItemClickListener(this);

		// Only a fresh start shows the first row, because after recreation the fragment manager
		// restores the previous fragment, and replacing it here would discard it.
		if (savedInstanceState == null)
			selectItem(0);
		((MainApplication) getApplication()).setupAdmobInterstitial(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectItem(position);
	}

	private void selectItem(int position) {
		Fragment fragment;
		switch (position) {
		case 1:
			fragment = ListModeNew.newInstance(ListModeNew.POPULAR_MOVIES, getString(R.string.popular_movies));
			break;
		case 2:
			fragment = ListModeNew.newInstance(ListModeNew.NEW_MOVIES, getString(R.string.new_movies));
			break;
		case 3:
			fragment = ListModeNew.newInstance(ListModeNew.NEW_DOCUMENTARY, getString(R.string.new_documentaries));
			break;
		case 4:
			fragment = ListModeNew.newInstance(ListModeNew.NEW_TV, getString(R.string.new_tv_shows));
			break;
		case 5:
			fragment = new ChartActivity();
			break;
		case 6:
			fragment = new SavedActivity();
			break;
		// Position 0 and any position outside 1 to 6 fall back to MainActivity.
		default:
			fragment = new MainActivity();
			break;
		}
		// replace removes every fragment now in frame_container, so a tap discards the previous
		// screen instead of stacking it. No back-stack entry is added.
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
		drawerList.setItemChecked(position, true);
		drawerLayout.closeDrawer(drawerList);
	}
}
