/*
 * Room entity for the favorite table, with one public field per column and id as the primary key.
 * It exposes its stored values through the FavoriteItem getters.
 */
package app.data.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import app.library.FavoriteItem;

@Entity(tableName = "favorite")
public class FavoriteEntity implements FavoriteItem {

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
	 * The end field is stored in a column named type, so raw SQL against this table must say type,
	 * not end.
	 */
	@ColumnInfo(name = "type")
	public int end;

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
