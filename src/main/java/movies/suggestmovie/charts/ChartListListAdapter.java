/*
 * ArrayAdapter that shows each ChartObject as one row holding just its title. Recycled rows are
 * reused through a holder stored in the row tag.
 */
package movies.suggestmovie.charts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import movies.suggestmovie.ChartObject;
import movies.suggestmovie.R;
import movies.suggestmovie.Utils;

public class ChartListListAdapter extends ArrayAdapter<ChartObject>{
	Context context;
	private ArrayList<ChartObject> charts;
	private Resources res;
	int viewResourceId;
	private String type;

	public ChartListListAdapter(Context context, int viewResourceId,
			ArrayList<ChartObject> charts) {
		super(context, viewResourceId, charts);
		this.charts = charts;
		this.context = context;
		this.viewResourceId = viewResourceId;
		res = context.getResources();
	}
	
	/**
	 * Holds the title view, found once per inflated row, so recycled rows skip findViewById.
	 */
	static class RestHolder {
		TextView title;
		
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		RestHolder holder;
		
		// A row is inflated only when no recycled row is offered; the font is set once here
		// because recycled rows keep it.
		if (row == null) {

			// The cast requires the context given to the constructor to be an Activity.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(viewResourceId, parent, false);
			holder = new RestHolder();
			holder.title = (TextView) row.findViewById(R.id.title);
			Utils.setFontRobotRegular(context, holder.title);
			row.setTag(holder);

		
		} else {
			holder = (RestHolder) row.getTag();
}


		ChartObject chart = charts.get(position);
		holder.title.setText(chart.getTitle());
		
		return row;
	}

	
	/**
	 * A null list yields zero rows instead of failing.
	 */
	@Override
	public int getCount() {

		return charts != null ? charts.size() : 0;
	}


}
