/*
 * A Serializable bean for one chart entry (id, title, category and descrption), read and written
 * only through its getters and setters, so it can be put into a Bundle or Intent extra.
 */
package movies.suggestmovie;

import java.io.Serializable;

public class ChartObject implements Serializable {

	/**
	 * Fixed version id; changing it stops earlier serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String title;
	private String category;
	private String descrption;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescrption() {
		return descrption;
	}

	public void setDescrption(String descrption) {
		this.descrption = descrption;
	}
}
