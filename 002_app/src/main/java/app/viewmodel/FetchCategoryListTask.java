/*
 * Background job that fetches the entries of one category and publishes the outcome to a
 * CategoryListViewModel's LiveData. It POSTs the category key chosen by categoryIndex, the
 * language, parental and alphabetical preferences and the app version to the category list
 * endpoint, then parses the body into a list of string maps. A non-empty list is posted as
 * success. A null or empty list gives the empty_list message, and any RequestException gives
 * error_connection.
 */
package app.viewmodel;

import app.config.ApiConfig;
import app.config.Filters;
import app.eldabex.ContentPrefs;
import app.net.HttpClient;
import app.net.RequestException;

import com.sydavel.android.App;
import com.sydavel.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class FetchCategoryListTask implements Runnable {
    public final CategoryListViewModel.CategoryLiveData owner;
    public final int categoryIndex;

    public FetchCategoryListTask(CategoryListViewModel.CategoryLiveData owner, int categoryIndex) {
        this.owner = owner;
        this.categoryIndex = categoryIndex;
    }

    @Override
    public final void run() {
        CategoryListViewModel.CategoryLiveData owner = this.owner;
        int categoryIndex = this.categoryIndex;
        String tag = CategoryListViewModel.TAG;
        ContentPrefs cp = new ContentPrefs();
        HashMap<String, String> postParams = new HashMap<>();
        // An index outside Filters.categoryKeys throws here, before any request is made, and
        // nothing is posted.
        postParams.put("data", Filters.categoryKeys[categoryIndex]);
        postParams.put("languages", cp.getLanguages());
        postParams.put("parental", cp.getParentalFlag());
        postParams.put("alphabetical", cp.getAlphabetFlag());
        postParams.put("version", App.getVersionName());

        try {
            ArrayList<HashMap<String, String>> contentList = cp.parseList(
                    HttpClient.createWithToken().performPost(new String(ApiConfig.categoryListEndpoint), postParams).body);
            if (contentList != null && contentList.size() > 0) {
                owner.viewModel.liveData.postValue(Resource.<ArrayList<HashMap<String, String>>>success(contentList));
            } else {
                owner.viewModel.liveData.postValue(
                        Resource.<ArrayList<HashMap<String, String>>>error(R.string.empty_list, null));
            }
        } catch(RequestException e) {
            String errorTag = CategoryListViewModel.TAG;
            owner.viewModel.liveData.postValue(
                    Resource.<ArrayList<HashMap<String, String>>>error(R.string.error_connection, null));
        }
    }
}
