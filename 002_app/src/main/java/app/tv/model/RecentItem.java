/*
 * Record for a recently viewed item. Its status picks the overlay RecentPresenter shows, and
 * toString reports id and title.
 */
package app.tv.model;

public class RecentItem {

	public String imageUrl;
	public String title;
	public String author;
	public String description;
	public String subtitle;
	public String language;
	public int status; // 0 = holder, 1 = final, 2 = edit
	public int id;

	@Override
	public String toString() {
		return "Favorite{" +
				"id=" + id +
				", title='" + title + '\'' +
				'}';
	}

}
