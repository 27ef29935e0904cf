/*
 * Shows a swipeable pager of movies backed by the shared list from MainApplication.getList(), with
 * one PlaceholderFragment per position. In normal mode it keeps the filter values received through
 * the intent extras and, as the user nears the end, requests further pages from the suggest
 * endpoint through AQuery. jsonCb parses each reply, shuffles the new movies, appends them to the
 * shared list and notifies the adapter. The bookmark and seen-it buttons act on currentMovie,
 * store changes through MovieDataManager and redraw their icons on the UI thread. The flags
 * silent, isLoading and fromOnCreate pass state between fetchNextPage, jsonCb and onPageSelected
 * to decide whether to show progress or toasts and whether to move to the next page.
 */
package movies.suggestmovie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.atermenji.android.iconicdroid.IconicFontDrawable;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import movies.suggestmovie.saved.MovieDataManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the bookmark and seen-it rows and its own page-change
 * listener for mViewPager, so the selected page drives currentPosition and the loading of further
 * pages.
 */
public class PagerActivity extends ActionBarActivity implements View.OnClickListener,ViewPager.OnPageChangeListener {

    /**
     * The {@link ViewPager} that will host the section contents.
     */

    ViewPager mViewPager;
    /**
     * Whether the server reported more results. It is first taken from the extras, then
     * overwritten by each successful reply's hasNextPage, and cleared when a reply comes back
     * empty.
     */
    private boolean hasNextPage;
    /**
     * Title used by the search menu links and the share text. It is set during menu creation, by
     * the page-zero branch of jsonCb, or through setMovieTitle.
     */
    String title;
    SectionsPagerAdapter mSectionsPagerAdapter;
    private ShareActionProvider mShareActionProvider;
    /**
     * When true, a fetch shows no progress bar and showNext skips its no-more-suggestions toast.
     * onPageSelected sets it to false only on the very last page.
     */
    private boolean silent;
    /**
     * Index into movieList of the page on screen. It is read from the extras unless the activity
     * was opened from a URL, in which case it stays 0, and it is returned to the caller by
     * closeActivity.
     */
    private int currentPosition;
    private Handler handler;
    private boolean fromUrl;
    private AQuery aq;
    private String minYear;
    private String maxYear;
    private String genre;
    /**
     * Page counter sent as a query parameter. It is raised before each request and lowered again
     * when the request fails, so the next attempt asks for the same page.
     */
    private int offset;
    private String minVotes;
    private String score;
    private String language;
    private String type;
    private boolean isLastPage;
    /**
     * True from the moment fetchNextPage sends a request until jsonCb finishes. onPageSelected
     * reads it to avoid starting a second request while one is pending.
     */
    private boolean isLoading;
    private boolean isRealLastPage;
    private AdView mAdView;
    String rottenId;
    private boolean bookmarked;
    private RelativeLayout bookmarkButtonLl;
    private MovieDataManager movieDbManager;
    private Movie currentMovie;
    private SharedPreferences prefs;
    String imdbId;
    private RelativeLayout seenItButtonLl;
    private ImageButton bookmarkButton;
    private ImageButton seenItButton;
    private String sort;
    Context context;
    private String seenIds;
    /**
     * True when the activity was opened from a URL, My Movies, search or lists. In this mode no
     * query extras are read and fetchNextPage does nothing.
     */
    private boolean previewMode;
    /**
     * Copy of fetchNextPage's argument, kept because jsonCb receives no such value but must not
     * move the pager after the fetch started from onCreate.
     */
    private boolean fromOnCreate;
    private ProgressBar progress;
    private boolean hidden;
    private LinearLayout seenbokmarkButtonsLl;
    private String launchUrl;
    /**
     * The same list object that MainApplication.getList() returns. jsonCb appends through that
     * getter and the adapter counts this list, so the pager grows with each appended page.
     */
    private ArrayList<Movie> movieList;

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        BugSenseHandler.initAndStartSession(PagerActivity.this, "YOUR_BUGSENSE_API_KEY");
        setContentView(R.layout.activity_pager);
        context = this;
        if(getActionBar() != null){

            // If this call fails, only the up arrow is lost; the exception is printed and setup
            // continues.
            try {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        prefs = Utils.getSharedPreference(context);
        movieDbManager = new MovieDataManager(context);
        handler = new Handler();
        Bundle extras = getIntent().getExtras();
        // Requires the key to be present and set to true; an absent key leaves the activity in
        // non-URL mode.
        this.fromUrl = (extras.containsKey("fromUrl") && extras.getBoolean("fromUrl", false));

        // Any one of these four origins puts the activity in preview mode, which disables fetching
        // further pages.
        this.previewMode = (this.fromUrl)
                || extras.getBoolean("fromMyMovies", false)
                || extras.getBoolean("fromSearch", false)
                || extras.getBoolean("fromLists", false);

        // These values are kept unchanged and re-sent as request parameters by fetchNextPage,
        // together with the changing offset.
        if(!previewMode){
            this.hasNextPage = extras.getBoolean("hasNextPage");
            this.minYear = extras.getString("minyear");
            this.maxYear = extras.getString("maxyear");
            this.genre = extras.getString("genre");
            this.score = extras.getString("minscore");
            this.language = extras.getString("language");
            this.sort = extras.getString("sort");
            this.minVotes = extras.getString("minVotes");
            this.type = extras.getString("type");
            this.offset = extras.getInt("offset");
            this.seenIds = extras.getString("seenIds");
        } else {
            // Capitalises the first character of the type, for example "bookmarked" becomes
            // "Bookmarked". This step assumes the string has at least one character.
            if (extras.containsKey("myMoviesType")){
                String title = extras.getString("myMoviesType");
                setTitle(title.subSequence(0, 1).toString().toUpperCase(Locale.getDefault())
                        + title.substring(1, title.length()));
            } else if(extras.containsKey("title")) {
                setTitle(extras.getString("title"));
            }
        }
        seenbokmarkButtonsLl = (LinearLayout) findViewById(R.id.seenbokmarkButtonsLl);
        // URL launches carry no position, so currentPosition keeps its default of 0.
        if (!fromUrl) {
            currentPosition = extras.getInt("currentPosition");
        }

        movieList = MainApplication.getList();
        mViewPager= (ViewPager) findViewById(R.id.pager);
        // Keeps one page alive on each side of the current one.
        mViewPager.setOffscreenPageLimit(1);
        bookmarkButton = (ImageButton) findViewById(R.id.bookmark);
        seenItButton = (ImageButton) findViewById(R.id.seen_it);
        bookmarkButtonLl = (RelativeLayout)findViewById(R.id.bookmarkLL);
        seenItButtonLl = (RelativeLayout) findViewById(R.id.seen_itLL);
        bookmarkButtonLl.setOnClickListener(this);
        seenItButtonLl.setOnClickListener(this);

        progress = (ProgressBar) findViewById(R.id.progress);
        aq = new AQuery(context);
        Utils.trackActivity(this);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The listener is attached after the initial jump, so onPageSelected does not run for the
        // starting page; the need for a first fetch is checked explicitly below instead.
        mViewPager.setCurrentItem(currentPosition);
        mViewPager.setOnPageChangeListener(this);
        // Only when the position is inside the list does currentMovie get set; otherwise the
        // mismatch is reported to BugSense and the buttons stay inactive.
        if(currentPosition < movieList.size()){
            currentMovie =  movieList.get(currentPosition);
        } else {
            BugSenseHandler.sendEvent("currentPosition is bigger than list size: " + movieList.size());
        }

        //Fetch next page
        if(hasNextPage && currentPosition + 7 >= movieList.size()){
            // Runs when the start position is within 7 of the list end, for example position 15 in
            // a list of 20. silent is false only when starting on the last page, so only then do
            // the progress bar and toasts appear. Passing true stops jsonCb from moving the pager
            // after this fetch.
            silent = currentPosition < movieList.size() - 1;
            fetchNextPage(true);
        }

        // Draws the initial bookmark and seen-it icons from a background thread; setStar and
        // setSeenit post the view changes back through runOnUiThread.
        new buttonsTask().execute();
        showAd();
    }

    private void showAd() {
        // Ads are set up only for non-pro users; for pro users mAdView stays null.
        if(!Utils.isPro(this)){
            mAdView = (AdView) findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder()
                    .addKeyword("movies")
                    .build();
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdView is assigned only in showAd, so this call can throw; the catch lets onResume
        // carry on.
        try {
            mAdView.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same guard as in onResume, for the case where no ad view was assigned.
        try {
            mAdView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Same guard for releasing the ad view when the activity is destroyed.
            mAdView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                // When opened from a URL, up starts FirstDrawerActivity and finishes this
                // activity; otherwise it behaves like back.
                if (fromUrl){
                    finishToMainActivity();
                } else {
                    closeActivity();
                }
                break;
            case R.id.action_imd:
                // Uses the imdbId field, which is kept in step with the shown movie by the menu
                // setup, jsonCb and setImdbId.
                launchUrl = "http://www.imdb.com/title/" + imdbId;
                Utils.launchUrl(this, launchUrl);
                Utils.sendEvent(this, this.getClass().getSimpleName(), "Menu", "IMDB Launch");
                break;
            case R.id.action_rotten:
                // The Rotten Tomatoes id is treated as missing when it is null, empty or the
                // literal text "null", and then a title search is used. Uri.encode with " " as an
                // allowed character leaves spaces in place so that replace can turn them into '+',
                // for example "Star Wars" becomes "Star+Wars".
                if(rottenId == null || rottenId.isEmpty() || rottenId.equals("null")){
                    launchUrl = "http://www.rottentomatoes.com/search/?search=" + Uri.encode(title, " ").replace(' ', '+');
                } else {
                    launchUrl = "http://www.rottentomatoes.com/m/" + rottenId;
                }
                Utils.launchUrl(this, launchUrl);
                Utils.sendEvent(this, this.getClass().getSimpleName(), "Menu", "Rotten Launch");
                break;
            case R.id.action_google:
                launchUrl = "https://www.google.com/search?q=" + Uri.encode(title, " ").replace(' ', '+');
                Utils.launchUrl(this, launchUrl);
                Utils.sendEvent(this, this.getClass().getSimpleName(), "Menu", "Google Search");
                break;
            case R.id.action_youtube:
                // Appends the year of currentMovie to the title query, for example "Alien+1979".
                // This branch reads currentMovie without a null check.
                launchUrl = "https://www.youtube.com/results?search_query=" + Uri.encode(title, " ").replace(' ', '+') + "+" +
                        currentMovie.getYear();
                Utils.launchUrl(this, launchUrl);
                Utils.sendEvent(this, this.getClass().getSimpleName(), "Menu", "Youtube Search");
                break;
            case R.id.action_netflix:
                launchUrl = "http://www.netflix.com/search/" + Uri.encode(title, " ").replace(' ', '+');
                Utils.launchUrl(this, launchUrl);
                Utils.sendEvent(this, this.getClass().getSimpleName(), "Menu", "Netflix Search");
                break;

        }

        // The superclass is called for every item, handled or not, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void closeActivity() {
        // Normal mode and list previews return currentPosition to the caller with RESULT_OK; the
        // other preview origins just finish.
        if(!previewMode || getIntent().getBooleanExtra("fromLists", false)){
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putInt("currentPosition", currentPosition);
            intent.putExtras(bundle);

            setResult(RESULT_OK, intent);
            finish();
        } else {
            if (fromUrl){
                finishToMainActivity();
            } else {
                finish();
            }
        }
        // Applies the slide-down transition on every close path.
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
    }

    private void finishToMainActivity() {
        final Intent i = new Intent(this.context, FirstDrawerActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.bookmarkLL:

                setStar(true);
                // Each tip is shown once; the flag is stored with a synchronous commit, so the
                // next tap finds it already cleared.
                if (prefs.getBoolean("showBookmarkTip", true)){
                    Utils.makeToast(context, getString(R.string.bookmarking_this_movie));
                    prefs.edit().putBoolean("showBookmarkTip", false).commit();
                }
                break;
            case R.id.seen_itLL:
                setSeenit(true);
                if (prefs.getBoolean("hideTip", true)){
                    Utils.makeToast(context, getString(R.string.hiding_this_movie));
                    prefs.edit().putBoolean("hideTip", false).commit();
                }
                break;
            case R.id.suggestButton:
                // Moves to the next page if one exists; the resulting onPageSelected call is what
                // may start loading more pages.
                if (mViewPager.getCurrentItem() + 1 < mViewPager.getAdapter().getCount()) {
                    mViewPager.setCurrentItem(this.mViewPager.getCurrentItem() + 1, true);
                } else{
                    Toast.makeText(context, R.string.no_more_suggestions_found, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * With no further pages, the toast is shown only when the fetch is not silent.
     */
    private void showNext() {
        if (this.hasNextPage) {
            fetchNextPage(false);
        } else {
            if(!silent){
                Toast.makeText(context, R.string.no_more_suggestions_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing in preview mode. Without a connection it only shows a toast, and offset and
     * isLoading are left unchanged.
     */
    private void fetchNextPage(final boolean fromOnCreate){
        if (!previewMode){
            if(!Utils.isInternetAvailable(context)) {
                Toast.makeText(context, R.string.internet_not_available, Toast.LENGTH_SHORT).show();
            } else {
                // The offset is raised before sending, so an offset of 2 requests page 3, and a
                // failed reply in jsonCb sets it back to 2.
                offset++;
                isLoading = true;

                final Map<String, Object> params = new HashMap<String, Object>();
                // Stays null when silent, so AQuery shows no progress bar for a background fetch.
                ProgressBar tempProgress = null;
                params.put("minyear", minYear);
                params.put("maxyear", maxYear);
                params.put("genre", genre);
                params.put("minscore", score);
                params.put("language", language);
                params.put("sort", sort);
                params.put("minVotes", minVotes);
                params.put("type", type);
                params.put("offset", offset);
                params.put("seenIds", seenIds);
                if(!silent){
                    tempProgress = progress;
                }
                AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
                // Timeout of 60000 ms, which is 60 seconds, and a cache lifetime of
                // 4*24*60*60*1000 ms, which is 345,600,000 ms or four days. weakHandler calls
                // jsonCb by name on this activity, so renaming that method breaks the callback.
                cb.progress(tempProgress).url(C.BASE_URL+ "/suggest").params(params)
                        .type(JSONObject.class).timeout(60000).expire(4 * 24 * 60 * 60 * 1000).weakHandler(this, "jsonCb");
                System.out.println("getting next page");

                this.fromOnCreate = fromOnCreate;
                aq.ajax(cb);
            }
        }
    }

    /**
     * Has three outcomes: an HTTP or network error rolls back offset; a non-empty JSON object is
     * parsed into movies; anything else marks the end of the results. All three end by hiding the
     * progress bar and clearing isLoading.
     */
    public void jsonCb(String url, JSONObject jo, AjaxStatus status) {
        final MovieDataManager movieDbManager = new MovieDataManager(context);
        final List<String> hidden = movieDbManager.getHiddenMovieList();
        // error handling

        if (status.getCode() == AjaxStatus.NETWORK_ERROR || status.getCode() >= 300) {
            // Rolls back the offset raised in fetchNextPage and shows the status message, or a
            // generic retry message when there is none.
            offset--;
            if (status.getMessage() != null) {
                Toast.makeText(context, status.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getString(R.string.errorTryAgain), Toast.LENGTH_SHORT).show();
            }

        } else if (jo != null && jo.length()>0) {

            try{
                // This local list shadows the field; new movies are gathered here first and
                // appended to the shared list only if any parse.
                final ArrayList<Movie> movieList = new ArrayList<Movie>();
                final List<String> bookmarked = movieDbManager.getBookmarkedMovieList();
                // getInt and getBoolean throw when a key is missing; the outer catch then prints
                // the error and the method still reaches its cleanup lines.
                final int size = jo.getInt("size");
                this.hasNextPage = jo.getBoolean("hasNextPage");

                if (size > 0) {
                    JSONArray jaMovies = jo.optJSONArray("movies");
                    Utils.sendEvent(context, "app_stats", "Hidden Movies", hidden.size()+"");
                    Utils.sendEvent(context, "app_stats", "Mookmarked Movies", bookmarked.size()+"");
                    for (int i = 0; i < jaMovies.length(); i++) {
                        JSONObject mo = jaMovies.getJSONObject(i);
                        final String imdbId = mo.optString("imdbId");
                        try{
                            // Each entry has its own try, so a failing entry is skipped and the
                            // rest are kept. Missing fields take the opt defaults: an empty
                            // string, -1 for votes, rating and metaCritic, and 1 for type.
                            Movie m = new Movie();
                            m.setTitle(mo.optString("title"));
                            m.setDescription(mo.optString("description"));
                            m.setCertificate(mo.optString("certificate"));
                            m.setDirector(mo.optString("director"));
                            m.setPostedUrl(mo.optString("postedUrl"));
                            m.setTrailerUrl(mo.optString("trailerUrl"));
                            m.setImdbId(mo.optString("imdbId"));
                            m.setType(mo.optInt("type", 1));
                            m.setRottenId(mo.optString("rottenId"));
                            m.setNumOfVotes(mo.optInt("numOfVotes", -1));
                            m.setGenres(mo.optString("genres"));
                            m.setAverageRating(mo.optDouble("averageRating", -1));
                            m.setMetaCritic(mo.optInt("metaCritic", -1));
                            m.setReleased(mo.optString("released"));
                            m.setDateAdded(mo.optLong("dateAdded"));
                            m.setDateUpdated(mo.optLong("dateUpdated"));
                            m.setId(mo.optString("id"));
                            m.setYear(mo.optInt("year"));
                            m.setImdbRating(mo.optDouble("imdbRating"));
                            m.setRottenRating(mo.optInt("rottenMeter"));
                            m.setLength(mo.optString("length"));
                            // Marks the movie as bookmarked when its imdbId appears in the locally
                            // stored bookmark list.
                            m.setBookmarked(bookmarked.contains(imdbId));

                            movieList.add(m);
                        }catch (final Exception e){
                        }
                    }
                    // nothing usable in this page: fetch the next one, or tell the user
                    if (movieList.size() == 0 && size == 31) {
                        // A reply with size 31 but no usable movie immediately requests the next
                        // page, this time with progress visible. A smaller size with no movies
                        // ends the search with a toast that, when any movies are hidden, also says
                        // how many.
                        silent = false;
                        fetchNextPage(false);
                    } else if (movieList.size() == 0 && size < 31) {
                        if (hidden.size() > 0) {
                            Toast.makeText(context,
                                    getString(R.string.no_more_suggestions_found)
                                            + ". " + getString(R.string._your_are_hiding_) + " "
                                            + hidden.size() + " " + getString(R.string.movies)
                                    , Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, R.string.no_suggestions_found, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The new batch is shuffled and added after the existing entries, so the
                        // indices of pages already seen do not change.
                        Collections.shuffle(movieList);
                        MainApplication.getList().addAll(movieList);
                        this.mSectionsPagerAdapter.notifyDataSetChanged();
                        if(!silent){

                            // When the user is still on the first page, the share intent and the
                            // menu link fields are set from the first new movie.
                            if(mViewPager.getCurrentItem() == 0){
                                Movie movie = movieList.get(0);
                                try {
                                    setShareIntent(movie.getTitle(), movie.getTitleForUrl(), movie.getId());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                this.rottenId = movie.getRottenId();
                                this.title = movie.getTitle();
                                this.imdbId = movie.getImdbId();
                            }

                            // Moves forward one page for fetches started by paging, not for the
                            // one started in onCreate.
                            if(!fromOnCreate){
                                this.mViewPager.setCurrentItem(this.mViewPager.getCurrentItem() + 1, true);

                            }
                        }
                    }
                }

            }catch (final Exception e){
                e.printStackTrace();
            }

        } else {
            // An empty or null body means no more results; the toast appears only if the user is
            // already on the last page.
            hasNextPage = false;
            if(mViewPager.getCurrentItem() == mViewPager.getAdapter().getCount() - 1){
                Toast.makeText(context, getString(R.string.no_more_suggestions_found)
                        + ". " + getString(R.string._your_are_hiding_) + " "
                        + hidden.size() + " " + getString(R.string.movies)
                        , Toast.LENGTH_LONG).show();

                System.err.println("No Suggestions Found");
            }
        }

        // Runs after every branch, so the next request can start even after an error.
        progress.setVisibility(View.GONE);
        isLoading = false;
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }


    @Override
    public void onPageSelected(int position) {

        // In preview mode only the position is tracked; no loading happens.
        currentPosition = position;
        if(!previewMode){

            // in order to know if the list is at its end
            isLastPage = position > mSectionsPagerAdapter.getCount() - 7;
            // With 20 pages, position 14 gives isLastPage true (14 > 13) and isRealLastPage false,
            // so a silent background fetch runs if none is loading and more pages exist. Position
            // 19 is the real last page: fetching there is not silent, and if a request is already
            // pending the progress bar is shown.
            isRealLastPage = (position == mSectionsPagerAdapter.getCount() - 1);
            if(isRealLastPage){
                silent = false;
            } else{
                silent = true;
            }

            // near the end of the list: fetch the next page in the background
            if (isLastPage && !isLoading && !isRealLastPage && hasNextPage) {
                System.out.println("Silently getting new page");
                showNext();

            } else if (isRealLastPage && isLoading){
                // still loading: show the progress
                progress.setVisibility(View.VISIBLE);
            } else if (isRealLastPage && !isLoading && hasNextPage){
                // last item reached and nothing loading: fetch the next page
                showNext();
            }
        }
    }

    /**
     * The share provider is looked up only on API 14 and above; below that it stays null and
     * setShareIntent does nothing.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pager, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            MenuItem item = menu.findItem(R.id.action_share_movie);
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
            // Fills the menu link fields for the starting movie, because onPageSelected does not
            // run for the first page.
            if(currentPosition < movieList.size()){
                Movie movie = movieList.get(currentPosition);
                try {
                    setShareIntent(movie.getTitle(), movie.getTitleForUrl(), movie.getId());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.rottenId = movie.getRottenId();
                this.title = movie.getTitle();
                this.imdbId = movie.getImdbId();
            }
        }

        return true;
    }

    // Call to update the share intent
    public void setShareIntent(String title, String titleForUrl, String id) {

        // Nothing happens until both the provider and a title exist. The message is the title, a
        // blank line, the app name, then a link built from titleForUrl and id.
        if (mShareActionProvider != null && title != null) {
            String message = new StringBuilder(title)
                    .append("\n\n")
                    .append(getString(R.string.app_name))
                    .append(" ")
                    .append("http://films.example/")
                    .append(titleForUrl)
                    .append("/")
                    .append(id)
                    .toString();

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // FLAG_ACTIVITY_NEW_TASK is set on the share intent before it is handed to the
            // provider.
            sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            mShareActionProvider.setShareIntent(sharingIntent);
            Utils.sendEvent(this, this.getClass().getSimpleName(), "Menu", "Share Movie");
        }
    }

    /**
     * Public setters let other code update the fields that the menu actions read.
     */
    public void setImdbId(final String imdbId) {
        this.imdbId = imdbId;
    }
    public void setRottenId(final String rottenId) {
        this.rottenId = rottenId;
    }

    public void setMovieTitle(final String title) {
        this.title = title;
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * getCount reads movieList, so calling notifyDataSetChanged after jsonCb appends makes the
         * new pages reachable. getItem is asked only for positions the FragmentManager does not
         * already hold.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position);
        }
        @Override
        public int getCount() {
            return movieList.size();
        }
    }




    /**
     * Returns the live shared list itself, so callers see later appends.
     */
    public ArrayList<Movie> getMovieList() {
        return movieList;
    }


    /**
     * With clicked set, toggles the bookmark on currentMovie, stores the change and shows the new
     * icon. Without it, only draws the icon for the current state, for example a filled bookmark
     * for a bookmarked movie. It does nothing while currentMovie is null.
     */
    public void setStar(boolean clicked) {
        if(currentMovie != null) {
            // Created on demand if it is not already set when the method is called.
            if(movieDbManager == null){
                movieDbManager = new MovieDataManager(context);
            }
            if(currentMovie.isBookmarked()){
                final IconicFontDrawable bookmarkIcon = new IconicFontDrawable(context);
                if (clicked){
                    currentMovie.setBookmarked(false);
                    movieDbManager.removeBookmark(currentMovie.getImdbId());
                    bookmarkIcon.setIcon(FontAwesomeIcon.BOOKMARK_EMPTY);
                } else {
                    bookmarkIcon.setIcon(FontAwesomeIcon.BOOKMARK);
                }

                bookmarkIcon.setIconColor(Color.WHITE);
                // The view changes are posted to the UI thread because buttonsTask calls this
                // method from a background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bookmarkButton.setVisibility(View.VISIBLE);
                        bookmarkButton.setBackgroundDrawable(bookmarkIcon);
                    }
                });
            }else {
                final IconicFontDrawable bookmarkIcon = new IconicFontDrawable(this);
                if (clicked){
                    currentMovie.setBookmarked(true);
                    movieDbManager.addBookmark(currentMovie);
                    bookmarkIcon.setIcon(FontAwesomeIcon.BOOKMARK);
                } else {
                    bookmarkIcon.setIcon(FontAwesomeIcon.BOOKMARK_EMPTY);
                }

                bookmarkIcon.setIconColor(Color.WHITE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bookmarkButton.setVisibility(View.VISIBLE);
                        bookmarkButton.setBackgroundDrawable(bookmarkIcon);
                    }
                });

            }
        }
    }

    /**
     * Same pattern as setStar for the hidden flag. The drawable is posted to the button first, and
     * its icon is chosen on the same object afterwards: EYE_OPEN or EYE_CLOSE depending on the
     * state and on whether this call toggles it.
     */
    public void setSeenit(boolean clicked){
        if(currentMovie != null) {
            if(movieDbManager == null){
                movieDbManager = new MovieDataManager(context);
            }
            if(currentMovie.isHidden()){
                final IconicFontDrawable seenItIcon = new IconicFontDrawable(context);
                seenItIcon.setIconColor(Color.WHITE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        seenItButton.setVisibility(View.VISIBLE);
                        seenItButton.setBackgroundDrawable(seenItIcon);
                    }
                });

                if (clicked){
                    currentMovie.setHidden(false);
                    movieDbManager.removeHidden(currentMovie.getImdbId());
                    seenItIcon.setIcon(FontAwesomeIcon.EYE_OPEN);
                } else{
                    seenItIcon.setIcon(FontAwesomeIcon.EYE_CLOSE);
                }
            }else {

                final IconicFontDrawable seenItIcon = new IconicFontDrawable(this);
                seenItIcon.setIcon(FontAwesomeIcon.EYE_CLOSE);
                seenItIcon.setIconColor(Color.WHITE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        seenItButton.setVisibility(View.VISIBLE);
                        seenItButton.setBackgroundDrawable(seenItIcon);
                    }
                });

                if (clicked){
                    currentMovie.setHidden(true);
                    movieDbManager.addHidden(currentMovie);
                    seenItIcon.setIcon(FontAwesomeIcon.EYE_CLOSE);
                } else {
                    seenItIcon.setIcon(FontAwesomeIcon.EYE_OPEN);
                }
            }
        }
    }

    /**
     * These two fields are read and written only through their accessors; the buttons use
     * currentMovie's own flags instead.
     */
    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isHide() {
        return hidden;
    }

    public void setHide(boolean hide) {
        this.hidden = hide;
    }


    public void setCurrentMovie(Movie currentMovie) {
        // A null argument keeps the current movie, so this call can never clear it.
        this.currentMovie = currentMovie == null ? this.currentMovie : currentMovie;
    }

    /**
     * Draws both button icons at startup with clicked set to false, so nothing is stored in the
     * database.
     */
    class buttonsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            setStar(false);
            setSeenit(false);
            return null;
        }
    }

}
