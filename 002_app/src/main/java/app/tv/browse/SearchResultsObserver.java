/*
 * Renders SearchViewModel results in SearchFragment. SUCCESS maps each stream map to a Stream and
 * refreshes the fragment's shared itemsAdapter through its diffCallback. It then replaces
 * resultsAdapter's contents with one ListRow titled by formatting resultsTitle with the searched
 * query. ERROR replaces the results with an empty row whose header is the resource's message
 * string. Every non-null result first removes the progress overlay.
 */
package app.tv.browse;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.eldabex.AppUtils;
import app.text.StringUtils;
import app.tv.model.Stream;
import app.tv.model.StreamPresenter;
import app.viewmodel.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Gets updated search results and displays them in UI.
 */
public final class SearchResultsObserver implements Observer {
    public final SearchFragment fragment;

    public SearchResultsObserver(final SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object resourceObject) {
        final SearchFragment searchFragment = fragment;

        // Unchecked cast: any other value type throws ClassCastException.
        final Resource<ArrayList<HashMap<String, String>>> resource = (Resource<ArrayList<HashMap<String, String>>>) resourceObject;
        if (resource != null) {
            searchFragment.hideProgress();
            switch (resource.status) {
                case SUCCESS:
                    {
                        final ArrayList<Stream> items = new ArrayList<>();
                        // A SUCCESS with null or empty data leaves resultsAdapter as it is;
                        // onQueryTextChange has already cleared it for the new text.
                        if (resource.data != null && resource.data.size() > 0) {
                            for (final HashMap<String, String> params : resource.data) {
                                final Stream stream = new Stream();
                                stream.id = AppUtils.hashKey(params);
                                stream.streamId = (String) params.get("_id");
                                stream.title = StringUtils.capitalizeFully((String) params.get("name"));
                                stream.imageUrl = (String) params.get("img");
                                stream.language = (String) params.get("language");
                                stream.description = (String) params.get("description");
                                // Unlike the browse rows, category is not copied from the map
                                // here.
                                stream.alternateUrl = (params.containsKey("geoblock")) ? (String) params.get("geoblock") : null;
                                stream.setParams(params);

                                items.add(stream);
                            }

                            //Streams adapter
                            searchFragment.itemsAdapter.setItems(items, searchFragment.diffCallback);

                            //Header
                            final String headerTitle = String.format(Locale.US, searchFragment.resultsTitle, searchFragment.query);
                            final HeaderItem headerItem = new HeaderItem(0, headerTitle);

                            final ListRow listRow = new ListRow(headerItem, searchFragment.itemsAdapter);
                            //clear old adapter data if any
                            if (searchFragment.resultsAdapter.size() != 0) {
                                searchFragment.resultsAdapter.clear();
                            }
                            //add data
                            searchFragment.resultsAdapter.add(listRow);
                        }

                        //stop displaying progress bar
                        searchFragment.hideProgress();
                    }
                    break;

                case ERROR:
                    // A new empty adapter is used, so the error row shows only its header and no
                    // cards.
                    final ArrayObjectAdapter adapter = new ArrayObjectAdapter(new StreamPresenter());

                    //Header
                    final String headerTitle = searchFragment.getString(resource.messageId);
                    final HeaderItem headerItem = new HeaderItem(0, headerTitle);

                    final ListRow listRow = new ListRow(headerItem, adapter);

                    //clear old adapter data
                    searchFragment.resultsAdapter.clear();
                    //add data
                    searchFragment.resultsAdapter.add(listRow);
                    break;

                case LOADING:
                    searchFragment.showError();
            }
        } else {
            searchFragment.showError();
        }
    }
}
