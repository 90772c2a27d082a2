package app.library;

import android.content.Context;

import androidx.lifecycle.MediatorLiveData;

import app.data.db.RecentEntity;
import app.executor.AppExecutors;

import com.sydavel.android.App;
import com.sydavel.providers.db.RecentDatabase;

import java.util.List;

/**
 * Process-wide holder of recent items. The constructor starts a load on the main thread, so
 * items may have no value right after construction.
 */
public class LibraryRepository {

    public static LibraryRepository instance;
    public final RecentDatabase recentDatabase;
    public final AppExecutors executors;
    public final MediatorLiveData<List<RecentEntity>> items;

    public LibraryRepository() {
        Context appContext = App.appContext;
        recentDatabase = RecentDatabase.getInstance();
        executors = AppExecutors.getInstance();
        items = new MediatorLiveData<>();
        executors.mainThread.execute(new RecentLoadTask(this));
    }

    /**
     * Builds the instance on first use. The second check under the class lock stops two threads
     * from both constructing one.
     */
    public static LibraryRepository getInstance() {
        if (instance == null) {
            synchronized (LibraryRepository.class) {
                if (instance == null) {
                    instance = new LibraryRepository();
                }
            }
        }
        return instance;
    }


}
