/*
 * A Room data access interface that declares no query methods.
 */
package app.data.dao;

import androidx.room.Dao;

@Dao
public interface QueueDao {
}
