/*
 * Data record for a favorite shown in TV lists. Its status selects the overlay FavoritePresenter
 * shows, and toString reports id, title and description.
 */
package app.tv.model;

public class Favorite {

	public String imageUrl;
	public String title;
	public String subtitle;
	public String description;
	public String author;
	public String language;
	public int status; // 0 = holder, 1 = final, 2 = edit
	public int id;

	@Override
	public String toString() {
		return "Favorite{" +
				"id=" + id +
				", title='" + title + '\'' +
				", description='" + description + '\'' +
				'}';
	}

}
