/*
 * Forwards each list from the Room source into the repository's queue with postValue, so observers
 * receive it on the main thread.
 */
package app.library;

import androidx.lifecycle.Observer;

import app.data.db.QueueEntity;

import java.util.List;

public final class QueueObserver implements Observer<List<QueueEntity>>{

    public final QueueRepository queueRepository;

    public QueueObserver(QueueRepository queueRepository){
        this.queueRepository = queueRepository;
    }

    @Override
    public final void onChanged(List<QueueEntity> value){
        queueRepository.queue.postValue(value);
    }
}
