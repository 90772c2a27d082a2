/*
 * ViewModel holding the shared executors and one LiveData of Resource-wrapped lists of string maps
 * for the category list. The inner LiveData keeps a reference to its enclosing view model, and a
 * FetchCategoryListTask reaches the view model's liveData through that reference to publish its
 * result from a background thread.
 */
package app.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.executor.AppExecutors;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryListViewModel extends AndroidViewModel {
    public final AppExecutors appExecutors;
    public final CategoryLiveData liveData;
    public static final String TAG = "c.e.i.m";

    public CategoryListViewModel(@NonNull Application application) {
        super(application);
        appExecutors = AppExecutors.getInstance();
        liveData = new CategoryLiveData();
    }

    public class CategoryLiveData extends LiveData<Resource<ArrayList<HashMap<String, String>>>> {
        final CategoryListViewModel viewModel;

        public CategoryLiveData() {
            viewModel = CategoryListViewModel.this;
        }

        // widened so the fetch task can publish its result
        @Override
        public void postValue(Resource<ArrayList<HashMap<String, String>>> value) {
            super.postValue(value);
        }
    }
}
