/*
 * ViewModel that loads one category on the shared network executor and exposes the outcome as a
 * Resource-wrapped list of string maps. Its inner LiveData points back to the view model so the
 * background FetchCategoryTask can post through viewModel.liveData.
 */
package app.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.executor.AppExecutors;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryViewModel extends AndroidViewModel {
    public final AppExecutors appExecutors;
    public final CategoryFilterLiveData liveData;
    public static final String TAG = "c.e.i.n";

    public CategoryViewModel(@NonNull Application application) {
        super(application);
        appExecutors = AppExecutors.getInstance();
        liveData = new CategoryFilterLiveData();
    }

    /**
     * The task uses categoryIndex as an index into Filters.categoryKeys, so it must lie within
     * that array's range.
     */
    public void loadCategory(int categoryIndex) {
        CategoryFilterLiveData liveData = this.liveData;
        liveData.viewModel.appExecutors.networkIo.execute(new FetchCategoryTask(liveData, categoryIndex));
    }

    public class CategoryFilterLiveData extends LiveData<Resource<ArrayList<HashMap<String, String>>>> {
        final CategoryViewModel viewModel;

        public CategoryFilterLiveData() {
            viewModel = CategoryViewModel.this;
        }

        // widened so the fetch task can publish its result
        @Override
        public void postValue(Resource<ArrayList<HashMap<String, String>>> value) {
            super.postValue(value);
        }
    }
}
