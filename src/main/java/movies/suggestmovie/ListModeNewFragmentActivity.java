package movies.suggestmovie;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/** Shows a ListModeNew whose arguments are this activity's extras, such as a chart's title. */
public class ListModeNewFragmentActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			ListModeNew fragment = new ListModeNew();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
