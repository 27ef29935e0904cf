/*
 * Binds each Movie in the list given to the constructor to a list row. The row shows the title,
 * the year or release date, the certificate, the genre, the length, the vote count, a styled
 * rating and a poster loaded through AQuery. The constructor prepares image options and an AQuery
 * instance. getView inflates a row only when none is recycled, and stores a RestHolder in the
 * row's tag so child lookups happen once per inflated row. getCount reads the same list object, so
 * items added to it appear after notifyDataSetChanged.
 */
package movies.suggestmovie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;

import java.util.ArrayList;

public class ListModeAdapter extends ArrayAdapter<Movie> {

	/**
	 * Caches the child views of one inflated row; it is stored as the row's tag and fetched back
	 * when the row is recycled.
	 */
	static class RestHolder {
		TextView title;
		TextView rating;
		TextView ratingVotes;
		TextView textName;
		ImageView poster;
		TextView tvLength;
		TextView tvGenre;
		TextView tvCert;
		TextView tvYear;
	}

	Context context;
	int viewResourceId;
	ArrayList<Movie> movies;
	private AQuery aq;
	private ImageOptions io;
	private String type;
	String movieType;
	Resources res;
	RelativeLayout mainLayout;
	Double lat, lng;

	String keywords;
	ArrayList<BitmapAjaxCallback> cbList;
	boolean proVersion, kilometers, awarded;
	ProgressDialog progress;
	private SharedPreferences prefs;

