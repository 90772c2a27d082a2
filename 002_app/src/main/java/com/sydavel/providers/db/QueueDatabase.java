/*
 * Keeps one process-wide Room database for the queue table, stored in queue.db, and hands out a
 * single QueueDaoImpl built over it. getInstance uses double-checked locking on the volatile
 * field, so concurrent first callers still build only one database. queueDao is synchronized on
 * the database, so its DAO is also created only once.
 */
package com.sydavel.providers.db;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.dao.QueueDao;
import app.data.dao.QueueDaoImpl;
import app.data.db.QueueEntity;

import com.sydavel.android.App;

/**
 * Room database of the `queue` table. Its DAO is the hand-written QueueDaoImpl, built once over this
 * database.
 */
@Database(entities = {QueueEntity.class}, version = 1, exportSchema = false)
public abstract class QueueDatabase extends RoomDatabase {

    private static volatile QueueDatabase instance;

    private QueueDaoImpl dao;

    public static QueueDatabase getInstance() {
        if (instance == null) {
            synchronized (QueueDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(App.getAppContext(), QueueDatabase.class, "queue.db").build();
                }
            }
        }
        return instance;
    }

    public synchronized QueueDao queueDao() {
        if (dao == null) {
            dao = new QueueDaoImpl(this);
        }
        return dao;
    }
}
