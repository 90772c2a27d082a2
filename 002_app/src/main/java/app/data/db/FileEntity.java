/*
 * Room entity for the files table that also serves as a FileItem, returning its stored fields
 * through the interface getters. id is the integer primary key, and every other column, including
 * size, path and date, is kept as text.
 */
package app.data.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import app.library.FileItem;

@Entity(tableName = "files")
public class FileEntity implements FileItem {

	@PrimaryKey
	public int id;
	public String name;
	public String description;
	public String img;
	public String language;
	public String category;
	public String hash;
	public String duration;
	public String size;
	public String path;
	/**
	 * Unlike date in queue and recent, this date is a String, so it is stored and returned as text
	 * rather than as a number.
	 */
	public String date;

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
	public String getDate() {
		return date;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDuration() {
		return duration;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getSize() {
		return size;
	}
}
