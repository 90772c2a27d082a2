/*
 * Holds the compiled SQL that writes to the queue table. An insert adapter turns one QueueEntity
 * into one row, and a shared statement deletes a row by id. Every statement is tied to the
 * RoomDatabase passed to the constructor, and QueueQuery reads through that same instance via the
 * public database field. The bind positions in the adapter must line up one for one with the
 * column list in its SQL.
 */
package app.data.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.db.QueueEntity;

public final class QueueDaoImpl implements QueueDao {
    /**
     * Read by QueueQuery, so queue reads and writes go through the same database object.
     */
    public final RoomDatabase database;

   public final EntityInsertionAdapter<QueueEntity> insertAdapter;

    public final SharedSQLiteStatement deleteByIdStatement;

    public QueueDaoImpl(RoomDatabase database) {
        this.database = database;
        // With OR REPLACE, an entity whose id is already in the table overwrites that row instead
        // of failing on the primary key.
        this.insertAdapter = new EntityInsertionAdapter<QueueEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `queue` (`id`,`name`,`description`,`img`,`language`,`category`,`hash`,`duration`,`date`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, QueueEntity value) {
                // Placeholders are 1-based and follow the column list, so id is 1 and date is 9.
                // Each String field is bound as NULL when unset, because the Android bindString
                // does not accept null.
                stmt.bindLong(1, value.id);
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                if (value.description == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.description);
                }
                if (value.img == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.img);
                }
                if (value.language == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.language);
                }
                if (value.category == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.category);
                }
                if (value.hash == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.hash);
                }
                if (value.duration == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.duration);
                }
                stmt.bindLong(9, value.date);
            }
        };
        // The only placeholder takes the id of the row to remove; an id with no matching row
        // deletes nothing.
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM queue where id = ?";
            }
        };
        // the statement clearing the whole queue is created but not kept
        new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM queue";
            }
        };
    }
}
