/*
 * Creates a Room LiveData over all rows of the files table, refreshed when that table is
 * invalidated, and forwards each list into the repository's files mediator.
 */
package app.library;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.room.RoomSQLiteQuery;

import app.data.dao.FileDaoImpl;
import app.data.dao.FileListQuery;

import java.util.List;

public final class FileListLoader implements Runnable {

    public final FileRepository owner;

    public FileListLoader(FileRepository owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        FileRepository repository = this.owner;
        FileDaoImpl dao = (FileDaoImpl) repository.filesDatabase.getFileDao();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM files", 0);
        LiveData data = dao.database.getInvalidationTracker()
                .createLiveData(new String[]{"files"}, false, new FileListQuery(dao, query));
        MediatorLiveData files = repository.files;
        // postValue allows delivery from a background thread, and the mediator only observes this
        // source while it has active observers.
        files.addSource(data, (Observer<List>) files::postValue);
    }
}
