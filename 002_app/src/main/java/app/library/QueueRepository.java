/*
 * Singleton that exposes the queue table as LiveData. Construction schedules QueueLoadTask on the
 * main executor to attach the Room source. removeFromQueue hands deletions to the disk executor.
 */
package app.library;

import android.content.Context;

import androidx.lifecycle.MediatorLiveData;

import app.executor.AppExecutors;
import app.data.db.QueueEntity;

import com.sydavel.android.App;
import com.sydavel.providers.db.QueueDatabase;

import java.util.List;

public class QueueRepository {

    /**
     * volatile makes the unlocked check in getInstance see a fully constructed instance.
     */
    public static volatile QueueRepository instance;
    public final QueueDatabase queueDatabase;
    public final AppExecutors executors;
    public MediatorLiveData<List<QueueEntity>> queue;

    public QueueRepository() {
        Context context = App.appContext;
        queueDatabase = QueueDatabase.getInstance();
        executors = AppExecutors.getInstance();
        queue = new MediatorLiveData<>();
        executors.mainThread.execute(new QueueLoadTask(this));
    }

    public void removeFromQueue(int queueId){
        // Returns immediately; DownloadDeleter removes the entry later on the disk executor.
        executors.diskIo.execute(new DownloadDeleter(this, queueId));
    }

    public static QueueRepository getInstance(){

        if(instance == null) synchronized(QueueRepository.class){
            if(instance == null) instance = new QueueRepository();
        }

        return instance;
    }
}
