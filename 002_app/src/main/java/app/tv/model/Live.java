/*
 * Record for a live channel. onAir picks which overlay LivePresenter shows, and toString reports
 * id, title and description.
 */
package app.tv.model;

public class Live {

	public String imageUrl;
	public String title;
	public String description;
	public String thumbnailUrl;
	public boolean onAir;

	public int id;

	@Override
	public String toString() {
		return "Live{" +
				"id=" + id +
				", title='" + title + '\'' +
				", description='" + description + '\'' +
				'}';
	}

}
