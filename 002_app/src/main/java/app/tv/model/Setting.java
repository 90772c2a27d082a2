/*
 * Holder for one settings entry: its id, title and icon drawable resource.
 */
package app.tv.model;

public class Setting {

	public int id;

	public String title;

	public int iconRes;

	@Override
	public String toString() {
		return "Setting{" +
				"id=" + id +
				", title='" + title + '\'' +
				'}';
	}
}
