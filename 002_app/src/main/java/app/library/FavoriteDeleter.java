/*
 * Deletes one favorite row by its id on the running thread, using the DAO's pooled statement
 * within a transaction.
 */
package app.library;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.dao.FavoriteDaoImpl;

public final class FavoriteDeleter implements Runnable {

    public final FavoriteRepository owner;
    public final int favoriteId;

    public FavoriteDeleter(FavoriteRepository owner, int favoriteId) {
        this.owner = owner;
        this.favoriteId = favoriteId;
    }

    @Override
    public final void run() {
        FavoriteRepository repository = this.owner;
        int id = this.favoriteId;
        FavoriteDaoImpl dao = (FavoriteDaoImpl) repository.favoriteDatabase.getFavoriteDao();
        dao.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = dao.deleteByIdStatement.acquire();
        // Binds the id to placeholder 1.
        statement.bindLong(1, id);
        dao.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            dao.database.setTransactionSuccessful();
        } finally {
            // The transaction ends before the statement is released; an exception from the delete
            // leaves the transaction unmarked, so it rolls back.
            dao.database.endTransaction();
            dao.deleteByIdStatement.release(statement);
        }
    }
}
