/*
 * Process-wide holder for favorites. Construction starts a disk load of favorite ids and a
 * main-thread setup of two LiveData sources. mergedFavorites then republishes whichever source
 * switchSource selects. containsHash and containsId answer membership from the in-memory
 * favoriteIds list, without touching the database.
 */
package app.library;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.preference.PreferenceManager;

import app.executor.AppExecutors;
import app.data.db.FavoriteEntity;

import com.sydavel.android.App;
import com.sydavel.providers.db.FavoriteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FavoriteRepository {

    public static FavoriteRepository instance;

    public final FavoriteDatabase favoriteDatabase;
    public final AppExecutors executors;
    public final MediatorLiveData<List<FavoriteEntity>> mergedFavorites;
    public final ArrayList<Integer> favoriteIds;

    public LiveData<List<FavoriteEntity>> filteredFavorites;
    public LiveData<List<FavoriteEntity>> favorites;

    public FavoriteRepository() {
        Context context = App.appContext;

        favoriteDatabase = FavoriteDatabase.getInstance();
        executors = AppExecutors.getInstance();

        mergedFavorites = new MediatorLiveData<>();
        // The loader adds ids on the disk executor while the main thread adds and removes them.
        favoriteIds = new ArrayList<Integer>() {
            @Override
            public synchronized boolean add(Integer id) {
                return super.add(id);
            }

            @Override
            public synchronized boolean remove(Object id) {
                return super.remove(id);
            }
        };

        SharedPreferences settings = PreferenceManager
            .getDefaultSharedPreferences(App.getAppContext());

        // The id load and the LiveData setup run on different executors, so they may finish in
        // either order.
        executors.diskIo.execute(new FavoriteLoader(this));
        executors.mainThread.execute(new FavoritesLiveDataLoader(this, settings));
    }

    public static FavoriteRepository getInstance(){

        // Double-checked creation: the outer test avoids locking once an instance exists, and the
        // inner test stops two racing callers from both constructing one.
        if(instance == null) synchronized(FavoriteRepository.class){
            if(instance == null) instance = new FavoriteRepository();
        }

        return instance;
    }

    /**
     * Detaches both sources first so that only one stays attached. MediatorLiveData refuses to
     * re-add a source with a different observer, and each method reference below creates a new
     * observer.
     */
    public void switchSource(boolean showOnly){

        mergedFavorites.removeSource(favorites);
        mergedFavorites.removeSource(filteredFavorites);

        if(showOnly) {
            // postValue delivers on the main thread. If several values are posted before delivery,
            // only the last one is kept.
            mergedFavorites.addSource(filteredFavorites, mergedFavorites::postValue);
        } else {
            mergedFavorites.addSource(favorites, mergedFavorites::postValue);
        }
    }

    /**
     * Matches only when an id equals the hash's String.hashCode. For example, "abc" checks 96354.
     * A null hash returns false.
     */
    public boolean containsHash(String hash){
        return hash != null && favoriteIds.contains(hash.hashCode());
    }

    public boolean containsId(int id){
        // The int is boxed, and contains compares by value, not by identity.
        return favoriteIds.contains(id);
    }
}
