/*
 * Background job that fetches the live list and publishes the outcome to a LiveViewModel's
 * LiveData. Unlike the category and search tasks, it sends only data=live to the list endpoint,
 * with no preferences or app version, then parses the body into a list of string maps.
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

public final class FetchLiveListTask implements Runnable {
    public final LiveViewModel.ResultLiveData owner;

    public FetchLiveListTask(LiveViewModel.ResultLiveData owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        LiveViewModel.ResultLiveData owner = this.owner;
        String tag = LiveViewModel.TAG;
        // ContentPrefs serves here only to parse the response.
        ContentPrefs cp = new ContentPrefs();
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("data", "live");
        try {
            ArrayList<HashMap<String, String>> contentList = cp.parseList(
                    HttpClient.createWithToken().performPost(new String(ApiConfig.listEndpoint), postParams).body);
            // A null list and an empty list are treated the same and reported as empty_list_live.
            if (contentList != null && contentList.size() > 0) {
                owner.viewModel.liveData.postValue(Resource.<ArrayList<HashMap<String, String>>>success(contentList));
            } else {
                owner.viewModel.liveData.postValue(
                        Resource.<ArrayList<HashMap<String, String>>>error(R.string.empty_list_live, null));
            }
        } catch (RequestException e) {
            String errorTag = LiveViewModel.TAG;
            // CURLE_UNSUPPORTED maps to error_unsupported; any other request failure maps to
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
