/*
 * Holds the compiled SQL for the recent table. One INSERT OR REPLACE adapter writes a whole
 * RecentEntity, one statement deletes a row by id, and one clears the table. All three are tied to
 * the RoomDatabase given to the constructor, which RecentQuery also reads through the public
 * database field. The bind positions in the adapter follow its column list, where date is second
 * and end is tenth.
 */
package app.data.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.db.RecentEntity;

public final class RecentDaoImpl implements RecentDao {
    public final RoomDatabase database;

   public final EntityInsertionAdapter<RecentEntity> insertAdapter;


    public final SharedSQLiteStatement deleteByIdStatement;

    public final SharedSQLiteStatement deleteAllStatement;

    public RecentDaoImpl(RoomDatabase database) {
        this.database = database;
        // A RecentEntity whose id already exists replaces that row, so saving the same item again
        // updates its stored values, such as date or end.
        this.insertAdapter = new EntityInsertionAdapter<RecentEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `recent` (`id`,`date`,`name`,`description`,`img`,`language`,`category`,`hash`,`duration`,`end`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RecentEntity value) {
                // id and date are primitives and are always bound. Each String field is bound as
                // NULL when unset, because bindString does not take null.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.date);
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                if (value.description == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.description);
                }
                if (value.img == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.img);
                }
                if (value.language == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.language);
                }
                if (value.category == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.category);
                }
                if (value.hash == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.hash);
                }
                if (value.duration == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.duration);
                }
                final int _tmp;
                // SQLite has no boolean type, so end is stored as 1 for true and 0 for false.
                // RecentQuery reads any nonzero value back as true.
                _tmp = value.end ? 1 : 0;
                stmt.bindLong(10, _tmp);
            }
        };
        // The only placeholder is the id to delete; an id with no row removes nothing.
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM recent where id = ?";
            }
        };
        // There is no WHERE clause, so running this removes every row in recent.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM recent";
            }
        };
    }

   }
