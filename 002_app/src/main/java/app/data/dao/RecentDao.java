/*
 * Declares no queries. Tasks cast recentDao() to RecentDaoImpl to reach its statements.
 */
package app.data.dao;

import androidx.room.Dao;

@Dao
public interface RecentDao {
}
