/*
 * Keeps one process-wide Room database for the recent table, stored in recent.db, and hands out a
 * single RecentDaoImpl built over it. getInstance uses double-checked locking on the volatile
 * field, so concurrent first callers still build only one database. recentDao is synchronized on
 * the database, so its DAO is also created only once.
 */
package com.sydavel.providers.db;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.dao.RecentDao;
import app.data.dao.RecentDaoImpl;
import app.data.db.RecentEntity;

import com.sydavel.android.App;

/**
 * Room database of the `recent` table. Its DAO is the hand-written RecentDaoImpl, built once over this
 * database.
 */
@Database(entities = {RecentEntity.class}, version = 1, exportSchema = false)
public abstract class RecentDatabase extends RoomDatabase {

    private static volatile RecentDatabase instance;

    private RecentDaoImpl dao;

    public static RecentDatabase getInstance() {
        if (instance == null) {
            synchronized (RecentDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(App.getAppContext(), RecentDatabase.class, "recent.db").build();
                }
            }
        }
        return instance;
    }

    public synchronized RecentDao recentDao() {
        if (dao == null) {
            dao = new RecentDaoImpl(this);
        }
        return dao;
    }
}
