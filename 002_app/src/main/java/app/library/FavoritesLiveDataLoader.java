/*
 * Builds two Room LiveData streams over the favorite table, one ordered by date and one by name,
 * stores both on the repository, and connects exactly one of them to mergedFavorites according to
 * a boolean preference.
 */
package app.library;

import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.room.RoomSQLiteQuery;

import app.data.dao.FavoriteDaoImpl;
import app.data.dao.FavoriteListQuery;
import app.data.dao.FavoriteSnapshotQuery;

import java.util.List;

public final class FavoritesLiveDataLoader implements Runnable {
    public final FavoriteRepository owner;
    public final SharedPreferences preferences;

    public FavoritesLiveDataLoader(FavoriteRepository owner, SharedPreferences preferences) {
        this.owner = owner;
        this.preferences = preferences;
    }

    @Override
    public final void run() {
        FavoriteRepository repository = this.owner;
        SharedPreferences prefs = this.preferences;
        FavoriteDaoImpl dateDao = (FavoriteDaoImpl) repository.favoriteDatabase.getFavoriteDao();
        RoomSQLiteQuery dateQuery = RoomSQLiteQuery.acquire("SELECT * FROM favorite ORDER BY date ASC", 0);
        // Room re-runs the query when the favorite table is invalidated while the LiveData is
        // observed; false means the query runs outside a transaction.
        repository.favorites = dateDao.database.getInvalidationTracker()
                .createLiveData(new String[]{"favorite"}, false, new FavoriteListQuery(dateDao, dateQuery));
        FavoriteDaoImpl nameDao = (FavoriteDaoImpl) repository.favoriteDatabase.getFavoriteDao();
        RoomSQLiteQuery nameQuery = RoomSQLiteQuery.acquire("SELECT * FROM favorite ORDER BY name ASC", 0);
        repository.filteredFavorites = nameDao.database.getInvalidationTracker()
                .createLiveData(new String[]{"favorite"}, false, new FavoriteSnapshotQuery(nameDao, nameQuery));
        MediatorLiveData mediator;
        LiveData source;
        Observer observer;
        // With the preference unset the default false applies, so the date-ordered favorites feed
        // the mediator; true selects the name-ordered list.
        if (prefs.getBoolean("com.sydavel.android.preferences.content.alphabet", false)) {
            mediator = repository.mergedFavorites;
            source = repository.filteredFavorites;
            observer = (Observer<List>) mediator::postValue;
        } else {
            mediator = repository.mergedFavorites;
            source = repository.favorites;
            observer = (Observer<List>) mediator::postValue;
        }
        // postValue lets updates arrive from a background thread, and the mediator observes its
        // source only while it has active observers itself.
        mediator.addSource(source, observer);

    }
}
