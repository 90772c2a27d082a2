/*
 * Shows the dashboard's category strip: a horizontal list whose adapter takes its labels from the
 * CategoriesMenu string array and pairs each label, by index, with an icon from categoryIcons and
 * a background colour from categoryColors. The adapter builds its icons and typeface once, in its
 * constructor, and reuses them for every row through a view holder. Picking a row starts
 * StreamsActivity with the row position as the "_id" extra.
 */
package com.sydavel.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fixedui.horizontallistview.AdapterView;
import com.fixedui.horizontallistview.HListView;
import com.sydavel.android.R;
import com.sydavel.android.StreamsActivity;

import unnamed.DisplayUtils;

/**
 * Categories Fragment
 */
public class DashboardCategoryFragment extends Fragment {

    /**
     * Backgrounds cycle through these five colours by position modulo five, so position 7 gets
     * dashboard_color3 (7 % 5 = 2).
     */
    private static final int[] categoryColors = new int[]{
            R.color.dashboard_color1,
            R.color.dashboard_color2,
            R.color.dashboard_color3,
            R.color.dashboard_color4,
            R.color.dashboard_color5
    };

    /**
     * Indexed directly by list position, so the icon at index i goes with the i-th CategoriesMenu
     * entry.
     */
    private static final int[] categoryIcons = new int[]{
            R.drawable.ic_action_tv,
            R.drawable.ic_action_globe,
            R.drawable.ic_action_armchair,
            R.drawable.ic_action_movie,
            R.drawable.ic_action_ball,
            R.drawable.ic_action_guitar,
            R.drawable.ic_action_joypad,
            R.drawable.ic_action_bug,
            R.drawable.ic_action_lab,
            R.drawable.ic_action_headphones,
            R.drawable.ic_action_yinyang,
            R.drawable.ic_action_list
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.dashboard_category_fragment, container, false);

        HListView hListView = (HListView) rootView.findViewById(R.id.listView);
        hListView.setAdapter(new CategoryAdapter(getActivity()));
        hListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        hListView.setOnItemClickListener(new AdapterView.c() {
            @Override
            public void a(int position) {
                // The position is sent as the "_id" extra. FLAG_ACTIVITY_REORDER_TO_FRONT brings a
                // running StreamsActivity forward instead of stacking a new instance.
                Intent intent = new Intent(getActivity(), StreamsActivity.class);
                intent.putExtra("_id", position);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        return rootView;
    }

    public static final class CategoryAdapter extends ArrayAdapter<String> {
        private final int iconSize;

        private final Typeface typeface;
        private final Drawable[] icons;

        public CategoryAdapter(Context context) {
            super(context, R.layout.dashboard_category_item);
            // The integer resource is read as dp and converted to pixels for the current screen,
            // giving the square edge of every icon.
            this.iconSize = (int) DisplayUtils.dpToPx(context.getResources().getInteger(
                    R.integer.category_fragment_bounds), context);
            final String[] categories = context.getResources().getStringArray(
                    R.array.CategoriesMenu);
            // Created once per adapter and applied only when a row is first inflated; recycled
            // rows keep the typeface.
            this.typeface = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Roboto-BoldCondensed.ttf");

            // The order of the string array fixes which position each label, and so each icon and
            // colour, belongs to.
            this.addAll(categories);

            // Allocated before loadIcons runs, because loadIcons writes into it.
            this.icons = new Drawable[categoryIcons.length];
            loadIcons();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder categoryViewHolder;

            // A null convertView means no recycled row is available. A new one is inflated and its
            // views are cached in a holder stored as the tag, so later calls skip findViewById.
            if (convertView == null) {
                final LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.dashboard_category_item, parent, false);
                categoryViewHolder = new CategoryViewHolder();
                categoryViewHolder.text = (TextView) convertView.findViewById(R.id.category_text);
                categoryViewHolder.background = (LinearLayout) convertView.findViewById(R.id.background);
                categoryViewHolder.text.setTypeface(typeface);
                convertView.setTag(categoryViewHolder);
            } else {
                categoryViewHolder = (CategoryViewHolder) convertView.getTag();
            }

            // Text, icon and colour are set on every call because a recycled row still shows the
            // data of its previous position.
            categoryViewHolder.text.setText(getItem(position));
            // setCompoundDrawables draws with the bounds already on the drawable, which is why
            // loadIcons calls setBounds. The top slot puts the icon above the label.
            categoryViewHolder.text.setCompoundDrawables(null, icons[position], null, null);
            categoryViewHolder.background.setBackgroundResource(
                    categoryColors[position % categoryColors.length]
            );

            return convertView;
        }

        /**
         * Loads each icon resource once and sizes it to iconSize by iconSize; the same Drawable
         * objects are then shared by all rows.
         */
        private void loadIcons() {
            for (int x = 0; x < categoryIcons.length; x++) {
                icons[x] = ResourcesCompat.getDrawable(
                        getContext().getResources(), categoryIcons[x], null);
                icons[x].setBounds(0, 0, iconSize, iconSize);
            }
        }

        final class CategoryViewHolder {
            LinearLayout background;
            TextView text;
        }
    }
}
