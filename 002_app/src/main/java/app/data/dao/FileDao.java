package app.data.dao;

import androidx.room.Dao;

/**
 * Room marker interface; FileDao2 supplies the statements by hand.
 */
@Dao
public interface FileDao {
}
