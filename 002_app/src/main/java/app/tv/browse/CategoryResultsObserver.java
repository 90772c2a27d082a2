/*
 * Fills CategoryGridFragment's adapter from a Resource of stream maps. SUCCESS turns every map
 * into a Stream and applies the whole list through the fragment's diffCallback, with no cap and no
 * "more" card. ERROR swaps in an ErrorFragment carrying the message id and empties the grid.
 * LOADING and a null value show the fragment's overlay, and every non-null result first removes
 * it.
 */
package app.tv.browse;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import app.eldabex.AppUtils;
import app.text.StringUtils;
import app.tv.model.Stream;
import app.viewmodel.Resource;

import com.sydavel.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class CategoryResultsObserver implements Observer {
    public final CategoryGridFragment fragment;

    public CategoryResultsObserver(final CategoryGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object resourceObject) {
        final CategoryGridFragment categoryGridFragment = fragment;

        // Unchecked cast: any other value type throws ClassCastException.
        final Resource<ArrayList<HashMap<String, String>>> resource = (Resource<ArrayList<HashMap<String, String>>>) resourceObject;
        if (resource != null) {
            categoryGridFragment.removeOverlayFragment();

            switch (resource.status) {
                case SUCCESS:
                    // The adapter is cleared before setItems. A SUCCESS with null or empty data
                    // therefore leaves an empty grid and shows no error.
                    categoryGridFragment.adapter.clear();

                    if (resource.data != null && resource.data.size() > 0) {
                        final ArrayList<Stream> items = new ArrayList<>();
                        for (final HashMap<String, String> params : resource.data) {
                            final Stream stream = new Stream();
                            // The key mapping matches the browse rows: _id, name (capitalized),
                            // img, language, description, category, and geoblock only when
                            // present.
                            stream.id = AppUtils.hashKey(params);
                            stream.streamId = (String) params.get("_id");
                            stream.title = StringUtils.capitalizeFully((String) params.get("name"));
                            stream.imageUrl = (String) params.get("img");
                            stream.language = (String) params.get("language");
                            stream.description = (String) params.get("description");
                            stream.category = (String) params.get("category");
                            stream.alternateUrl = (params.containsKey("geoblock")) ? (String) params.get("geoblock") : null;
                            stream.setParams(params);

                            items.add(stream);
                        }

                        // setItems compares the new list against the current contents using
                        // diffCallback.
                        categoryGridFragment.adapter.setItems(items, categoryGridFragment.diffCallback);
                    }

                    categoryGridFragment.removeOverlayFragment();

                    final View view = categoryGridFragment.getView();
                    if (view != null) {
                        view.requestFocus();
                    }
                    break;

                case ERROR:
                    // Any ErrorFragment already under its class-name tag is removed before the new
                    // one is added with the resource's message id.
                    FragmentManager fragmentManager = categoryGridFragment.getParentFragmentManager();
                    ErrorFragment oldFragment = (ErrorFragment) fragmentManager.findFragmentByTag(ErrorFragment.class.getName());
                    if (oldFragment != null) {
                        fragmentManager.beginTransaction()
                                .remove(oldFragment)
                                .commit();
                    }

                    ErrorFragment fragment = new ErrorFragment();
                    Bundle args = new Bundle();
                    args.putInt("message", resource.messageId);
                    fragment.setArguments(args);
                    fragmentManager.beginTransaction()
                            .add(R.id.fragment_container, fragment, ErrorFragment.class.getName())
                            .commit();

                    categoryGridFragment.adapter.clear();

                    //reset adapter
                    categoryGridFragment.setAdapter(categoryGridFragment.adapter);
                    break;

                case LOADING:
                    // LOADING is the last case, so no break is needed.
                    categoryGridFragment.showOverlayFragment();

            }
        } else {
            categoryGridFragment.showOverlayFragment();
        }
    }
}
