/*
 * ViewModel that keeps the FileRepository instance and mirrors its files list into its own items
 * LiveData.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;

import app.library.FileRepository;
import app.data.db.FileEntity;

import com.sydavel.android.App;

import java.util.List;

public class HistoryViewModel extends AndroidViewModel {
    public final FileRepository repository;
    public final MediatorLiveData<List<FileEntity>> items;

    public HistoryViewModel(@NonNull Application application) {
        super(application);

        Context context = App.appContext;
        repository = FileRepository.getInstance();

        items = new MediatorLiveData<>();
        MediatorLiveData<List<FileEntity>> resource = repository.files;
        // Null until files first emits, then mirrors each value.
        items.setValue(null);
        // The source is only observed while items has an active observer; when one attaches, it
        // receives the latest files value rather than every value emitted meanwhile.
        items.addSource(resource, items::setValue);
    }

}
