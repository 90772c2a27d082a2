package app.data.dao;

import androidx.room.Dao;

/**
 * Room marker interface; FavoriteDao2 supplies the statements by hand.
 */
@Dao
public interface FavoriteDao {
}
