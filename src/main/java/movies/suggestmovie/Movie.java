/*
 * Serializable movie record filled from server JSON and bookmark data, with setters that normalise
 * length and genre text. Display helpers rate each movie: getAlpha scales with average rating,
 * while Scale and getRatingColour put rating and vote count into the same four tiers, dividing the
 * vote thresholds by type. Rating colours are read from resources on first use and cached in
 * static fields shared by every instance.
 */
package movies.suggestmovie;

import android.content.Context;

import java.io.Serializable;

import net.epsilonlabs.datamanagementefficient.annotations.Id;

public class Movie implements Serializable{

	private static final long serialVersionUID = 1L;
	@Id
	private int ident;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	double metaCritic;
	long numOfVotes;
	double averageRating;
	String length;
	double imdbRating;
	double rottenRating;
	long year;
	String certificate;
	String title;
	String description;
	String director;
	String postedUrl;
	String trailerUrl;
	String imdbId;
	String rottenId;
	String genres;
	String id;
	String released;
	int type;
	long dateAdded;
	long dateUpdated;
	boolean isHidden;
	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	boolean isBookmarked;

	public double getAverageRating() {
		return averageRating;
	}

	public void setAverageRating(double averageRating) {
		this.averageRating = averageRating;
	}

	public double getMetaCritic() {
		return metaCritic;
	}

	public void setMetaCritic(double metaCritic) {
		this.metaCritic = metaCritic;
	}

	public String getReleased() {
		return released;
	}

