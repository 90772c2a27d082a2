/*
 * ViewModel that loads the live list on the shared network executor and exposes it as a
 * Resource-wrapped list of string maps. Its inner LiveData points back to the view model so the
 * background FetchLiveListTask can post through viewModel.liveData.
 */
package app.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.executor.AppExecutors;

import java.util.ArrayList;
import java.util.HashMap;

public class LiveViewModel extends AndroidViewModel {
    public final AppExecutors appExecutors;
    public final ResultLiveData liveData;
    public static final String TAG = "c.e.i.h";

    public LiveViewModel(@NonNull Application application) {
        super(application);
        appExecutors = AppExecutors.getInstance();
        liveData = new ResultLiveData();
    }

    /**
     * Each call queues a separate fetch and nothing cancels an earlier one, so observers keep
     * whichever result is posted last.
     */
    public void loadLive() {
        ResultLiveData liveData = this.liveData;
        liveData.viewModel.appExecutors.networkIo.execute(new FetchLiveListTask(liveData));
    }

    public class ResultLiveData extends LiveData<Resource<ArrayList<HashMap<String, String>>>> {
        final LiveViewModel viewModel;

        public ResultLiveData() {
            viewModel = LiveViewModel.this;
        }

        // widened so the fetch task can publish its result
        @Override
        public void postValue(Resource<ArrayList<HashMap<String, String>>> value) {
            super.postValue(value);
        }
    }
}
