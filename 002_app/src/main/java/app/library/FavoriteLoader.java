/*
 * Reads every favorite row ordered by date on the running thread, maps each cursor row to a
 * FavoriteEntity, and then adds any id not yet present to the repository's favoriteIds. The entity
 * list is dropped afterwards, so only the ids leave this method.
 */
package app.library;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.data.dao.FavoriteDaoImpl;
import app.data.db.FavoriteEntity;

import java.util.ArrayList;

public final class FavoriteLoader implements Runnable {

    public final FavoriteRepository owner;

    public FavoriteLoader(FavoriteRepository owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        FavoriteRepository repository = this.owner;
        FavoriteDaoImpl dao = (FavoriteDaoImpl) repository.favoriteDatabase.getFavoriteDao();
        // Pooled query with no bind arguments; it is released in the finally block below.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM favorite ORDER BY date ASC", 0);
        dao.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(dao.database, query, false, null);
        ArrayList<FavoriteEntity> list;
        try {
            // Each lookup throws if the column is missing, so a schema change fails before any row
            // is read.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            int imgIndex = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int languageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "language");
            int categoryIndex = CursorUtil.getColumnIndexOrThrow(cursor, "category");
            int hashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
            int durationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                FavoriteEntity entity = new FavoriteEntity();
                entity.id = cursor.getInt(idIndex);
                entity.date = cursor.getLong(dateIndex);
                entity.name = cursor.getString(nameIndex);
                entity.description = cursor.getString(descriptionIndex);
                entity.img = cursor.getString(imgIndex);
                entity.language = cursor.getString(languageIndex);
                entity.category = cursor.getString(categoryIndex);
                entity.hash = cursor.getString(hashIndex);
                entity.duration = cursor.getString(durationIndex);
                // The type column is stored in the entity's end field.
                entity.end = cursor.getInt(typeIndex);
                list.add(entity);
            }
        } finally {
            // Runs even when mapping throws, so the cursor and the pooled query are not left open.
            cursor.close();
            query.release();
        }

        // The contains check keeps favoriteIds free of duplicates: if it already holds 3 and the
        // rows have ids 3 and 5, only 5 is added. Nothing is removed, so ids of rows deleted since
        // an earlier run stay.
        for (FavoriteEntity f : list) {
            if (f != null && !repository.favoriteIds.contains(f.id)) {
                repository.favoriteIds.add(f.id);
            }
        }

    }
}
