/*
 * Writes one QueueEntity through the queue DAO's insert adapter inside a transaction, committing
 * only if the insert completes.
 */
package app.library;

import app.data.dao.QueueDaoImpl;
import app.data.db.QueueEntity;

public final class QueueInsertTask implements Runnable{

    public final QueueRepository queueRepository;
    public final QueueEntity queueItem;

    public QueueInsertTask(QueueRepository queueRepository, QueueEntity queueItem){
        this.queueRepository = queueRepository;
        this.queueItem = queueItem;
    }

    @Override
    public final void run(){
        // The cast exposes the database and insert adapter. If queueDao() returns another type,
        // this line throws ClassCastException.
        QueueDaoImpl queueDao = (QueueDaoImpl) queueRepository.queueDatabase.queueDao();
        queueDao.database.assertNotSuspendingTransaction();
        queueDao.database.beginTransaction();
        try {
            queueDao.insertAdapter.insert(queueItem);
            // If insert throws, this line is skipped and endTransaction rolls back.
            queueDao.database.setTransactionSuccessful();
        } finally {
            queueDao.database.endTransaction();
        }
    }
}
