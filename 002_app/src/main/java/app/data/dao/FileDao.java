package app.data.dao;

import androidx.room.Dao;

/**
 * Room marker interface; FileDaoImpl supplies the statements by hand.
 */
@Dao
public interface FileDao {
}
