/*
 * Builds the statements for the files table. The insert adapter writes one FileEntity as eleven
 * columns and replaces any conflicting row. Shared statements delete a single row by id or delete
 * all rows. insert wraps the adapter in a transaction, so the row is committed only if the write
 * completes. The database and statements are public so other classes can acquire and run them
 * directly.
 */
package app.data.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.db.FileEntity;

public final class FileDaoImpl implements FileDao {

    public final RoomDatabase database;
    public final EntityInsertionAdapter<FileEntity> insertAdapter;
    public final SharedSQLiteStatement deleteByIdStatement;
    public final SharedSQLiteStatement deleteAllStatement;

    public FileDaoImpl(RoomDatabase database) {
        this.database = database;

        this.insertAdapter = new EntityInsertionAdapter<FileEntity>(database) {
            @Override
            public String createQuery() {
                // Every column except id is text, including size and date, so those values are
                // bound as strings.
                return "INSERT OR REPLACE INTO `files` (`id`,`name`,`description`,`img`,`language`,`category`,`hash`,`duration`,`size`,`path`,`date`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, FileEntity entity) {
                // Placeholder numbers are 1-based and must stay aligned with the column list. Here
                // id comes first and date comes last.
                statement.bindLong(1, entity.id);

                // Nullable strings go through bindNull because bindString rejects null.
                if(entity.name == null) statement.bindNull(2);
                else statement.bindString(2, entity.name);

                if(entity.description == null) statement.bindNull(3);
                else statement.bindString(3, entity.description);

                if(entity.img == null) statement.bindNull(4);
                else statement.bindString(4, entity.img);

                if(entity.language == null) statement.bindNull(5);
                else statement.bindString(5, entity.language);

                if(entity.category == null) statement.bindNull(6);
                else statement.bindString(6, entity.category);

                if(entity.hash == null) statement.bindNull(7);
                else statement.bindString(7, entity.hash);

                if(entity.duration == null) statement.bindNull(8);
                else statement.bindString(8, entity.duration);

                if(entity.size == null) statement.bindNull(9);
                else statement.bindString(9, entity.size);

                if(entity.path == null) statement.bindNull(10);
                else statement.bindString(10, entity.path);

                // The eleventh placeholder is the date column.
                if(entity.date == null) statement.bindNull(11);
                else statement.bindString(11, entity.date);
            }
        };

        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Deleting an id that has no row changes nothing.
                return "DELETE FROM files where id = ?";
            }
        };

        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM files";
            }
        };
    }

    /**
     * Performs one upsert in its own transaction. It must not be called from inside a suspending
     * Room transaction, because the first check rejects that case.
     */
    public void insert(FileEntity favorite) {

        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.insertAdapter.insert(favorite);
            // Marks the work for commit. If insert throws first, this line is skipped and
            // endTransaction rolls the insert back.
            this.database.setTransactionSuccessful();
        } finally {
            // Always ends the transaction, committing or rolling back, so the transaction is not
            // left open after an exception.
            this.database.endTransaction();
        }
    }
}
