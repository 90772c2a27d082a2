/*
 * Builds the compiled statements for the favorite table and keeps them, with the database, in
 * public fields so other query and task classes can run them. The insert adapter writes one
 * FavoriteEntity as a ten-column row. The two shared statements delete one row by id or delete
 * every row. A caller of a shared statement acquires it, binds it, executes it inside a
 * transaction and then releases it.
 */
package app.data.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.db.FavoriteEntity;

public final class FavoriteDaoImpl implements FavoriteDao {

    public final RoomDatabase database;
    public final EntityInsertionAdapter<FavoriteEntity> insertAdapter;
    public final SharedSQLiteStatement deleteByIdStatement;
    public final SharedSQLiteStatement deleteAllStatement;

    public FavoriteDaoImpl(RoomDatabase database) {
        this.database = database;

        this.insertAdapter = new EntityInsertionAdapter<FavoriteEntity>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE turns a uniqueness conflict into an overwrite of the old row, so
                // inserting an entity that clashes with a stored one updates it instead of
                // throwing.
                return "INSERT OR REPLACE INTO `favorite` (`id`,`date`,`name`,`description`,`img`,`language`,`category`,`hash`,`duration`,`type`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, FavoriteEntity entity) {
                // Placeholders are 1-based and follow the column list above. Reordering one
                // without the other writes values into the wrong columns.
                statement.bindLong(1, entity.id);

                statement.bindLong(2, entity.date);

                // bindString cannot take null, so each nullable text field binds NULL explicitly.
                if(entity.name == null) statement.bindNull(3);
                else statement.bindString(3, entity.name);

                if(entity.description == null) statement.bindNull(4);
                else statement.bindString(4, entity.description);

                if(entity.img == null) statement.bindNull(5);
                else statement.bindString(5, entity.img);

                if(entity.language == null) statement.bindNull(6);
                else statement.bindString(6, entity.language);

                if(entity.category == null) statement.bindNull(7);
                else statement.bindString(7, entity.category);

                if(entity.hash == null) statement.bindNull(8);
                else statement.bindString(8, entity.hash);

                if(entity.duration == null) statement.bindNull(9);
                else statement.bindString(9, entity.duration);

                // The tenth placeholder is the type column, and it takes entity.end.
                statement.bindLong(10, entity.end);

            }
        };

        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // An id with no matching row deletes nothing and raises no error.
                return "DELETE FROM favorite where id = ?";
            }
        };

        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM favorite";
            }
        };
    }

}
