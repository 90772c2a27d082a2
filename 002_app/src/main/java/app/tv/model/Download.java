/*
 * Data record for one download shown in TV lists. Its status picks which title overlay a presenter
 * shows, and toString reports only id, title and description.
 */
package app.tv.model;

public class Download {

	public String imageUrl;
	public String title;
	public String author;
	public String description;
	public String language;
	public String duration;
	public String progress;
	public String subtitle;
	public int status; // 0 = holder, 1 = final, 2 = edit
	public int id;

	@Override
	public String toString() {
		return "Download{" +
				"id=" + id +
				", title='" + title + '\'' +
				", description='" + description + '\'' +
				'}';
	}

}