	public void setReleased(String released) {
		this.released = released;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLength() {
		return length;
	}

	public int getIdent() {
		return ident;
	}

	public void setLength(String length) {
		// Any value containing null in any case becomes null; otherwise min is removed and the
		// rest trimmed, so 120 min becomes 120.
		if (length != null && length.toLowerCase().contains("null")) {
			this.length = null;
		} else
			this.length = length != null ? length.replaceAll("min", "").trim()
					: length;
	}

	public void setImdbId(String imdbId) {
		this.imdbId = imdbId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getPostedUrl() {
		return postedUrl;
	}

	public void setPostedUrl(String postedUrl) {
		this.postedUrl = postedUrl;
	}

	public String getTrailerUrl() {
		return trailerUrl;
	}

	public void setTrailerUrl(String trailerUrl) {
		this.trailerUrl = trailerUrl;
	}

	public String getImdbId() {
		return imdbId;
	}

	public String getRottenId() {
		return rottenId;
	}

	public void setRottenId(String rottenId) {
		this.rottenId = rottenId;
	}

	public double getImdbRating() {
		return imdbRating;
	}

	public void setImdbRating(double imdbRating) {
		this.imdbRating = imdbRating;
	}

	public double getRottenRating() {
		return rottenRating;
	}

	public void setRottenRating(double rottenRating) {
		this.rottenRating = rottenRating;
	}

	public long getNumOfVotes() {
		return numOfVotes;
	}

	public void setNumOfVotes(int numOfVotes) {
		this.numOfVotes = numOfVotes;
	}

	public long getYear() {
		return year;
	}

	public void setYear(long year) {
		this.year = year;
	}

	public String getGenres() {
		return genres;
	}

	public void setGenres(String genres) {
		// A null argument leaves the old value. Example: ["Drama","Comedy"] loses brackets and
		// quotes to Drama,Comedy, then commas become spaces: Drama Comedy.
		if (genres != null)
			this.genres = genres.replaceAll("\\[|\\]", "")
					.replaceAll("\"", "").replaceAll(",", " ");
	}

	public long getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}

	public long getDateUpdated() {
		return dateUpdated;
	}

	public void setDateUpdated(long dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

	public String getTitleForUrl() {
		// Spaces become hyphens and other characters outside letters, digits and hyphens are
		// dropped, so Star Wars: A New Hope gives Star-Wars-A-New-Hope; the two passes over --
		// shrink runs of up to four hyphens to one, as a - b gives a---b and then a-b.
		return title != null ? title
				.replaceAll(" ", "-")
				.replaceAll("[^A-Za-z0-9- ]", "")
				.replaceAll(" ", "-")
				.replaceAll("--", "-")
				.replaceAll("--", "-")
				.trim() : title;
	}

	@Override
	public String toString() {
		return title;
	}

	public boolean isBookmarked() {
		return isBookmarked;
	}

	public void setBookmarked(boolean isBookmarked) {
		this.isBookmarked = isBookmarked;
	}

	public void setIdent(int ident) {
		this.ident = ident;
	}

	/**
	 * Grows linearly with the average rating, offset by .15
	 */
	public float getAlpha() {
		// Example: rating 8.5 gives 0.85 + 0.15 = 1.0, while the -1 default for a missing rating
		// gives 0.05.
		return (float)averageRating/10 + .15f;
	}
	
	/** Scales from .88 to 1 by average rating and number of votes */
	public float Scale() {
		// Vote thresholds use integer division by type, and type 4 counts as 7, so 100000/7 =
		// 14285 votes suffice for the top tier. A type-1 movie rated 8.6 with 40000 votes fails
		// the first test and returns 0.97.
		int type = this.type;
		if (type==4)
			type = 7;
		
		if (averageRating > 8.9 && numOfVotes > 100000/type) return 1.0f;
		if (averageRating > 8.4 && numOfVotes > 30000/type) return .97f;
		if (averageRating > 7.4 && numOfVotes > 9000/type) return .94f;
		if (averageRating > 5.4 && numOfVotes > 4900/type) return .91f;
		
		return .88f;
	}
	
	static boolean ColoursInstantiated;
	static int DEFAULT_TEXT_COLOUR;
	static int GREEN_TEXT_COLOUR;
	static int RED_TEXT_COLOUR;
	static int PURPLE_TEXT_COLOUR;
	static int BLUE_TEXT_COLOUR;
	static int ORANGE_TEXT_COLOUR;
		
	void instanciateColours(Context context) {
		DEFAULT_TEXT_COLOUR = context.getResources().getColor(R.color.abc_secondary_text_material_light);
		GREEN_TEXT_COLOUR = context.getResources().getColor(R.color.rating_green);
		RED_TEXT_COLOUR = context.getResources().getColor(R.color.rating_red);
		PURPLE_TEXT_COLOUR = context.getResources().getColor(R.color.rating_purple);
		BLUE_TEXT_COLOUR = context.getResources().getColor(R.color.rating_blue);
		ORANGE_TEXT_COLOUR = context.getResources().getColor(R.color.rating_orange);
		
		ColoursInstantiated = true;
	}
	
	/**
	 * Picks a colour by rating and number of votes, rising from default
	 * through green, blue and purple to orange
	 */
	public int getRatingColour(Context context, double rating) {
		// Reloads when never loaded or when the default colour read as 0.
		if (DEFAULT_TEXT_COLOUR==0 || !ColoursInstantiated)
			instanciateColours(context);
		
		// Ratings above 10 are divided by 10, so 85 becomes 8.5.
		if (rating>10)
			rating /= 10;
		int type = this.type;
		if (type == 4)
			type = 7;

		
		// Same tiers as Scale: orange pairs with 1.0, purple with 0.97, blue with 0.94 and green
		// with 0.91.
		if (rating > 8.9 && numOfVotes > 100000/type)
			return ORANGE_TEXT_COLOUR;
		if (rating > 8.4 && numOfVotes > 30000/type)
			return PURPLE_TEXT_COLOUR;
		if (rating > 7.4 && numOfVotes > 9000/type)
			return BLUE_TEXT_COLOUR;
		if (rating > 5.4 && numOfVotes > 4900/type)
			return GREEN_TEXT_COLOUR;

		return DEFAULT_TEXT_COLOUR;
	}
}
