/*
 * Attaches a Room-backed LiveData over the queue table, oldest date first, as a source of the
 * repository's queue. Room reruns QueueQuery whenever the queue table is invalidated.
 */
package app.library;

import androidx.lifecycle.MediatorLiveData;
import androidx.room.RoomSQLiteQuery;

import app.data.dao.QueueDaoImpl;
import app.data.dao.QueueQuery;
import app.data.db.QueueEntity;

import java.util.List;

public final class QueueLoadTask implements Runnable{

    public final QueueRepository queueRepository;

    public QueueLoadTask(QueueRepository queueRepository){
        this.queueRepository = queueRepository;
    }

    @Override
    public final void run() {
        MediatorLiveData<List<QueueEntity>> queue = queueRepository.queue;
        QueueDaoImpl queueDao = (QueueDaoImpl) queueRepository.queueDatabase.queueDao();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM queue ORDER BY date ASC", 0);
        // addSource is main-thread only, and QueueRepository schedules this task on the main
        // executor to meet that.
        queue.addSource(
            queueDao.database.getInvalidationTracker()
                .createLiveData(new String[]{"queue"}, false, new QueueQuery(queueDao, query)),
            new QueueObserver(queueRepository)
        );
    }
}
