/*
 * Runs a prepared query on the files database and turns each row into a FileEntity, keeping cursor
 * order. Because it is a Callable, Room can use it as the compute function of a table-observing
 * LiveData. Apart from id, every column is read as a string.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.data.db.FileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FileListQuery implements Callable<List<FileEntity>> {

    public final RoomSQLiteQuery query;
    public final FileDaoImpl fileDao;

    public FileListQuery(FileDaoImpl fileDao, RoomSQLiteQuery query){
        this.fileDao = fileDao;
        this.query = query;
    }

    @Override
    public List<FileEntity> call() throws Exception {
        // false means the cursor is not copied first, and null means no cancellation signal.
        Cursor cursor = DBUtil.query(this.fileDao.database, this.query, false, null);

        List _result;
        try {
            // All eleven indexes are resolved before the loop. If the query omits any of these
            // columns, getColumnIndexOrThrow throws IllegalArgumentException.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(cursor, "language");
            int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(cursor, "category");
            int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
            int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(cursor, "size");
            int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(cursor, "path");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            // The list is presized to the row count. When there are zero rows the loop never runs
            // and an empty list is returned.
            _result = new ArrayList(cursor.getCount());

            while(cursor.moveToNext()) {
                FileEntity _item = new FileEntity();
                // size, path and date are kept as strings, matching how FileDaoImpl binds them.
                _item.id = cursor.getInt(_cursorIndexOfId);
                _item.name = cursor.getString(_cursorIndexOfName);
                _item.description = cursor.getString(_cursorIndexOfDescription);
                _item.img = cursor.getString(_cursorIndexOfImg);
                _item.language = cursor.getString(_cursorIndexOfLanguage);
                _item.category = cursor.getString(_cursorIndexOfCategory);
                _item.hash = cursor.getString(_cursorIndexOfHash);
                _item.duration = cursor.getString(_cursorIndexOfDuration);
                _item.size = cursor.getString(_cursorIndexOfSize);
                _item.path = cursor.getString(_cursorIndexOfPath);
                _item.date = cursor.getString(_cursorIndexOfDate);
                _result.add(_item);
            }
        } finally {
            // Closed in finally so the cursor is released even if mapping a row throws.
            cursor.close();
        }

        return _result;
    }

    @Override
    public void finalize() {
        // Returns the query to Room's pool only when the garbage collector finalizes this
        // callable.
        this.query.release();
    }
}
