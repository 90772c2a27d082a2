package app.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;

import app.library.FavoriteDeleter;
import app.library.FavoriteRepository;
import app.data.db.FavoriteEntity;

import com.sydavel.android.App;

import java.util.List;

public class FavoritesViewModel extends AndroidViewModel {
    public final FavoriteRepository repository;
    public final MediatorLiveData<List<FavoriteEntity>> items;

    public FavoritesViewModel(@NonNull Application application) {
        super(application);

        Context context = App.appContext;
        repository = FavoriteRepository.getInstance();

        items = new MediatorLiveData<>();
        MediatorLiveData<List<FavoriteEntity>> resource = repository.mergedFavorites;
        // Null until mergedFavorites first emits; after that, items mirrors every value unchanged.
        items.setValue(null);
        items.addSource(resource, items::setValue);
    }

    public void removeFavorite(int id) {
        FavoriteRepository repository = this.repository;
        // forget the id right away, the actual removal runs on a background executor
        repository.favoriteIds.remove(Integer.valueOf(id));
        // The database delete runs later, so items still contains the favorite until mergedFavorites
        // emits again.
        repository.executors.diskIo.execute(new FavoriteDeleter(repository, id));
    }

}
