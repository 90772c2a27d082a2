/*
 * Deletes one queue row by id on the thread that runs it, executing the DAO's pooled delete
 * statement inside a transaction.
 */
package app.library;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.dao.QueueDaoImpl;

public final class DownloadDeleter implements Runnable {

    public final QueueRepository owner;
    public final int downloadId;

    public DownloadDeleter(QueueRepository owner, int downloadId) {
        this.owner = owner;
        this.downloadId = downloadId;
    }

    @Override
    public final void run() {
        QueueRepository repository = this.owner;
        int id = this.downloadId;
        QueueDaoImpl dao = (QueueDaoImpl) repository.queueDatabase.queueDao();
        dao.database.assertNotSuspendingTransaction();
        // Pooled statement; it is released in finally so later deletes can acquire it again.
        SupportSQLiteStatement statement = dao.deleteByIdStatement.acquire();
        statement.bindLong(1, id);
        dao.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            // Reached only if the delete did not throw; otherwise endTransaction rolls the change
            // back.
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
            dao.deleteByIdStatement.release(statement);
        }
    }
}
