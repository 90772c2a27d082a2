/*
 * ViewModel that mirrors QueueRepository's queue list into its own channels LiveData, which starts
 * as null and then takes each value the repository emits.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;

import app.library.QueueRepository;
import app.data.db.QueueEntity;

import com.sydavel.android.App;

import java.util.List;

public class GuideViewModel extends AndroidViewModel {
    public final MediatorLiveData<List<QueueEntity>> channels;

    public GuideViewModel(@NonNull Application application) {
        super(application);

        Context context = App.appContext;
        QueueRepository repository = QueueRepository.getInstance();

        channels = new MediatorLiveData<>();
        MediatorLiveData<List<QueueEntity>> resource = repository.queue;
        // setValue must run on the main thread, so this view model has to be created there.
        channels.setValue(null);
        channels.addSource(resource, channels::setValue);
    }

}
