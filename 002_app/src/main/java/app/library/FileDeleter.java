/*
 * Removes one downloaded file from storage by path and then deletes its files-table row by id. The
 * path and the id are independent inputs, and a failed or impossible file deletion does not stop
 * the row deletion.
 */
package app.library;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.dao.FileDaoImpl;

import java.io.File;

public final class FileDeleter implements Runnable {

    public final FileRepository owner;
    public final String path;
    public final int fileId;

    public FileDeleter(FileRepository owner, String path, int fileId) {
        this.owner = owner;
        this.path = path;
        this.fileId = fileId;
    }

    @Override
    public final void run() {
        FileRepository repository = this.owner;
        String filePath = this.path;
        int id = this.fileId;

        // A null path throws NullPointerException from the File constructor and is caught, so the
        // database step still runs.
        try {
            File file = new File(filePath);
            if (!file.delete()) {
                file.getAbsolutePath();
            }
        } catch (NullPointerException ignored) {
        }

        FileDaoImpl dao = (FileDaoImpl) repository.filesDatabase.getFileDao();
        dao.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = dao.deleteByIdStatement.acquire();
        // Binds the id to placeholder 1 of the pooled delete statement.
        statement.bindLong(1, id);
        dao.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
            dao.deleteByIdStatement.release(statement);
        }
    }
}
