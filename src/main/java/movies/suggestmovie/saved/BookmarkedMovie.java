/*
 * Stored record that marks one movie as bookmarked by its imdbId. ident is the field annotated as
 * the key for the DataManager library and is read back to delete the record.
 */
package movies.suggestmovie.saved;

import java.io.Serializable;

import net.epsilonlabs.datamanagementefficient.annotations.Id;

public class BookmarkedMovie implements Serializable{
	
	private static final long serialVersionUID = 1L;
	@Id
	private int ident;
	private String imdbId;
	
	public BookmarkedMovie(){}
	
	public BookmarkedMovie(String imdbId){
		this.imdbId=imdbId;
	}

	public String getImdbId() {return imdbId;}
	public int getIdent(){return ident;}

	public void setImdbId(String imdbId) {
		this.imdbId = imdbId;
	}
}
