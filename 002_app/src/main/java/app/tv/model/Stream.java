/*
 * Stream record that converts to a key-value map. toMap parses the params query string through
 * AppUtils when one is stored, and otherwise builds the map from the fields. setParams stores a
 * map back as that string.
 */
package app.tv.model;

import java.util.HashMap;

import app.eldabex.AppUtils;

public class Stream {

	public String imageUrl;

	public String title;

	public String streamId;

	public String description;

	public String category;

	public String language;

	public String params;

	public String alternateUrl;

	public int status; // 1 = edit

	public int id;

	public HashMap<String, String> toMap() {
		if (params != null ) {
			return AppUtils.parseQuery(params);
		} else {
			// HashMap accepts null values, so unset fields map to null rather than being left out.
			HashMap<String, String> m = new HashMap<>();
			m.put("_id", streamId);
			m.put("name", title);
			m.put("description", description);
			m.put("category", category);
			m.put("language", language);
			m.put("img", imageUrl);
			return m;
		}
	}

	public void setParams(HashMap<String, String> value) {
		// A null map clears params, so the next toMap call falls back to building the map from the
		// fields.
		if (value == null) {
			params = null;
			return;
		}
		params = AppUtils.buildQuery(value);
	}

	@Override
	public String toString() {
		return "Stream{" +
				"id=" + id +
				", title='" + title + '\'' +
				", description='" + description + '\'' +
				'}';
	}

}
