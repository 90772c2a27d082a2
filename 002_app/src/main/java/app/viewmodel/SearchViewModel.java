/*
 * ViewModel that runs searches on the shared network executor and exposes the result as a
 * Resource-wrapped list of string maps. Its inner LiveData points back to the view model so the
 * background FetchSearchTask can post through viewModel.liveData.
 */
package app.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.executor.AppExecutors;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchViewModel extends AndroidViewModel {
    public final AppExecutors appExecutors;
    public final SearchLiveData liveData;
    public static final String TAG = "c.e.i.l";

    public SearchViewModel(@NonNull Application application) {
        super(application);
        appExecutors = AppExecutors.getInstance();
        liveData = new SearchLiveData();
    }

    /**
     * Each call queues a separate request and none is cancelled, so with overlapping searches
     * observers keep whichever result was posted last, which is not necessarily the one for the
     * latest query.
     */
    public void search(String query) {
        SearchLiveData liveData = this.liveData;
        liveData.viewModel.appExecutors.networkIo.execute(new FetchSearchTask(liveData, query));
    }

    public class SearchLiveData extends LiveData<Resource<ArrayList<HashMap<String, String>>>> {
        final SearchViewModel viewModel;

        public SearchLiveData() {
            viewModel = SearchViewModel.this;
        }

        // widened so the fetch task can publish its result
        @Override
        public void postValue(Resource<ArrayList<HashMap<String, String>>> value) {
            super.postValue(value);
        }
    }
}
