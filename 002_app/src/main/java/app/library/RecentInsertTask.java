/*
 * Inserts one RecentEntity through the recent DAO's insert adapter inside a transaction.
 */
package app.library;

import app.data.dao.RecentDaoImpl;
import app.data.db.RecentEntity;

public final class RecentInsertTask implements Runnable {

    public final LibraryRepository recentRepository;
    public final RecentEntity recentItem;

    public RecentInsertTask(LibraryRepository recentRepository, RecentEntity recentItem){
        this.recentRepository = recentRepository;
        this.recentItem = recentItem;
    }

    @Override
    public final void run(){
        // The cast reaches the public database and insertAdapter; it fails if recentDao() is not a
        // RecentDaoImpl.
        RecentDaoImpl recentDao = (RecentDaoImpl) recentRepository.recentDatabase.recentDao();
        recentDao.database.assertNotSuspendingTransaction();
        recentDao.database.beginTransaction();
        try {
            recentDao.insertAdapter.insert(recentItem);
            // Skipped when insert throws, so endTransaction rolls back.
            recentDao.database.setTransactionSuccessful();
        } finally {
            recentDao.database.endTransaction();
        }
    }
}
