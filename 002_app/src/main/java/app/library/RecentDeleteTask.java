/*
 * Deletes one recent row by id using the DAO's shared by-id statement, inside a transaction. An id
 * with no row commits without changing anything.
 */
package app.library;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.dao.RecentDaoImpl;

public final class RecentDeleteTask implements Runnable {

    public final LibraryRepository recentRepository;
    public final int itemId;

    public RecentDeleteTask(LibraryRepository recentRepository, int itemId){
        this.recentRepository = recentRepository;
        this.itemId = itemId;
    }

    @Override
    public final void run(){
        RecentDaoImpl recentDao = (RecentDaoImpl) recentRepository.recentDatabase.recentDao();
        recentDao.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = recentDao.deleteByIdStatement.acquire();
        // Binds the statement's single placeholder before the transaction begins.
        statement.bindLong(1, itemId);
        recentDao.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            recentDao.database.setTransactionSuccessful();
        } finally {
            recentDao.database.endTransaction();
            // Released after endTransaction, even on failure, so the next acquire can reuse the
            // compiled statement.
            recentDao.deleteByIdStatement.release(statement);
        }
    }
}
