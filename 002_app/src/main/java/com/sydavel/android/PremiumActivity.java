/*
 * Shows a premium upgrade screen: a list of feature rows and a purchase button. onCreate inflates
 * the screen and registers a one-time layout listener. After the list's first layout, the listener
 * measures the list's height, builds PremiumListAdapter with it, and unregisters. The adapter
 * inflates separate layouts for the first, middle and last rows and makes the first row at least
 * 600 px tall. It fills each row from resource arrays indexed by position, and a clickable area in
 * a row smooth-scrolls the list. showPrice sets the button label from product details or from a
 * cached price.
 */
package com.sydavel.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydavel.providers.DbVendingAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumActivity extends BaseActivity {

    private Button purchaseButton;

    private JSONObject productJson;

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2130903161);

        listView = (ListView)findViewById(R.id.list_view);
        // The adapter needs the list's measured height, which is not known until layout has run.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        //set back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setToolbarTitle(2131296567);
        setActionBarColor(2131689486);
        setStatusBarColor(2131689665);

        //holds purchase button
        purchaseButton = (Button)findViewById(R.id.purchase_button);
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            final ListView listView = PremiumActivity.this.listView;
            // The whole list height becomes the first row's height, so that row fills the visible
            // list.
            final int firstItemHeight = listView.getHeight();

            final String[] strings = getResources().getStringArray(2131361799);
            PremiumListAdapter adapter = new PremiumListAdapter(PremiumActivity.this, strings, listView, firstItemHeight);
            listView.setAdapter(adapter);

            // Unregistering keeps later layout passes from building and setting a new adapter.
            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    /**
     * Expects a JSONObject and reads the price under a key taken from a string resource. When the
     * argument is null it falls back to the price stored by DbVendingAdapter, and if that is null
     * too it shows a short toast. A JSONException is swallowed and the button keeps its text.
     */
    public final void showPrice(Object productDetails) {
        try {
            if (productDetails != null) {
                productJson = (JSONObject) productDetails;

                Double price = productJson.getDouble(getString(2131296502));
                final String priceString = String.format(getString(2131296569), price);

                purchaseButton.setText(getString(2131296382));
            } else {
                // fall back to the cached price
                String priceFromCache = DbVendingAdapter.getInstance().getPrice(getContentResolver());
                if (priceFromCache != null) {
                    final String priceString = String.format(getString(2131296569), priceFromCache);
                    purchaseButton.setText(getString(2131296382));
                } else {
                    // no cached price either
                    Toast.makeText(getApplicationContext(), getString(2131296384), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException ignored) {
        }
    }

    public void onBuyPressed(View v) {

    }

    /**
     * Rows are rebuilt from parallel arrays by position. getView indexes descriptions, imageResIds
     * and titleResIds with the list position, so each of those arrays needs at least as many
     * entries as the titles array.
     */
    static final class PremiumListAdapter extends ArrayAdapter<String> {

        private final String[] descriptions;
        private final ListView listView;
        private final int[] imageResIds;
        private final int firstItemHeight;
        private final int[] titleResIds;
        private final int scrollDistance;

        public PremiumListAdapter(Context context, String[] strings, ListView listView, int firstItemHeight) {
            super(context, android.R.layout.simple_list_item_1, strings);
            this.listView = listView;
            // Minimum of 600 px: a measured 400 gives 600, and 900 stays 900.
            this.firstItemHeight = firstItemHeight > 600 ? firstItemHeight : 600;
            // Uses the measured height: 700 gives 700 - 700 / 7 = 600 px.
            this.scrollDistance = firstItemHeight - firstItemHeight / 7;
            this.descriptions = context.getResources().getStringArray(2131361798);

            final TypedArray icons = context.getResources().obtainTypedArray(2131361812);
            final TypedArray backgrounds = context.getResources().obtainTypedArray(2131361811);

            final int length = icons.length();
            imageResIds = new int[length];
            titleResIds = new int[length];

            for (int i = 0; i < length; ++i) {
                // A missing entry yields 0 as the resource id.
                imageResIds[i] = backgrounds.getResourceId(i, 0);
                titleResIds[i] = icons.getResourceId(i, 0);
            }

            // TypedArrays are pooled, so they are recycled once the ids are copied into plain
            // arrays.
            icons.recycle();
            backgrounds.recycle();
        }

        @Override
        public final int getViewTypeCount() {
            // Must match the three codes returned by getItemViewType, so that ListView recycles a
            // row only into a row of the same type.
            return 3;
        }

        @Override
        public final int getItemViewType(final int position) {
            final int lastPosition = getCount() - 1;
            // For 5 items the types are 0, 1, 1, 1, 2; a single item is type 0 because position 0
            // is checked first.
            return position == 0 ? 0 : position == lastPosition ? 2 : 1;
        }

        @Override
        public final View getView(final int position, View view, final ViewGroup parent) {
            final RowHolder holder;
            final int type = getItemViewType(position);

            // A new row is inflated for its type and its child views are cached in the tag; a
            // recycled row reuses that holder.
            if (view == null) {
                switch (type) {
                    case 0:
                        view = ((LayoutInflater) parent.getContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                2130903159, parent, false);
                        break;
                    case 1:
                        view = ((LayoutInflater) parent.getContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                2130903162, parent, false);
                        break;
                    case 2:
                        view = ((LayoutInflater) parent.getContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                2130903160, parent, false);
                        break;
                    default:
                        break;
                }

                holder = new RowHolder();
                holder.titleView = (TextView)view.findViewById(R.id.tv_title);
                holder.subtitleView = (TextView)view.findViewById(R.id.tv_description);
                holder.backgroundLayout = (LinearLayout)view.findViewById(R.id.item_background);
                holder.clickLayout = (LinearLayout)view.findViewById(R.id.ll_waiting_translation);
                holder.iconView = (ImageView)view.findViewById(R.id.item_image);

                // Only layouts that contain this area get the scroll-on-click behaviour.
                if (holder.clickLayout != null)
                    holder.clickLayout.setOnClickListener(scrollClickListener);

                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }

            // Runs on every bind, so a recycled first row is also given the height.
            if (type == 0 && firstItemHeight != 0) {
                final AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
                layoutParams.height = firstItemHeight;
            }

            holder.titleView.setText(getItem(position));
            holder.subtitleView.setText(descriptions[position]);

            // Background and icon are optional and are set only when the inflated layout has them.
            if (holder.backgroundLayout != null)
                holder.backgroundLayout.setBackgroundResource(imageResIds[position]);

            if (holder.iconView != null)
                holder.iconView.setImageResource(titleResIds[position]);

            return view;
        }

        private final View.OnClickListener scrollClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Scrolls down by scrollDistance over 500 ms.
                listView.smoothScrollBy(scrollDistance, 500);
            }
        };
    }

    /**
     * Holds one row's child views so that rebinding a row skips findViewById; some fields are null
     * when the row layout lacks that view.
     */
    static final class RowHolder {
        TextView titleView;
        TextView subtitleView;
        LinearLayout backgroundLayout;
        LinearLayout clickLayout;
        ImageView iconView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
