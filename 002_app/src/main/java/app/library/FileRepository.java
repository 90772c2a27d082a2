/*
 * Singleton over the files database. Construction schedules a disk scan and a main-thread list
 * load that feeds files. fileIds keeps the known ids in memory. addFile and removeFile update
 * fileIds immediately on the caller's thread, then queue the database work on the disk executor.
 */
package app.library;

import android.content.Context;

import androidx.lifecycle.MediatorLiveData;

import app.executor.AppExecutors;
import app.data.db.FileEntity;

import com.sydavel.android.App;
import com.sydavel.providers.db.FilesDatabase;

import java.util.ArrayList;
import java.util.List;

public class FileRepository {

    public static FileRepository instance;
    public final FilesDatabase filesDatabase;
    public final AppExecutors executors;
    public final MediatorLiveData<List<FileEntity>> files;
    public final ArrayList<Integer> fileIds;

    public FileRepository() {
        Context context = App.appContext;
        filesDatabase = FilesDatabase.getInstance();
        executors = AppExecutors.getInstance();
        // Only add, addAll and remove are overridden as synchronized.
        fileIds = new ArrayList<Integer>() {
            @Override
            public synchronized boolean add(Integer id) {
                return super.add(id);
            }

            @Override
            public synchronized boolean addAll(java.util.Collection<? extends Integer> ids) {
                return super.addAll(ids);
            }

            @Override
            public synchronized boolean remove(Object id) {
                return super.remove(id);
            }
        };
        files = new MediatorLiveData<>();
        executors.diskIo.execute(new FileScanner(this));
        executors.mainThread.execute(new FileListLoader(this));
    }

    public void addFile(FileEntity file){
        // The id is visible in fileIds at once, before FileItemSaver has written the row.
        fileIds.add(file.id);
        executors.diskIo.execute(new FileItemSaver(this, file));
    }

    public void removeFile(int id, String path){
        // Boxing selects remove(Object), which deletes the first element equal to id. remove(int)
        // would delete by index instead: with [7, 3], removeFile(1, ...) must not drop 3.
        fileIds.remove(Integer.valueOf(id));
        executors.diskIo.execute(new FileDeleter(this, path, id));
    }

    public static FileRepository getInstance(){

        // The outer null test skips locking once built, and the inner test keeps racing callers
        // from creating two instances.
        if(instance == null) synchronized(FileRepository.class){
            if(instance == null) instance = new FileRepository();
        }

        return instance;
    }
}
