/*
 * Shows one category's content on a TV screen: onCreate reads the category id from the launch
 * intent, attaches a ContentFragment for it once, and sets that category's icon on the languages
 * button. The languages button opens settings for a result, and onActivityResult then restarts the
 * fragment's loader so the list reflects the changed settings. The search button opens search for
 * the same category. playStream starts the player with an encoded item and records that item in
 * watch history.
 */
package com.sydavel.tv;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.sydavel.android.R;
import com.sydavel.services.BillingService;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import unnamed.AppUtils;
import unnamed.ContentFragment;
import unnamed.WatchHistoryStore;

public class StreamsActivity extends LeanbackActivity {

    private int categoryId;

    /**
     * Request code that ties the settings launch in the click listener to the reload branch in
     * onActivityResult, so both places must use this same value.
     */
    private int settingsRequestCode = 39;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.action_languages:
                    Intent settingsIntent = new Intent(StreamsActivity.this, SettingsActivity.class);
                    settingsIntent.putExtra("id", 10);
                    startActivityForResult(settingsIntent, settingsRequestCode);
                    break;

                case R.id.action_search:
                    Intent searchIntent = new Intent(StreamsActivity.this, SearchActivity.class);
                    searchIntent.putExtra("id", categoryId);
                    startActivity(searchIntent);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_streams_layout);

        final Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // When extras exist but have no "id" key, getInt still returns 0, which matches the
            // no-extras branch.
            categoryId = intent.getExtras().getInt("id");
        } else {
            categoryId = 0;
        }

        // On recreation the fragment manager restores the fragment under the same tag, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            final ContentFragment contentFragment = ContentFragment.newInstance(categoryId);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, contentFragment, ContentFragment.class.getName()).commit();
        }

        ImageButton load_more = findViewById(R.id.action_languages);
        ImageButton search = findViewById(R.id.action_search);
        TypedArray icons = getResources().obtainTypedArray(R.array.categories_tv_view_icons);

        // The category id is also the index into the icon array, so category 3 shows the fourth
        // icon.
        load_more.setImageResource(icons.getResourceId(categoryId, 0));
        icons.recycle();
        search.setOnClickListener(clickListener);
        load_more.setOnClickListener(clickListener);
        isAdFree = BillingService.isPremium(this);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == settingsRequestCode) {

            final ContentFragment fragment = (ContentFragment) getSupportFragmentManager().findFragmentByTag(ContentFragment.class.getName());

            if (fragment != null) {
                // The fragment itself is passed as the loader callbacks, and restarting loader 577
                // throws away its cached result and queries again.
                fragment.getLoaderManager().restartLoader(577, null, fragment);
            }

        }
    }

    public final void playStream(final String data) {
        Intent load = new Intent(this, PlayerOverlayActivity.class);
        load.putExtra("item", data);
        load.putExtra("id", categoryId);
        preloadInterstitial();
        startActivityForResult(load, 83);
        WatchHistoryStore.open();
        // The encoded string that goes to the player is converted back with AppUtils.decodeItem,
        // so the history store gets it in map form.
        WatchHistoryStore.save(getContentResolver(),AppUtils.decodeItem(data));
    }
}
