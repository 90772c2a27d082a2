/*
 * Room entity for the queue table. QueueDaoImpl's adapter writes it, QueueQuery rebuilds it from
 * rows, and callers see it as a TimedItem.
 */
package app.data.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import app.library.TimedItem;

@Entity(tableName = "queue")
public class QueueEntity implements TimedItem {

	@PrimaryKey
	public int id;
	public String name;
	public String description;
	public String img;
	public String language;
	public String category;
	public String hash;
	public String duration;
	/**
	 * Stored as an integer column; QueueDaoImpl binds it with bindLong, and QueueQuery reads it
	 * with getLong.
	 */
	public long date;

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
}
