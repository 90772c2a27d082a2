/*
 * Clears downloaded files both on disk and in the files table. All rows are first read into memory
 * so their paths are known, each path is then deleted from storage, and only after that is the
 * DAO's delete-all statement run in a transaction; reversing the order would lose the paths before
 * the files are removed.
 */
package app.library;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.dao.FileDaoImpl;
import app.data.db.FileEntity;

import java.io.File;
import java.util.ArrayList;

public final class FileCleaner implements Runnable {

    public final FileRepository owner;

    public FileCleaner(FileRepository owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        FileRepository repository = this.owner;
        FileDaoImpl dao = (FileDaoImpl) repository.filesDatabase.getFileDao();
        // Every row is read, with no bind arguments; the pooled query is released in the finally
        // block.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM files", 0);
        dao.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(dao.database, query, false, null);
        ArrayList<FileEntity> list;
        try {
            // A missing column throws here, before any row is mapped.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            int imgIndex = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int languageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "language");
            int categoryIndex = CursorUtil.getColumnIndexOrThrow(cursor, "category");
            int hashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
            int durationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            int sizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "size");
            int pathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "path");
            int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                FileEntity entity = new FileEntity();
                entity.id = cursor.getInt(idIndex);
                entity.name = cursor.getString(nameIndex);
                entity.description = cursor.getString(descriptionIndex);
                entity.img = cursor.getString(imgIndex);
                entity.language = cursor.getString(languageIndex);
                entity.category = cursor.getString(categoryIndex);
                entity.hash = cursor.getString(hashIndex);
                entity.duration = cursor.getString(durationIndex);
                entity.size = cursor.getString(sizeIndex);
                entity.path = cursor.getString(pathIndex);
                entity.date = cursor.getString(dateIndex);
                list.add(entity);
            }
        } finally {
            // Closes the cursor and returns the query even if mapping fails, so nothing stays open
            // during the slower disk deletions.
            cursor.close();
            query.release();
        }

        // A null path makes the File constructor throw NullPointerException, which is caught per
        // entry so later files are still tried. A false return from delete, for example for a file
        // already gone, likewise does not stop the loop.
        for (FileEntity entry : list) {
            try {
                File file = new File(entry.path);
                if (!file.delete()) {
                    file.getAbsolutePath();
                }
            } catch (NullPointerException ignored) {
            }
        }

        // The table is cleared even when some files could not be deleted, so such files stay on
        // disk with no row pointing to them.
        FileDaoImpl clearDao = (FileDaoImpl) repository.filesDatabase.getFileDao();
        clearDao.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = clearDao.deleteAllStatement.acquire();
        clearDao.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            clearDao.database.setTransactionSuccessful();
        } finally {
            clearDao.database.endTransaction();
            clearDao.deleteAllStatement.release(statement);
        }
    }
}
