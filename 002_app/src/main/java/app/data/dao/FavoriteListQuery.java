/*
 * Runs a prepared RoomSQLiteQuery against the favorite DAO's database and maps each row to a
 * FavoriteEntity, keeping cursor order. Because it is a Callable, Room can use it as a compute
 * function and rerun it whenever the favorite table changes. The query text decides which rows
 * come back, but the result must still include all ten favorite columns.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.data.db.FavoriteEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FavoriteListQuery implements Callable<List<FavoriteEntity>> {

    public final RoomSQLiteQuery query;
    public final FavoriteDaoImpl favoriteDao;

    public FavoriteListQuery(FavoriteDaoImpl favoriteDao, RoomSQLiteQuery query){
        this.favoriteDao = favoriteDao;
        this.query = query;
    }

    @Override
    public List<FavoriteEntity> call() throws Exception {
        // false skips copying the cursor into memory first, and null means there is no
        // cancellation signal.
        Cursor cursor = DBUtil.query(this.favoriteDao.database, this.query, false, null);

        List _result;
        try {
            // Each index is looked up once, before the loop. If a column is missing,
            // getColumnIndexOrThrow throws IllegalArgumentException, so a query that selects fewer
            // columns fails here.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(cursor, "language");
            int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(cursor, "category");
            int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
            int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            // The list is presized to the row count. A query with no rows gives an empty list,
            // never null.
            _result = new ArrayList(cursor.getCount());

            while(cursor.moveToNext()) {
                FavoriteEntity _item = new FavoriteEntity();
                _item.id = cursor.getInt(_cursorIndexOfId);
                _item.date = cursor.getLong(_cursorIndexOfDate);
                _item.name = cursor.getString(_cursorIndexOfName);
                _item.description = cursor.getString(_cursorIndexOfDescription);
                _item.img = cursor.getString(_cursorIndexOfImg);
                _item.language = cursor.getString(_cursorIndexOfLanguage);
                _item.category = cursor.getString(_cursorIndexOfCategory);
                _item.hash = cursor.getString(_cursorIndexOfHash);
                _item.duration = cursor.getString(_cursorIndexOfDuration);
                _item.end = cursor.getInt(_cursorIndexOfEnd);
                _result.add(_item);
            }
        } finally {
            // Closing in finally frees the cursor even when a read throws partway through.
            cursor.close();
        }

        return _result;
    }

    @Override
    public void finalize() {
        // Hands the acquired query back to Room's shared pool when the garbage collector finalizes
        // this callable. Until then, every call reuses the same query.
        this.query.release();
    }
}
