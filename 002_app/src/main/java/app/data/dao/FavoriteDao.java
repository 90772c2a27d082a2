package app.data.dao;

import androidx.room.Dao;

/**
 * Room marker interface; FavoriteDaoImpl supplies the statements by hand.
 */
@Dao
public interface FavoriteDao {
}
