/*
 * Deletes every recent row through the DAO's shared delete-all statement, inside a transaction.
 */
package app.library;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.dao.RecentDaoImpl;

public final class RecentClearTask implements Runnable {

    public final LibraryRepository recentRepository;

    public RecentClearTask(LibraryRepository recentRepository){
        this.recentRepository = recentRepository;
    }

    @Override
    public final void run(){
        RecentDaoImpl recentDao = (RecentDaoImpl) recentRepository.recentDatabase.recentDao();
        recentDao.database.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally, so the shared compiled
        // statement is handed back even if the delete throws.
        SupportSQLiteStatement statement = recentDao.deleteAllStatement.acquire();
        recentDao.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            // If the delete throws, this is skipped and endTransaction rolls back.
            recentDao.database.setTransactionSuccessful();
        } finally {
            recentDao.database.endTransaction();
            recentDao.deleteAllStatement.release(statement);
        }
    }
}
