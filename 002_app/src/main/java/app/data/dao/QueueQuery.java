/*
 * Runs a prepared Room query and turns each result row into a QueueEntity, returning them all as a
 * list. Because it is a Callable, the caller chooses the thread that runs call. The query is built
 * outside this class, read through the database of the given QueueDaoImpl, and handed back to
 * Room's pool in finalize.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.data.db.QueueEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class QueueQuery implements Callable<List<QueueEntity>> {
        public final QueueDaoImpl dao;
        public final RoomSQLiteQuery query;

        public QueueQuery(QueueDaoImpl dao, RoomSQLiteQuery query) {
            this.dao = dao;
            this.query = query;
        }

    @Override
    public List<QueueEntity> call() throws Exception {
        // The false argument leaves the cursor uncopied, and the null means the read cannot be
        // cancelled.
        Cursor _cursor = DBUtil.query(dao.database, query, false, null);
        try {
            // Columns are found by name, so their order in the SELECT does not matter. A result
            // missing any of the nine names throws here before a row is read, and the finally
            // block still closes the cursor.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
            int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
            int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            // The list is sized to the row count up front; a query with no rows yields an empty
            // list, not null.
            final List<QueueEntity> _result = new ArrayList<QueueEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final QueueEntity _item;
                _item = new QueueEntity();
                // Text columns holding NULL come back as null fields. The date column is read as a
                // long, which matches the bindLong used by the insert adapter.
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.description = _cursor.getString(_cursorIndexOfDescription);
                _item.img = _cursor.getString(_cursorIndexOfImg);
                _item.language = _cursor.getString(_cursorIndexOfLanguage);
                _item.category = _cursor.getString(_cursorIndexOfCategory);
                _item.hash = _cursor.getString(_cursorIndexOfHash);
                _item.duration = _cursor.getString(_cursorIndexOfDuration);
                _item.date = _cursor.getLong(_cursorIndexOfDate);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public void finalize() {
        // Returns the query to Room's shared pool, so it must not be run again once this object is
        // finalized.
        query.release();
    }
}
