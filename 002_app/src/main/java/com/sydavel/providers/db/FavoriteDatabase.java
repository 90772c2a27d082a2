/*
 * Keeps one process-wide Room database for the favorite table, stored in favorite.db, and hands
 * out a single FavoriteDaoImpl built over it. getInstance uses double-checked locking on the
 * volatile field, so concurrent first callers still build only one database. getFavoriteDao is
 * synchronized on the database, so its DAO is also created only once.
 */
package com.sydavel.providers.db;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.dao.FavoriteDao;
import app.data.dao.FavoriteDaoImpl;
import app.data.db.FavoriteEntity;

import com.sydavel.android.App;

/**
 * Room database of the `favorite` table. Its DAO is the hand-written FavoriteDaoImpl, built once over this
 * database.
 */
@Database(entities = {FavoriteEntity.class}, version = 1, exportSchema = false)
public abstract class FavoriteDatabase extends RoomDatabase {

    private static volatile FavoriteDatabase instance;

    private FavoriteDaoImpl dao;

    public static FavoriteDatabase getInstance() {
        if (instance == null) {
            synchronized (FavoriteDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(App.getAppContext(), FavoriteDatabase.class, "favorite.db").build();
                }
            }
        }
        return instance;
    }

    public synchronized FavoriteDao getFavoriteDao() {
        if (dao == null) {
            dao = new FavoriteDaoImpl(this);
        }
        return dao;
    }
}
