/*
 * Plain holder for a category tile: its id, title, icon resource and background resource.
 */
package app.tv.model;

public class Category {

	public int id;

	public String title;

	public int iconRes;

	public int backgroundRes;

	@Override
	public String toString() {
		return "Category{" +
				"id=" + id +
				", title='" + title + '\'' +
				'}';
	}
}
