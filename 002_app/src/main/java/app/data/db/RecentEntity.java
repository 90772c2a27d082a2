/*
 * Room entity for the recent table that doubles as a RecentItem. RecentDaoImpl writes its fields
 * in column order, and RecentQuery rebuilds it column by column.
 */
package app.data.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import app.library.RecentItem;

@Entity(tableName = "recent")
public class RecentEntity implements RecentItem {

	@PrimaryKey
	public int id;
	public long date;
	public String name;
	public String description;
	public String img;
	public String language;
	public String category;
	public String hash;
	public String duration;
	/**
	 * Held in the end column as 1 or 0 and returned by isFinished.
	 */
	public boolean end;

	/**
	 * RecentQuery creates each row with this empty constructor and then sets every field directly.
	 */
	public RecentEntity() {
	}

	// copies everything but the duration
	public RecentEntity(RecentItem recent) {
		// The duration field stays null here, so saving the copy writes NULL to the duration
		// column, and an existing row is replaced under OR REPLACE.
		id = recent.getId();
		name = recent.getName();
		description = recent.getDescription();
		hash = recent.getHash();
		language = recent.getCategory();
		category = recent.getLanguage();
		img = recent.getImg();
		end = recent.isFinished();
		date = recent.getDate();
	}

	@Override
	public String getImg() {
		return img;
	}

	@Override
	public String getLanguage() {
		return category;
	}

	@Override
	public String getCategory() {
		return language;
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public long getDate() {
		return date;
	}

	@Override
	public boolean isFinished() {
		return end;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
}
