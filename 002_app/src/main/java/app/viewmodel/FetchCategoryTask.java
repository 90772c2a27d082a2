/*
 * Background job that fetches one category's list and publishes the outcome to a
 * CategoryViewModel's LiveData. It POSTs the category key at categoryIndex, the language, parental
 * and alphabetical preferences and the app version to the list endpoint, and parses the body into
 * a list of string maps. Success needs a non-empty list. Otherwise the error message depends on
 * the language preference or on the failure's result code.
 */
package app.viewmodel;

import app.config.ApiConfig;
import app.config.Filters;
import app.eldabex.ContentPrefs;
import app.net.CurlCode;
import app.net.HttpClient;
import app.net.RequestException;

import com.sydavel.android.App;
import com.sydavel.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class FetchCategoryTask  implements Runnable {
    public final CategoryViewModel.CategoryFilterLiveData owner;
    public final int categoryIndex;

    public FetchCategoryTask(CategoryViewModel.CategoryFilterLiveData owner, int categoryIndex) {
        this.owner = owner;
        this.categoryIndex = categoryIndex;
    }

    @Override
    public final void run() {
        CategoryViewModel.CategoryFilterLiveData owner = this.owner;
        int categoryIndex = this.categoryIndex;
        String tag = CategoryViewModel.TAG;
        ContentPrefs cp = new ContentPrefs();
        HashMap<String, String> postParams = new HashMap<>();
        // An index outside Filters.categoryKeys throws here and no value is posted.
        postParams.put("data", Filters.categoryKeys[categoryIndex]);
        postParams.put("languages", cp.getLanguages());
        postParams.put("parental", cp.getParentalFlag());
        postParams.put("alphabetical", cp.getAlphabetFlag());
        postParams.put("version", App.getVersionName());

        try {
            ArrayList<HashMap<String, String>> contentList = cp.parseList(
                    HttpClient.createWithToken().performPost(new String(ApiConfig.listEndpoint), postParams).body);
            if (contentList != null && contentList.size() > 0) {
                owner.viewModel.liveData.postValue(Resource.<ArrayList<HashMap<String, String>>>success(contentList));
            } else {
                // An empty language string gives empty_list; with any languages set,
                // empty_list_languages is shown instead.
                if (cp.getLanguages().isEmpty()) {
                    owner.viewModel.liveData.postValue(
                            Resource.<ArrayList<HashMap<String, String>>>error(R.string.empty_list, null));
                } else {
                    owner.viewModel.liveData.postValue(
                            Resource.<ArrayList<HashMap<String, String>>>error(R.string.empty_list_languages, null));
                }
            }
        } catch(RequestException e) {
            String errorTag = CategoryViewModel.TAG;
            // Only CURLE_UNSUPPORTED gets its own message; every other request failure maps to
            // error_connection.
            if (e.resultCode == CurlCode.CURLE_UNSUPPORTED) {
                owner.viewModel.liveData.postValue(
                        Resource.<ArrayList<HashMap<String, String>>>error(R.string.error_unsupported, null));
            } else {
                owner.viewModel.liveData.postValue(
                        Resource.<ArrayList<HashMap<String, String>>>error(R.string.error_connection, null));
            }
        }
    }
}