	/**
	 * Keeps the caller's list by reference rather than copying it. type is used only in getView,
	 * where a non-null value makes the release date preferred over the year.
	 */
	public ListModeAdapter(Context context, int viewResourceId,
			ArrayList<Movie> objects, String type) {
		super(context, viewResourceId, objects);
		this.movies = objects;
		this.context = context;
		this.viewResourceId = viewResourceId;

		res = context.getResources();
		io = new ImageOptions();
		io.memCache = false;
		io.preset = MainApplication.posterImage;
		io.fallback = R.drawable.posternotfound;
		io.fileCache = true;
		this.type = type;
		aq = new AQuery(context);
		cbList = new ArrayList<BitmapAjaxCallback>();

	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		RestHolder holder;

		if (row == null) {
			// The context must be an Activity because it is cast to get the inflater.
			LayoutInflater inflater = ((Activity) this.context)
					.getLayoutInflater();

			row = inflater.inflate(viewResourceId, parent, false);

			holder = new RestHolder();
			holder.title = (TextView) row.findViewById(R.id.title);
			holder.rating = (TextView) row.findViewById(R.id.rating);
			holder.ratingVotes = (TextView) row.findViewById(R.id.ratingVotes);
			holder.tvYear = (TextView) row.findViewById(R.id.tv_year);
			holder.tvCert = (TextView) row.findViewById(R.id.tv_certificate);
			holder.tvLength = (TextView) row.findViewById(R.id.tv_length);
			holder.tvGenre = (TextView) row.findViewById(R.id.tv_genre);
			holder.poster = (ImageView) row.findViewById(R.id.poster);

			// Fonts are applied only when a row is inflated; recycled rows keep them.
			Utils.setFontRobotRegular(context, holder.title, holder.rating);
			Utils.setFontRobotLight(context, holder.tvLength, holder.tvCert,
					holder.tvYear, holder.ratingVotes, holder.tvGenre);
			row.setTag(holder);
		} else {
			holder = (RestHolder) row.getTag();
		}

		final Movie movie = movies.get(position);

		final String titleString = movie.getTitle();
		holder.title.setText(titleString);
		// The listener is replaced on every bind so it captures the title of the movie now shown.
		// Returning false leaves the long press unconsumed.
		holder.title.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (Utils.copyToClipboard(context, titleString)) {
					Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT)
							.show();
					Utils.sendEvent(context, ListModeAdapter.this.getClass().getSimpleName(),
							"Movie screen", "Copied Title");

				}
				return false;
			}
		});

		// Resets visibility first, because a recycled row may still have fields hidden for the
		// movie it showed before.
		holder.tvYear.setVisibility(View.VISIBLE);
		holder.tvCert.setVisibility(View.VISIBLE);
		holder.tvGenre.setVisibility(View.VISIBLE);
		holder.tvLength.setVisibility(View.VISIBLE);
		holder.ratingVotes.setVisibility(View.VISIBLE);

		// With a null type only the year is shown, and -1 hides it. Otherwise a non-null release
		// string wins, then any year above -1 (0 included), and the field is hidden if neither
		// applies.
		if (type == null) {
			if (movie.getYear() == -1)
				holder.tvYear.setVisibility(View.GONE);
			else
				holder.tvYear.setText(movie.getYear() + "");

		} else {
			if (type != null && movie.getReleased() != null) {
				holder.tvYear.setText(movie.getReleased());
			} else if (movie.getYear() > -1) {
				holder.tvYear.setText(movie.getYear() + "");
			} else
				holder.tvYear.setVisibility(View.GONE);
		}

		// A null certificate, the literal text "null", "not_rated" or "approved" (any case) hides
		// the field.
		if (movie.getCertificate() == null
				|| movie.getCertificate().equalsIgnoreCase("null")
				|| (movie.getCertificate() != null && movie.getCertificate()
						.equalsIgnoreCase("not_rated"))
				|| movie.getCertificate().equalsIgnoreCase("approved"))
			holder.tvCert.setVisibility(View.GONE);
		else
			holder.tvCert.setText(movie.getCertificate());

		final long votes = movie.getNumOfVotes();

		if (movie.getGenres() == null)
			holder.tvGenre.setVisibility(View.GONE);
		else {
			holder.tvGenre.setText(Utils.getTranslatedGenre(context,
					movie.getGenres()));
		}

		// A length of "120" is shown as "120" followed by the localized minutes suffix; null or
		// empty hides it.
		if (movie.getLength() == null
				|| (movie.getLength() != null && movie.getLength().isEmpty()))
			holder.tvLength.setVisibility(View.GONE);
		else
			holder.tvLength.setText(new StringBuilder(movie.getLength())
					.append(context.getString(R.string._mins)).toString());

		// -1 hides the vote count. A null result from coolNumberFormat uses INVISIBLE, so the
		// field keeps its space in the layout.
		if (movie.getNumOfVotes() == -1)
			holder.ratingVotes.setVisibility(View.GONE);
		else {
			String voteNumCool = Utils.coolNumberFormat(votes, 0);
			if (voteNumCool != null) {
				holder.ratingVotes.setText("("
						+ voteNumCool
						+ context.getString(R.string._votes_) + ")");
			} else
				holder.ratingVotes.setVisibility(View.INVISIBLE);
		}

		// For 7.5 the text is "7.5/10": characters 0 to 3 ("7.5") are drawn at 1.5x and "/10" at
		// 0.5x. A missing rating stored as -1 appears as "-1.0/10".
		double avgRating = movie.getAverageRating();
		String averageRating = avgRating + "/10";
		SpannableString ss1 = new SpannableString(averageRating);
		ss1.setSpan(new RelativeSizeSpan(1.5f), 0,
				averageRating.indexOf("/10"), 0); // set size
		ss1.setSpan(new RelativeSizeSpan(.5f),
				averageRating.indexOf("/10"), averageRating.length(), 0); // set size

		holder.rating.setText(ss1);

		// Colour, alpha and scale all come from the Movie, so rows differ visually by rating.
		holder.rating.setTextColor(movie.getRatingColour(context,
				movie.getAverageRating()));
		holder.rating.setAlpha(movie.getAlpha());
		holder.rating.setScaleX(movie.Scale());
		holder.rating.setScaleY(movie.Scale());

		if (movie.getPostedUrl() != null) {
			// The poster URL has "_tmb" replaced with "_det" before it is used. An image already
			// in AQuery's memory cache is set directly. Otherwise a callback with the memory cache
			// off, the file cache on and a not-found fallback loads it, and the callback is
			// recorded in cbList.
			String url = movie.getPostedUrl().replace("_tmb", "_det");
			Bitmap bmp = aq.getCachedImage(url);
			if (bmp != null) {

				aq.id(holder.poster).image(bmp);
			} else {
				BitmapAjaxCallback cb = new BitmapAjaxCallback();
				cb.url(url).memCache(false)
						.preset(MainApplication.posterImage)
						.fallback(R.drawable.posternotfound).fileCache(true);
				cbList.add(cb);
				aq.id(holder.poster).image(cb);
			}
			System.out.println(url);
		}

		return row;
	}

	@Override
	public void insert(Movie object, int index) {
		super.insert(object, index);
	}

	/**
	 * Returns 0 rather than failing when the list is null.
	 */
	@Override
	public int getCount() {
		return movies != null ? movies.size() : 0;
	}

	public ArrayList<Movie> getMovies() {
		return movies;
	}
}
