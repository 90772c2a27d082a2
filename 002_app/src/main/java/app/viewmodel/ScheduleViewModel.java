/*
 * ViewModel that keeps the LibraryRepository instance and mirrors its items list of RecentEntity
 * rows into its own LiveData.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;

import app.library.LibraryRepository;
import app.data.db.RecentEntity;

import com.sydavel.android.App;

import java.util.List;

public class ScheduleViewModel extends AndroidViewModel {
    public final LibraryRepository repository;
    public final MediatorLiveData<List<RecentEntity>> items;

    public ScheduleViewModel(@NonNull Application application) {
        super(application);

        Context context = App.appContext;
        repository = LibraryRepository.getInstance();

        items = new MediatorLiveData<>();
        MediatorLiveData<List<RecentEntity>> resource = repository.items;
        // Null until items first emits, then mirrors each value.
        items.setValue(null);
        // Mirroring happens only while items has an active observer.
        items.addSource(resource, items::setValue);
    }

}
