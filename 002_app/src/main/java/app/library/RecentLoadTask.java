/*
 * Hooks a Room LiveData over the recent table, newest date first, into the repository's items.
 * Room reruns RecentQuery whenever the recent table is invalidated.
 */
package app.library;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.room.RoomSQLiteQuery;

import app.data.dao.RecentDaoImpl;
import app.data.dao.RecentQuery;

import java.util.List;

public final class RecentLoadTask implements Runnable{

    public final LibraryRepository recentRepository;

    public RecentLoadTask(LibraryRepository recentRepository){
        this.recentRepository = recentRepository;
    }

    @Override
    public final void run(){
        MediatorLiveData items = recentRepository.items;
        RecentDaoImpl recentDao = (RecentDaoImpl) recentRepository.recentDatabase.recentDao();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM recent ORDER BY date DESC", 0);
        // addSource must run on the main thread. items is raw, so the method reference is cast to
        // Observer<List> to fit.
        items.addSource(
            recentDao.database.getInvalidationTracker()
                .createLiveData(new String[]{"recent"}, false, new RecentQuery(recentDao, query)),
            (Observer<List>) recentRepository.items::postValue
        );
    }
}
