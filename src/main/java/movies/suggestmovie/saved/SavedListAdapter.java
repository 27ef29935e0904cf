/*
 * Renders each saved Movie as a list row with title, year, certificate, running time, vote count,
 * coloured rating and poster, and lets the user toggle the row's bookmark or hidden flag in place.
 * The type passed in from SavedFragement chooses which flag the action button shows and edits.
 * getView reuses rows through a RestHolder kept in the view tag. setActionButton draws the icon
 * for the current state and, when called from a click, flips the flag on the Movie and writes the
 * change through MovieDataManager. Posters load through AQuery with its file cache but not its
 * memory cache.
 */
package movies.suggestmovie.saved;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.atermenji.android.iconicdroid.IconicFontDrawable;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;

import java.util.ArrayList;

import movies.suggestmovie.MainApplication;
import movies.suggestmovie.Movie;
import movies.suggestmovie.R;
import movies.suggestmovie.Utils;

public class SavedListAdapter extends ArrayAdapter<Movie> {

	/**
	 * This is the same list object given to the superclass; getCount and getMovies read it
	 * directly.
	 */
	ArrayList<Movie> movies;
	Context context;
	int viewResourceId;
	String keywords;
	Resources res;
	boolean proVersion;
	Double lat;
	Double lng;
	boolean kilometers;
	RelativeLayout mainLayout;
	ProgressDialog progress;
	boolean awarded;
	private MovieDataManager movieDbManager;
	String movieType;
	private String type;
	private SharedPreferences prefs;
	private AQuery aq;
	private ImageOptions io;

	/**
	 * The context must be an Activity, because getView casts it to obtain the layout inflater.
	 */
	public SavedListAdapter(Context context, int viewResourceId,
			ArrayList<Movie> movies, String type) {
		super(context, viewResourceId, movies);

		this.movies = movies;
		this.context = context;
		this.type = type;
		this.viewResourceId = viewResourceId;

		res = context.getResources();

		movieDbManager = new MovieDataManager(context);
		
		io = new ImageOptions();
		// The preset image from MainApplication is shown while a poster loads, and posternotfound
		// is shown if loading fails.
		io.memCache = false;
		io.preset = MainApplication.posterImage;
		io.fallback = R.drawable.posternotfound;
		io.fileCache = true;
		aq = new AQuery(context);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View row, ViewGroup parent) {

		final RestHolder holder;

		// A null row means there is no recycled view, so the row is inflated, its child views are
		// looked up once and stored in a RestHolder tag; recycled rows read that holder back
		// instead.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(viewResourceId, parent, false);

			holder = new RestHolder();

			holder.title = (TextView) row.findViewById(R.id.title);
			holder.rating = (TextView) row.findViewById(R.id.rating);
			holder.ratingVotes = (TextView) row.findViewById(R.id.ratingVotes);
			holder.tvYear = (TextView) row.findViewById(R.id.tv_year);
			holder.tvCert = (TextView) row.findViewById(R.id.tv_certificate);
			holder.tvLength = (TextView) row.findViewById(R.id.tv_length);
			holder.poster = (ImageView) row.findViewById(R.id.poster);
			holder.actionButton = (ImageButton) row
					.findViewById(R.id.actionButton);
			holder.buttonsRl = (RelativeLayout) row
					.findViewById(R.id.buttonsRl);
			((TextView) row.findViewById(R.id.actionLabel)).setText(type
					.equalsIgnoreCase(SavedFragement.BOOKMARKED_MOVIE) ? R.string.bookmark : R.string.seen_it);

			Utils.setFontRobotRegular(context, holder.title);
			Utils.setFontRobotRegular(context, holder.rating);
			Utils.setFontRobotLight(context, holder.tvLength);
			Utils.setFontRobotLight(context, holder.tvCert);
			Utils.setFontRobotLight(context, holder.tvYear);
			Utils.setFontRobotLight(context, holder.ratingVotes);

			row.setTag(holder);
		} else {
			holder = (RestHolder) row.getTag();
		}

		final Movie movie = movies.get(position);

