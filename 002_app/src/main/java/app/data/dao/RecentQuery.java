/*
 * Runs a prepared Room query against the recent table's database and builds one RecentEntity per
 * result row, returning them as a list. As a Callable it does no threading itself; the caller
 * picks where call runs. It reads through the database of the given RecentDaoImpl, and it returns
 * the query to Room's pool in finalize.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.data.db.RecentEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class RecentQuery implements Callable<List<RecentEntity>> {
        public final RecentDaoImpl dao;
        public final RoomSQLiteQuery query;

        public RecentQuery(RecentDaoImpl dao, RoomSQLiteQuery query) {
            this.dao = dao;
            this.query = query;
        }

    @Override
    public List<RecentEntity> call() throws Exception {
        // Passing false leaves the cursor uncopied, and the null cancellation signal means the
        // read runs to completion.
        Cursor _cursor = DBUtil.query(dao.database, query, false, null);
        try {
            // Lookup is by column name, so any SELECT order works. A missing column among these
            // ten throws before any row is built, and the finally block still closes the cursor.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
            int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
            int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
            // Sized from the row count; zero rows give an empty list, never null.
            final List<RecentEntity> _result = new ArrayList<RecentEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final RecentEntity _item;
                _item = new RecentEntity();
                // NULL text columns become null fields, and date is read as a long to match how
                // the adapter writes it.
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.date = _cursor.getLong(_cursorIndexOfDate);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.description = _cursor.getString(_cursorIndexOfDescription);
                _item.img = _cursor.getString(_cursorIndexOfImg);
                _item.language = _cursor.getString(_cursorIndexOfLanguage);
                _item.category = _cursor.getString(_cursorIndexOfCategory);
                _item.hash = _cursor.getString(_cursorIndexOfHash);
                _item.duration = _cursor.getString(_cursorIndexOfDuration);
                final int _tmp;
                // Decodes the 1/0 written by RecentDaoImpl. For example, 1 gives true and 0 gives
                // false.
                _tmp = _cursor.getInt(_cursorIndexOfEnd);
                _item.end = _tmp != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed whether the loop finishes or a lookup throws.
            _cursor.close();
        }
    }

    @Override
    public void finalize() {
        // Returns the query to Room's shared pool, so this object must not run it again once it is
        // finalized.
        query.release();
    }
}
