/*
 * Inserts one FileEntity through the file DAO's insert method on whatever thread runs this task,
 * with no transaction or checks of its own.
 */
package app.library;

import app.data.dao.FileDaoImpl;
import app.data.db.FileEntity;

public final class FileItemSaver implements Runnable {

    public final FileRepository owner;
    public final FileEntity file;

    public FileItemSaver(FileRepository owner, FileEntity file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public final void run() {
        FileRepository repository = this.owner;
        FileEntity f = this.file;
        ((FileDaoImpl) repository.filesDatabase.getFileDao()).insert(f);
    }
}