		// This call only draws the icon for the movie's current state; the click listener below
		// repeats it with clicked true, which flips the flag. Both listeners are set again on
		// every bind so that a recycled row acts on its new movie.
		setActionButton(holder.actionButton, holder.buttonsRl, movie, false);

		holder.buttonsRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setActionButton(holder.actionButton, holder.buttonsRl,
						movie, true);
			}
		});

		holder.title.setText(movie.getTitle());

		final String titleString = movie.getTitle();
		holder.title.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The toast and analytics event fire only when the copy succeeds; returning false
				// leaves the long click unconsumed.
				if (Utils.copyToClipboard(context, titleString)) {
					Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT)
							.show();
					Utils.sendEvent(context, SavedListAdapter.this.getClass().getSimpleName(),
							"Movie screen", "Copied Title");
				}
				return false;
			}
		});

		// A year of -1 hides the view. Visibility is set in both branches because a recycled row
		// may carry the other state.
		if (movie.getYear() == -1) {
			holder.tvYear.setVisibility(View.GONE);
		} else {
			holder.tvYear.setVisibility(View.VISIBLE);
			holder.tvYear.setText(movie.getYear() + "");
		}

		// The certificate is hidden when it is null or, ignoring case, equal to "null",
		// "not_rated" or "approved"; any other value is shown as is.
		if ((movie.getCertificate() == null || movie.getCertificate()
				.equalsIgnoreCase("null"))
				|| (movie.getCertificate() != null && movie.getCertificate()
						.equalsIgnoreCase("not_rated"))
				|| (movie.getCertificate() == null || (movie.getCertificate()
						.equalsIgnoreCase("approved")))) {
			holder.tvCert.setVisibility(View.GONE);
		} else {
			holder.tvCert.setVisibility(View.VISIBLE);
			holder.tvCert.setText(movie.getCertificate());
		}

		// A null or empty length hides the view; otherwise, for example, "120" gets the _mins
		// string appended.
		if ((movie.getLength() == null || (movie.getLength() != null && movie
				.getLength().isEmpty()))) {
			holder.tvLength.setVisibility(View.GONE);
		} else {
			holder.tvLength.setVisibility(View.VISIBLE);
			holder.tvLength.setText(movie.getLength()
					+ context.getString(R.string._mins));
		}

		// A count of -1 hides the view; otherwise the count goes through Utils.coolNumberFormat
		// with 0 as its second argument and is wrapped in parentheses.
		if (movie.getNumOfVotes() == -1)
			holder.ratingVotes.setVisibility(View.GONE);
		else {
			holder.ratingVotes.setVisibility(View.VISIBLE);
			holder.ratingVotes.setText("("
					+ Utils.coolNumberFormat(movie.getNumOfVotes(), 0)
					+ context.getString(R.string._votes_) + ")");
		}

		double avgRating = movie.getAverageRating();

		// For an average of 7.5 the text is "7.5/10". The spans split it where "/10" begins, so
		// "7.5" is drawn at 1.5 times size and "/10" at half size.
		String averageRating = avgRating + "/10";

		SpannableString ss1 = new SpannableString(averageRating);
		ss1.setSpan(new RelativeSizeSpan(1.5f), 0,
				averageRating.indexOf("/10"), 0); // set size
		ss1.setSpan(new RelativeSizeSpan(0.5f),
				averageRating.indexOf("/10"), averageRating.length(), 0); // set
																			// size

		holder.rating.setText(ss1);

		holder.rating.setTextColor(movie.getRatingColour(context,
				movie.getAverageRating()));

		holder.rating.setAlpha(movie.getAlpha());

		String imageUrl = null;
		if (movie.getPostedUrl() != null) {
			// "_tmb" is replaced by "_det" in the stored URL, so ".../x_tmb.jpg" becomes
			// ".../x_det.jpg". A cached bitmap is set directly; otherwise AQuery fetches the URL
			// with io. A null URL skips loading and leaves the poster view as it is.
			imageUrl = movie.getPostedUrl().replace("_tmb", "_det");

			Bitmap image = aq.getCachedImage(imageUrl);
			if (image != null)
				aq.id(holder.poster).image(image);
			else
				aq.id(holder.poster).image(imageUrl, io);
		}

		return row;
	}

	/**
	 * Only the flag that matches type is read or changed. The flip edits the Movie object held in
	 * movies, so the next bind of that row draws the toggled icon.
	 */
	private void setActionButton(ImageButton actionButton,
			RelativeLayout buttonsRl, Movie currentMovie, boolean clicked) {

		// A bookmarked movie shows a filled bookmark and an unbookmarked one shows an empty
		// bookmark. A click removes the bookmark by getImdbId or adds it with the whole Movie, and
		// then draws the icon for the new state.
		if (type.equalsIgnoreCase(SavedFragement.BOOKMARKED_MOVIE)) {
			if (currentMovie.isBookmarked()) {
				IconicFontDrawable bookmarkIcon = new IconicFontDrawable(
						context);

				if (clicked) {
					currentMovie.setBookmarked(false);
					movieDbManager.removeBookmark(currentMovie.getImdbId());
					bookmarkIcon
							.setIcon(FontAwesomeIcon.BOOKMARK_EMPTY);
				} else
					bookmarkIcon.setIcon(FontAwesomeIcon.BOOKMARK);

				bookmarkIcon.setIconColor(context.getResources().getColor(
						R.color.red_views_color));
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setBackgroundDrawable(bookmarkIcon);

			} else {

				IconicFontDrawable bookmarkIcon = new IconicFontDrawable(
						context);

				if (clicked) {
					currentMovie.setBookmarked(true);
					movieDbManager.addBookmark(currentMovie);
					bookmarkIcon.setIcon(FontAwesomeIcon.BOOKMARK);
				} else
					bookmarkIcon
							.setIcon(FontAwesomeIcon.BOOKMARK_EMPTY);

				bookmarkIcon.setIconColor(context.getResources().getColor(
						R.color.red_views_color));
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setBackgroundDrawable(bookmarkIcon);
			}
		} else if (type.equalsIgnoreCase(SavedFragement.HIDDEN_MOVIE)) {
			// A hidden movie shows a closed eye and a visible one shows an open eye; clicking
			// mirrors the bookmark paths, removing by getImdbId or adding the whole Movie.
			if (currentMovie.isHidden()) {
				IconicFontDrawable seenItIcon = new IconicFontDrawable(
						context);

				if (clicked) {
					currentMovie.setHidden(false);
					movieDbManager.removeHidden(currentMovie.getImdbId());
					seenItIcon.setIcon(FontAwesomeIcon.EYE_OPEN);
				} else
					seenItIcon.setIcon(FontAwesomeIcon.EYE_CLOSE);

				seenItIcon.setIconColor(context.getResources().getColor(
						R.color.red_views_color));
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setBackgroundDrawable(seenItIcon);

			} else {
				IconicFontDrawable seenItIcon = new IconicFontDrawable(
						context);
				seenItIcon.setIcon(FontAwesomeIcon.EYE_CLOSE);

				if (clicked) {
					currentMovie.setHidden(true);
					movieDbManager.addHidden(currentMovie);
					seenItIcon.setIcon(FontAwesomeIcon.EYE_CLOSE);
				} else
					seenItIcon.setIcon(FontAwesomeIcon.EYE_OPEN);

				seenItIcon.setIconColor(context.getResources().getColor(
						R.color.red_views_color));
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setBackgroundDrawable(seenItIcon);
			}
		}
	}

	/**
	 * Holds a row's child views so that findViewById runs only when a row is first inflated.
	 */
	static class RestHolder {
		TextView textName;
		TextView title, rating, tvYear, tvCert, tvLength, ratingVotes;
		ImageView poster;
		RelativeLayout buttonsRl;
		ImageButton actionButton;
	}

	@Override
	public void insert(Movie object, int index) {
		super.insert(object, index);
	}

	/**
	 * A null list reports zero rows instead of throwing.
	 */
	@Override
	public int getCount() {
		return movies != null ? movies.size() : 0;
	}

	public ArrayList<Movie> getMovies() {
		return movies;
	}
}
