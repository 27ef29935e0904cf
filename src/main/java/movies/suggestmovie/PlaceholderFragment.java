/*
 * Shows one movie from the hosting PagerActivity's list as a page. newInstance stores a section
 * number in the arguments, and onCreateView reads it back, picks that movie from
 * act.getMovieList() and fills a layout that is inflated once and reused through a ViewHolder.
 * onCreate has to run before onCreateView because it sets act, genreMap and aq, which are used
 * there. When the page becomes visible, setUserVisibleHint sends the shown movie's title and ids
 * back to the activity; this does nothing until onCreateView has set movie.
 */
package movies.suggestmovie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import movies.suggestmovie.ytplayer.YoutubePlayer;

public class PlaceholderFragment extends Fragment
{

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Stays -1 until onCreateView reads the section number from the arguments.
     */
    private int sectionNum = -1;
    static final int MIN_DISTANCE = 100;
    private PagerActivity act;

    private ViewHolder holder;
    AQuery aq;
    /**
     * Built lazily by createImageSettings on the first onCreateView call, then reused for every
     * poster load.
     */
    private ImageOptions io;
    /**
     * Kept across onCreateView calls so the layout is inflated only once; later calls detach and
     * return the same view.
     */
    private View rootView;
    private Movie movie;
    private Map<String, String> genreMap;
    private String trailerUrl;
    private String titleString;
    private boolean previewMode;
    private boolean loadedVideo;
    private String rottenId;
    private String imdbId;

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static PlaceholderFragment newInstance(int sectionNumber)
    {
        // The section number goes into the arguments bundle rather than a field, because the
        // framework keeps arguments when it recreates the fragment.
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Left empty and public because the framework recreates fragments through a no-argument
     * constructor.
     */
    public PlaceholderFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        act = (PagerActivity) getActivity();
        // The two arrays are parallel: entry i of genre_array maps to entry i of
        // genre_array_translated. The loop runs over the translated array's length, so genre_array
        // needs at least that many entries or indexing throws.
        String[] genreArrayTranslated = getResources().getStringArray(R.array.genre_array_translated);
        String[] genreArray = getResources().getStringArray(R.array.genre_array);
        genreMap = new HashMap<String, String>();
        for (int i = 0; i < genreArrayTranslated.length; i++) genreMap.put(genreArray[i].trim(), genreArrayTranslated[i].trim());

        previewMode = act.isPreviewMode();
        aq = new AQuery(act);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The first call inflates and looks up every child view; any later call takes the else
        // branch.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.row_movie, container, false);
            holder = new ViewHolder();

            holder.title = (TextView) rootView.findViewById(R.id.title);

            holder.rating = (TextView) rootView.findViewById(R.id.rating);
            holder.ratingVotes = (TextView) rootView.findViewById(R.id.ratingVotes);
            holder.ratingLbl = (TextView) rootView.findViewById(R.id.ratinglbl);

            holder.tvYear = (TextView) rootView.findViewById(R.id.tv_year);
            holder.tvCert = (TextView) rootView.findViewById(R.id.tv_certificate);
            holder.tvLength = (TextView) rootView.findViewById(R.id.tv_length);
            holder.tvGenre = (TextView) rootView.findViewById(R.id.tv_genre);
            holder.tvRottenRating = (TextView) rootView.findViewById(R.id.tv_rotten_rating);
            holder.tvRottenRatingLbl = (TextView) rootView.findViewById(R.id.tv_rotten_ratinglbl);
            holder.tvPlot = (TextView) rootView.findViewById(R.id.tv_plot);
            holder.poster = (ImageView) rootView.findViewById(R.id.poster);

            holder.metacriticLbl = (TextView)rootView.findViewById(R.id.tv_metacritic_ratinglbl);
            holder.metacritic = (TextView)rootView.findViewById(R.id.tv_metacritic_rating);

            holder.tvImdb = (TextView)rootView.findViewById(R.id.imdb);
            holder.tvImdbLbl = (TextView)rootView.findViewById(R.id.imdbLbl);

            holder.trailerIcon = (ImageView) rootView.findViewById(R.id.youtubeButton);
            holder.trailerLbl = (TextView) rootView.findViewById(R.id.youtubeLbl);

            Utils.setFontRobotRegular(act, holder.title, holder.rating, holder.tvRottenRating);
            Utils.setFontRobotLight(act, holder.ratingLbl, holder.tvRottenRatingLbl, holder.tvPlot, holder.tvGenre, holder.tvLength,
                    holder.tvCert, holder.tvYear, holder.ratingVotes, holder.tvImdbLbl, holder.metacriticLbl );

            rootView.setTag(holder);
        } else
        {

            // A reused view can still be attached to the previous container, and a view cannot
            // have two parents, so it is detached first. If the old parent is null, the cast call
            // throws a NullPointerException, which the catch absorbs.
            ViewParent oldparent = rootView.getParent();
            if (oldparent != container)
            {
                try
                {
                    ((ViewGroup) oldparent).removeView(rootView);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            holder = (ViewHolder) rootView.getTag();
        }
        if (io == null)
        {
            createImageSettings();
        }
        Bundle bundle = getArguments();

        sectionNum = bundle.getInt(ARG_SECTION_NUMBER);

        ArrayList<Movie> moviesList = act.getMovieList();

        // A missing or empty list, or a section number past its end, is reported as an event. The
        // activity is then finished, and a blank View is returned so the framework still receives
        // a non-null view.
        if (moviesList == null || moviesList.size() < 1 || (sectionNum >= moviesList.size()))
        {
            BugSenseHandler.sendEvent("error at placeholderfrag: sectionNum:" + sectionNum + " moviesList.size():" + (moviesList == null ? "null" : String.valueOf(moviesList.size())));
            act.finish();
            return new View(act);
        }

        // creation of a fragment on the position sectionNum
        movie = moviesList.get(sectionNum);

        titleString = movie.getTitle();
        trailerUrl = movie.getTrailerUrl();
        rottenId = movie.getRottenId();
        imdbId = movie.getImdbId();

        // The year is added only when it is positive, e.g. title "Heat" with year 1995 gives "Heat
        // (1995)", and year 0 gives just "Heat".
        String strYear = movie.getYear()>0 ? (" ("+movie.getYear()+")") : "";
        holder.title.setText(titleString + strYear);

        // Returning false leaves the long click unconsumed after the title is copied. The toast
        // and event run only when the copy reports success.
        holder.title.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                boolean ok = Utils.copyToClipboard(act, titleString);
                if (ok)
                {
                    try {

                        Toast.makeText(act, R.string.copied, Toast.LENGTH_SHORT).show();
                        Utils.sendEvent(act, PlaceholderFragment.this.getClass().getSimpleName(), "Movie screen", "Copied Title");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        // The certificate is hidden when it is null or equals "null", "not_rated" or "approved",
        // ignoring case; otherwise it is shown as is.
        if (movie.getCertificate() != null && !movie.getCertificate().equalsIgnoreCase("null") 

                && (movie.getCertificate()==null || !movie.getCertificate().equalsIgnoreCase("not_rated"))

                && !movie.getCertificate().equalsIgnoreCase("approved"))
            holder.tvCert.setText(movie.getCertificate());
        else
            holder.tvCert.setVisibility(View.GONE);

        // The length is shown only when it is non-null and non-empty, with the _mins string
        // appended.
        if (movie.getLength() != null && (movie.getLength()==null || !movie.getLength().isEmpty()))
            holder.tvLength.setText(movie.getLength() + getString(R.string._mins));
        else
            holder.tvLength.setVisibility(View.GONE);

        // A vote count of -1 removes the view entirely. A null from coolNumberFormat only makes it
        // INVISIBLE, so it still takes up layout space.
        if (movie.getNumOfVotes() == -1)
        {
            holder.ratingVotes.setVisibility(View.GONE);
        } else
        {
            String coolNum = Utils.coolNumberFormat(movie.getNumOfVotes(), 0);
            if (coolNum != null)
                holder.ratingVotes.setText("(" + coolNum + getString(R.string._votes_) + ")");
            else
                holder.ratingVotes.setVisibility(View.INVISIBLE);
        }

        // When genres are null, the text view keeps whatever text the layout gave it.
        if (movie.getGenres() != null)
            holder.tvGenre.setText(getTranslatedGenre(movie.getGenres()));

        // Ratings below 1 hide both label and value with INVISIBLE rather than GONE, so the
        // surrounding layout does not shift.
        if (movie.getRottenRating() < 1)
        {
            holder.tvRottenRatingLbl.setVisibility(View.INVISIBLE);
            holder.tvRottenRating.setVisibility(View.INVISIBLE);
        } else
        {

            // If the rating prints as 87.0, the text goes "87.0%" then "87%"; replace removes
            // every ".0" in the string.
            holder.tvRottenRating.setText((movie.getRottenRating() + "%").replace(".0", ""));

            holder.tvRottenRating.setTextColor(movie.getRatingColour(act, movie.getRottenRating()));
            holder.tvRottenRating.setAlpha(movie.getAlpha());
        }

        if (movie.getMetaCritic() < 1)
        {
            holder.metacriticLbl.setVisibility(View.INVISIBLE);
            holder.metacritic.setVisibility(View.INVISIBLE);
        } else
        {

            holder.metacritic.setText(((movie.getMetaCritic() + "%").replace(".0", "")));
            holder.metacritic.setTextColor(movie.getRatingColour(act, movie.getMetaCritic()));
            holder.metacritic.setAlpha(movie.getAlpha());
        }

        // A null description, or the literal text "null" with surrounding spaces ignored, shows
        // "n/a".
        if (movie.getDescription() !=null && !movie.getDescription().trim().equalsIgnoreCase("null") )
            holder.tvPlot.setText(movie.getDescription());
        else
            holder.tvPlot.setText("n/a");

        // For a rating printing as 7.5 the text is "7.5/10", and the span from the first "/10" to
        // the end draws that suffix at half size.
        String s = movie.getImdbRating()+"/10";
        SpannableString ss2=  new SpannableString(s);
        ss2.setSpan(new RelativeSizeSpan(0.5f), s.indexOf("/10"), s.length(), 0);

        holder.tvImdb.setText(ss2);
        holder.tvImdb.setTextColor(movie.getRatingColour(act, movie.getImdbRating()));
        holder.tvImdb.setAlpha(movie.getAlpha());

        // The number before "/10" is drawn at 1.5 times size and the "/10" suffix at half size;
        // colour and alpha follow the average rating.
        String myRating = movie.getAverageRating()+"/10";
        SpannableString ss1=  new SpannableString(myRating);
        ss1.setSpan(new RelativeSizeSpan(1.5f), 0, myRating.indexOf("/10"), 0); // set size
        ss1.setSpan(new RelativeSizeSpan(0.5f), myRating.indexOf("/10"), myRating.length(), 0);

        holder.rating.setText(ss1);

        holder.rating.setTextColor(movie.getRatingColour(act, movie.getAverageRating()));
        holder.rating.setAlpha(movie.getAlpha());

        if (movie.getPostedUrl() != null)
        {
            // Every "_tmb" in the poster URL is swapped for "_det" before AQuery loads it with the
            // shared image options.
            String imageUrl = movie.getPostedUrl().replace("_tmb", "_det");
            aq.id(holder.poster).image(imageUrl, io );
        }

        // A click on either the trailer icon or the poster opens YoutubePlayer with the trailer
        // string as the "videoId" extra. The else branch clears both listeners because rootView is
        // reused, so a listener from an earlier fill would otherwise remain.
        try
        {
            if (trailerUrl != null && trailerUrl.length() >0)
            {
                holder.trailerIcon.setVisibility(View.VISIBLE);
                holder.trailerLbl.setVisibility(View.VISIBLE);

                View.OnClickListener clickList = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent i = new Intent(act, YoutubePlayer.class);
                        i.putExtra("videoId", trailerUrl);
                        startActivity(i);
                    }
                };

                holder.trailerIcon.setOnClickListener(clickList);
                holder.poster.setOnClickListener(clickList);
            }
            else
            {
                holder.trailerIcon.setVisibility(View.GONE);
                holder.trailerLbl.setVisibility(View.GONE);
                holder.trailerIcon.setOnClickListener(null);
                holder.poster.setOnClickListener(null);

            }
        } catch (Exception e)
        {
            e.printStackTrace();

        }

        return rootView;

    }

    /**
     * Stored as rootView's tag, which lets the reuse path in onCreateView get the same references
     * back without looking the views up again.
     */
    class ViewHolder
    {
        TextView title;
        TextView rating;
        TextView ratingVotes;
        TextView ratingLbl;

        TextView tvYear;
        TextView tvCert;
        TextView tvLength;
        TextView tvGenre;
        TextView tvRottenRating;
        TextView tvRottenRatingLbl;
        TextView tvPlot;
        ImageView poster;
        TextView tvImdb;
        TextView tvImdbLbl;

        TextView metacritic;
        TextView metacriticLbl;

        ImageView trailerIcon;
        TextView trailerLbl;
    }

    /**
     * Splits on single spaces, translates each part through genreMap, and joins the results with
     * ", ". An unknown part becomes empty. For example, if "Action" maps to "A", "Drama" maps to
     * "D" and "Foo" is unknown, the joined text "A, , D" becomes "A, D" after the ", ,"
     * replacement.
     */
    private String getTranslatedGenre(String genre)
    {
        String arr[] = genre.split(" ");
        String genreString = "";

        for (int i = 0; i < arr.length; i++)
        {
            genreString += (genreMap.get(arr[i].trim()) !=null ?genreMap.get(arr[i].trim()):"");
            if (i + 1 < arr.length) genreString += ", ";
        }

        return genreString.replaceAll(", ,", ",");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Also stores the options in io, which is why onCreateView calls it only while io is null.
     * Posters are cached on file but not in memory, and posternotfound is the fallback drawable.
     */
    ImageOptions createImageSettings()
    {
        io = new ImageOptions();
        io.memCache = false;
        io.fileCache = true;
        io.preset = MainApplication.posterImage;
        io.fallback = R.drawable.posternotfound;
        return io;
    }

    /**
     * The movie null check matters because the hint can arrive before onCreateView has picked a
     * movie. Each time a page becomes visible, the activity's seen-it and star flags are reset to
     * false along with the new title and ids.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    { 
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && movie!=null ) 
        {
            act.setShareIntent(titleString, movie.getTitleForUrl(), movie.getId());
            act.setImdbId(imdbId);
            act.setRottenId(rottenId);
            act.setMovieTitle(titleString);
            act.setCurrentMovie(movie);
            act.setSeenit(false);
            act.setStar(false);

        }
    } 



}
