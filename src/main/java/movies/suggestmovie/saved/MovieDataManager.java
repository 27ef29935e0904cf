/*
 * Keeps the bookmark and hidden state of movies in the DataManager store. Adding and removing run
 * in AsyncTasks, while the getters run on the caller's thread. Every path locks on the shared dm,
 * opens it if needed and closes it afterwards, so operations do not interleave their open and
 * close. A Movie record stores both flags, and separate BookmarkedMovie and HiddenMovie records
 * each hold one imdbId for listing.
 */
package movies.suggestmovie.saved;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import movies.suggestmovie.Movie;

import net.epsilonlabs.datamanagementefficient.user.DataManager;

public class MovieDataManager {
	
	private Context context;
	private DataManager dm;
	
	public MovieDataManager(Context context){
		this.context=context;
		// The same dm object also serves as the lock for every operation in this class.
		this.dm = DataManager.getInstance(context);
	}
	
	/**
	 * Returns at once and the write happens on a background thread, so a read made right after may
	 * not see it yet.
	 */
	public void addBookmark(Movie movie){
		add task = new add("bookmark");
		task.execute(movie);
	}
	
	public void removeBookmark(String imdbID){
		remove task = new remove("bookmark");
		task.execute(imdbID);
	}
	
	public void addHidden(Movie movie){

		add task = new add("hidden");
		task.execute(movie);
	}
	
	public void removeHidden(String imdbID){
		
		remove task = new remove("hidden");
		task.execute(imdbID);
	}
	
	/**
	 * Returns null when reading fails. The finally block closes the store after the return value
	 * has been computed.
	 */
	public List<HiddenMovie> getHiddenMovies(){
		
		synchronized (dm) {
			try {
				if (!dm.isOpen()) {
					dm.open();
				}
				return dm.getAll(HiddenMovie.class);
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (dm.isOpen()) {
					dm.close();
				}
			}
			return null;
		}
	}
	
	public List<BookmarkedMovie> getBookmarkedMovies(){
		
		synchronized (dm) {
			try {
				if (!dm.isOpen()) {
					dm.open();
				}
				return dm.getAll(BookmarkedMovie.class);
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (dm.isOpen()) {
					dm.close();
				}
			}
			return null;
		}
	}
	
	/**
	 * Maps the stored hidden records to their imdbIds, in the order getAll returns them.
	 */
	public List<String> getHiddenMovieList(){
		List<String> list= new ArrayList<String>();
		List<HiddenMovie> hidden = getHiddenMovies();
		for (int i = 0; i < hidden.size(); i++) 
			list.add(hidden.get(i).getImdbId());
		return list;
	}
	
	public List<String> getBookmarkedMovieList(){
		List<String> list= new ArrayList<String>();
		List<BookmarkedMovie> bookmarks = getBookmarkedMovies();
		for (int i = 0; i < bookmarks.size(); i++) 
			list.add(bookmarks.get(i).getImdbId());
		return list;
	}
	
	/**
	 * Background task that saves the Movie and adds the marker record for type "bookmark" or
	 * "hidden". Any other type saves the Movie only.
	 */
	class add extends AsyncTask<Movie,Void,Void>{

		String type;
		
		public add(String type){
			this.type=type;
		}
		
		@Override
		protected Void doInBackground(Movie... params) {
			Movie movie = params[0];
			synchronized (dm) {
				if (!dm.isOpen()) {
					try {
						dm.open();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					// An existing Movie with the same imdbId gets both flags copied from the given
					// movie, so the caller's object must already carry the new flags. Otherwise
					// the movie is inserted with ident set to 0.
					ArrayList<Movie> movies = dm.find(Movie.class, "imdbId", movie.getImdbId());
					if(movies!=null && movies.size()>0){
						Movie mov = movies.get(0);
						mov.setBookmarked(movie.isBookmarked());
						mov.setHidden(movie.isHidden());
						dm.update(mov);
					}
					else{
						movie.setIdent(0);
						dm.add(movie);
					}
				
					// The marker is added only when none exists for this imdbId, so adding twice
					// leaves a single record.
					if(type.equalsIgnoreCase("bookmark")){
						ArrayList<BookmarkedMovie> bookmarks = dm.find(BookmarkedMovie.class, "imdbId", movie.getImdbId());
						if(bookmarks==null || bookmarks.size()<1){
							dm.add(new BookmarkedMovie(movie.getImdbId()));
						}
					}
					else if(type.equalsIgnoreCase("hidden")){
						ArrayList<HiddenMovie> hiddenMovies = dm.find(HiddenMovie.class, "imdbId", movie.getImdbId());
						if(hiddenMovies==null || hiddenMovies.size()<1){
							dm.add(new HiddenMovie(movie.getImdbId()));
						}
					}
				} catch (Exception e) {
				
					e.printStackTrace();
				}
				if (dm.isOpen()) {
					try {
						dm.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Background task that clears one flag on the stored Movie and deletes every marker record of
	 * that type for the imdbId. Nothing changes when no Movie with that imdbId is stored.
	 */
	class remove extends AsyncTask<String,Void,Void>{

		String type;
		
		public remove(String type){
			this.type=type;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String imdbId = params[0];
			synchronized (dm) {
				if (!dm.isOpen()) {
					dm.open();
				}
				try {
					ArrayList<Movie> movies = dm.find(Movie.class, "imdbId", imdbId);
					if(movies!=null && movies.size()>0){
						Movie movie = movies.get(0);
						if(type.equalsIgnoreCase("bookmark")){
							movie.setBookmarked(false);
							ArrayList<BookmarkedMovie> bookmarkEntries = dm.find(BookmarkedMovie.class, "imdbId", imdbId);
							if(bookmarkEntries!=null){
								for (int i = 0; i < bookmarkEntries.size(); i++) 
									dm.delete(BookmarkedMovie.class, bookmarkEntries.get(i).getIdent());
							}
						}
						else if(type.equalsIgnoreCase("hidden")){
							movie.setHidden(false);
							ArrayList<HiddenMovie> hiddenMoviesEntries = dm.find(HiddenMovie.class, "imdbId", imdbId);
							System.out.println("hiddenMoviesEntries size: "+dm.getAll(HiddenMovie.class).size());
						
							if(hiddenMoviesEntries!=null){
								for (int i = 0; i < hiddenMoviesEntries.size(); i++)
									dm.delete(HiddenMovie.class, hiddenMoviesEntries.get(i).getIdent());
							}
						}
						// Example: removing the bookmark from a movie that is still hidden updates
						// it, while removing its last flag deletes the Movie record.
						if(!movie.isHidden()&& !movie.isBookmarked()){
							dm.delete(Movie.class, movie.getIdent());
						}
						else
							dm.update(movie);
					}
				} catch (Exception e) {
				
					e.printStackTrace();
				}
				// Reached even after a failure, because exceptions inside are caught above.
				if (dm.isOpen()) {
					dm.close();
				}
			}
			return null;
		}
		
	}
	

}
