/*
 * Runs the favorite DAO's argument-free delete statement inside one transaction on whichever
 * thread executes this task.
 */
package app.library;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.dao.FavoriteDaoImpl;

public final class FavoriteClearer implements Runnable {

    public final FavoriteRepository owner;

    public FavoriteClearer(FavoriteRepository owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        FavoriteDaoImpl dao = (FavoriteDaoImpl) this.owner.favoriteDatabase.getFavoriteDao();
        dao.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = dao.deleteAllStatement.acquire();
        dao.database.beginTransaction();
        try {
            // Nothing is bound; a throw here skips setTransactionSuccessful, so endTransaction
            // rolls back.
            statement.executeUpdateDelete();
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
            // Released only after the transaction ends, returning the statement to the DAO's pool.
            dao.deleteAllStatement.release(statement);
        }
    }
}
