/*
 * Background job that runs one search and publishes the outcome to a SearchViewModel's LiveData.
 * It POSTs the query with the language, parental and alphabetical preferences, without the app
 * version, to the search endpoint and parses the body into a list of string maps. A non-empty list
 * becomes success and a null or empty one becomes empty_search. A RequestException becomes
 * error_unsupported or error_connection, depending on its result code.
 */
package app.viewmodel;

import app.config.ApiConfig;
import app.eldabex.ContentPrefs;
import app.net.CurlCode;
import app.net.HttpClient;
import app.net.RequestException;

import com.sydavel.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class FetchSearchTask implements Runnable {
    public final String query;
    public final SearchViewModel.SearchLiveData owner;

    public FetchSearchTask(SearchViewModel.SearchLiveData owner, String query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public final void run() {
        SearchViewModel.SearchLiveData owner = this.owner;
        String query = this.query;
        String tag = SearchViewModel.TAG;
        ContentPrefs cp = new ContentPrefs();
        HashMap<String, String> postParams = new HashMap<>();
        // The query is put in unchanged; nothing trims it or checks it for emptiness before the
        // request.
        postParams.put("query", query);
        postParams.put("languages", cp.getLanguages());
        postParams.put("parental", cp.getParentalFlag());
        postParams.put("alphabetical", cp.getAlphabetFlag());

        try {
            ArrayList<HashMap<String, String>> contentList = cp.parseList(
                    HttpClient.createWithToken().performPost(new String(ApiConfig.searchEndpoint), postParams).body);
            if (contentList != null && contentList.size() > 0) {
                owner.viewModel.liveData.postValue(Resource.<ArrayList<HashMap<String, String>>>success(contentList));
            } else {
                owner.viewModel.liveData.postValue(
                        Resource.<ArrayList<HashMap<String, String>>>error(R.string.empty_search, null));
            }
        } catch(RequestException e) {
            String errorTag = SearchViewModel.TAG;
            // Only CURLE_UNSUPPORTED gets its own message; all other failures show the connection
            // error.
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
