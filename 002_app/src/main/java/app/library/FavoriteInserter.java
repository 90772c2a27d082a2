/*
 * Inserts one FavoriteEntity through the DAO's insert adapter on the running thread, wrapped in a
 * transaction.
 */
package app.library;

import app.data.dao.FavoriteDaoImpl;
import app.data.db.FavoriteEntity;

public final class FavoriteInserter implements Runnable {

    public final FavoriteRepository owner;
    public final FavoriteEntity entry;

    public FavoriteInserter(FavoriteRepository owner, FavoriteEntity entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final void run() {
        FavoriteRepository repository = this.owner;
        FavoriteEntity favorite = this.entry;
        FavoriteDaoImpl dao = (FavoriteDaoImpl) repository.favoriteDatabase.getFavoriteDao();
        dao.database.assertNotSuspendingTransaction();
        // The insert commits only when insertAdapter.insert returns normally; a thrown exception
        // leaves the transaction unmarked and endTransaction rolls it back.
        dao.database.beginTransaction();
        try {
            dao.insertAdapter.insert(favorite);
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
        }
    }
}
