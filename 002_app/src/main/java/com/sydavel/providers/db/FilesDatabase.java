/*
 * Keeps one process-wide Room database for the files table, stored in files.db, and hands out a
 * single FileDaoImpl built over it. getInstance uses double-checked locking on the volatile field,
 * so concurrent first callers still build only one database. getFileDao is synchronized on the
 * database, so its DAO is also created only once.
 */
package com.sydavel.providers.db;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.dao.FileDao;
import app.data.dao.FileDaoImpl;
import app.data.db.FileEntity;

import com.sydavel.android.App;

/**
 * Room database of the `files` table. Its DAO is the hand-written FileDaoImpl, built once over this
 * database.
 */
@Database(entities = {FileEntity.class}, version = 1, exportSchema = false)
public abstract class FilesDatabase extends RoomDatabase {

    private static volatile FilesDatabase instance;

    private FileDaoImpl dao;

    public static FilesDatabase getInstance() {
        if (instance == null) {
            synchronized (FilesDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(App.getAppContext(), FilesDatabase.class, "files.db").build();
                }
            }
        }
        return instance;
    }

    public synchronized FileDao getFileDao() {
        if (dao == null) {
            dao = new FileDaoImpl(this);
        }
        return dao;
    }
}
