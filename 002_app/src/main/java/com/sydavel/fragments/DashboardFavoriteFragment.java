/*
 * Shows saved favourites in a horizontal list fed by a CursorLoader over
 * Favorite.Favorites.CONTENT_URI. After the first layout pass, when the list has a size, the
 * fragment builds one of two adapters and only then starts the loader: PairedFavoriteAdapter
 * stacks two favourites per row, and SingleFavoriteAdapter shows one per row when the layout holds
 * the landscape marker view. A long press records the favourite's cursor index and view in the
 * fragment and starts a contextual action mode whose play, share and delete actions read that
 * cursor row. The adapters reach the fragment through a weak reference and use its fields
 * directly.
 */
package com.sydavel.fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fixedui.horizontallistview.HListView;
import com.sydavel.android.BaseActivity;
import com.sydavel.android.ListDashboardActivity;
import com.sydavel.android.R;
import com.sydavel.providers.DbAdapter;
import com.sydavel.providers.Favorite;
import com.mopub.volley.toolbox.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import unnamed.VolleySingleton;

/**
 * Favorite Fragment
 */
public class DashboardFavoriteFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Each favourite's background is picked by cursor index modulo seven. bindView, the touch
     * handlers and onDestroyActionMode all use that same index, so a highlight is always restored
     * to the matching gradient.
     */
    private static final Integer[] gradients = new Integer[]{
            R.drawable.gradient_01_op,
            R.drawable.gradient_01,
            R.drawable.gradient_02,
            R.drawable.gradient_03,
            R.drawable.gradient_04,
            R.drawable.gradient_05,
            R.drawable.gradient_06
    };

    private final String[] fromColumns = new String[]{
            "name",
            "description",
            "category",
            "language",
            "img"
    };

    private final int[] toViewIds = new int[]{
            R.id.name,
            R.id.category,
            R.id.category,
            R.id.language,
            R.id.image
    };

    /**
     * Cursor row index of the long-pressed favourite, not the list row. In paired mode, position p
     * holds rows 2p and 2p+1.
     */
    private int selectedPosition;
    /**
     * 1 selects the paired adapter and 2 the single one; it is set in onCreateView before
     * layoutListener reads it.
     */
    private int layoutMode;
    private PairedFavoriteAdapter pairedAdapter;
    private SingleFavoriteAdapter singleAdapter;
    private ActionMode actionMode;
    /**
     * The gradient view whose background was swapped for the press highlight; it is restored when
     * the action mode ends.
     */
    private View selectedView;
    /**
     * True while the contextual action mode is shown; both onTouch handlers give no press feedback
     * while it is set.
     */
    private boolean actionModeActive = false;
    private TextView emptyText;
    private HListView listView;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public final void onGlobalLayout() {
            // Removing the listener at once means the adapter is built and the loader started only
            // on the first layout pass. By then listView has its measured width and height, which
            // both adapter constructors divide into item sizes.
            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            switch (layoutMode){
                case 1:
                    pairedAdapter = new PairedFavoriteAdapter(getActivity(), fromColumns, toViewIds, DashboardFavoriteFragment.this);
                    break;
                case 2:
                    singleAdapter = new SingleFavoriteAdapter(getActivity(), fromColumns, toViewIds, DashboardFavoriteFragment.this);
                    break;
                default:
                    pairedAdapter = new PairedFavoriteAdapter(getActivity(), fromColumns, toViewIds, DashboardFavoriteFragment.this);
            }

            // Started after the adapter exists, so onLoadFinished has an adapter to hand the
            // cursor to. onCreateLoader builds the same loader whatever the id.
            getLoaderManager().initLoader(1, null, DashboardFavoriteFragment.this);
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.streamsactivity_context_menu, menu);
            // Setting the flag here stops touch feedback while the bar is up.
            actionModeActive = true;
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu needs no update.
            return false;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // getItem on a cursor adapter moves the shared cursor to selectedPosition and returns
            // it, so the column reads below come from the long-pressed favourite. Column numbers
            // follow the projection in onCreateLoader: 0 _id, 1 hash, 2 name, 4 category, 6 img.
            Cursor cursor = null;

            // In paired mode selectedPosition is already a cursor index (2p or 2p+1), so it is
            // passed to getItem unchanged.
            if (singleAdapter != null) {
                cursor = (Cursor) singleAdapter.getItem(selectedPosition);
            } else if (pairedAdapter != null) {
                cursor = (Cursor) pairedAdapter.getItem(selectedPosition);
            }

            if (cursor != null) {
                switch (menuItem.getItemId()) {
                    case R.id.play:
                        final HashMap<String, String> hashMap = new HashMap<>();
                        // The stream map carries the hash column under the "_id" key, not the row
                        // id.
                        hashMap.put("_id", cursor.getString(1));
                        hashMap.put("name", cursor.getString(2));
                        hashMap.put("category", cursor.getString(4));
                        ((BaseActivity) getActivity()).playStream(hashMap);
                        mode.finish();
                        return true;
                    case R.id.share:
                        final BaseActivity activity = (BaseActivity) getActivity();
                        // The share_stream format receives the name, hash and category, in that
                        // order.
                        final String shareText = String.format(activity.getString(R.string.share_stream),
                                cursor.getString(2), cursor.getString(1), cursor.getString(4));
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        activity.startActivity(Intent.createChooser(intent,
                                activity.getString(R.string.share_using)));
                        mode.finish();
                        return true;
                    case R.id.trash:
                        // Deletion goes by column 0, the row _id, whereas play and share use the
                        // hash.
                        DbAdapter.getInstance().deleteFavorite(getActivity().getContentResolver(), cursor.getInt(0));
                        mode.finish();
                        return true;
                }
            }

            // Reached when there is no adapter or cursor, or when the item is not one of the three
            // handled; the mode stays open.
            return false;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // Runs whether the mode ends through an action, through the user closing it, or
            // through onPause finishing it. Clearing actionMode lets the next long press start a
            // new mode.
            actionModeActive = false;
            actionMode = null;

            if (selectedView != null) {
                // Puts back the gradient that bindView gives this cursor index, undoing the
                // selector drawable set on press.
                selectedView.setBackgroundResource(gradients[selectedPosition % gradients.length]);
                selectedView = null;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        View rootView = inflater.inflate(R.layout.dashboard_favorite_fragment, container, false);
        // A layout that contains favorites_orientation_landscape picks single mode (2); without
        // it, paired mode (1) is used.
        layoutMode = (rootView.findViewById(R.id.favorites_orientation_landscape)) == null ? 1 : 2;
        listView = (HListView) rootView.findViewById(R.id.listView);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Adapter creation is deferred to layoutListener because the list has no size yet at this
        // point.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        TextView tvHeadline = (TextView) rootView.findViewById(R.id.favorites_text_headline);
        emptyText = (TextView) rootView.findViewById(R.id.emptyView);
        ImageButton ibArrow = (ImageButton) rootView.findViewById(R.id.favorites_button_arrow_headline);
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Medium.ttf");
        tvHeadline.setTypeface(typeface);

        ibArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(getActivity(), ListDashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("ListDashboardActivity", 0);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the contextual bar if actionModeActive is still true when the fragment comes
        // back.
        if(actionModeActive){
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // finish() ends the mode through onDestroyActionMode, which clears the highlight and the
        // actionMode reference.
        if(actionMode != null){
            actionMode.finish();
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Other code relies on this column order. onActionItemClicked and both bindView methods
        // read columns 0, 1, 2, 4 and 6 by number, so inserting or reordering names here shifts
        // what they read.
        final String[] projection = new String[] {
                "_id",
                "hash",
                "name",
                "description",
                "category",
                "language",
                "img"
        };
        // With no selection or sort order, every favourite is loaded in the provider's default
        // order.
        return new CursorLoader(getActivity(), Favorite.Favorites.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Whichever adapter layoutListener built receives the new cursor and is set on the list
        // each time a load finishes.
        if (singleAdapter != null) {
            singleAdapter.swapCursor(cursor);
            listView.setAdapter(singleAdapter);
        } else if(pairedAdapter != null) {
            pairedAdapter.swapCursor(cursor);
            listView.setAdapter(pairedAdapter);
        }

        // The empty text replaces the list when the list reports no items, and the list returns
        // once it has some.
        if(listView.getCount() == 0){
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor keeps the adapter from holding a cursor the loader is about to
        // close.
        if (singleAdapter != null) {
            singleAdapter.swapCursor(null);
        } else if(pairedAdapter != null) {
            pairedAdapter.swapCursor(null);
        }
    }

    /**
     * Shows two favourites per list row: row p shows cursor row 2p on top and 2p+1 below. getCount
     * halves the cursor count to match, and the touch and long-click handlers turn the position
     * back into cursor indices by doubling.
     */
    static final class PairedFavoriteAdapter extends SimpleCursorAdapter implements View.OnLongClickListener, View.OnTouchListener {

        /**
         * Weak, so the adapter does not keep a destroyed fragment alive; bindView, onTouch and
         * onLongClick each check for null before using it.
         */
        final WeakReference<DashboardFavoriteFragment> fragmentRef;
        /**
         * One LayoutParams instance per slot is shared by every row; both are sized from the list
         * at construction time.
         */
        final RelativeLayout.LayoutParams upperParams;
        final RelativeLayout.LayoutParams lowerParams;

        final Typeface typeface;

        public PairedFavoriteAdapter(final Context context, final String[] from,
                                     final int[] to, final DashboardFavoriteFragment fragment) {
            // The cursor starts null; onLoadFinished supplies it through swapCursor.
            super(context, R.layout.dashboard_favorite_item, null, from, to,
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
            );

            // The factors are stored as strings and parsed here; a value that is not a float
            // throws NumberFormatException.
            float widthFactor = Float.parseFloat(context.getResources().getString(R.string.favorite_width_factor));
            float heightFactor = Float.parseFloat(context.getResources().getString(R.string.favorite_height_factor));
            this.fragmentRef = new WeakReference<>(fragment);
            int maxWidth = fragment.listView.getWidth();
            int maxHeight = fragment.listView.getHeight();
            // Each slot is the list size divided by the factors: a 1000 by 600 pixel list with
            // factors 2.5 and 2 gives 400 by 300 pixel slots.
            this.upperParams = new RelativeLayout.LayoutParams((int) (maxWidth / widthFactor), (int) (maxHeight / heightFactor));
            this.lowerParams = new RelativeLayout.LayoutParams((int) (maxWidth / widthFactor), (int) (maxHeight / heightFactor));
            // Places the lower slot under the upper gradient, stacking the pair vertically.
            lowerParams.addRule(RelativeLayout.BELOW, R.id.favorite_image_gradient_up);
            this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        }

        @Override
        public View newView(Context context, final Cursor cursor, ViewGroup viewGroup) {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View convertView = layoutInflater.inflate(R.layout.dashboard_favorite_item, viewGroup, false);

            final PairedFavoriteViewHolder pairedFavoritesHolder = new PairedFavoriteViewHolder();
            pairedFavoritesHolder.upperText = (TextView) convertView.findViewById(R.id.favorite_image_text_up);
            pairedFavoritesHolder.lowerText = (TextView) convertView.findViewById(R.id.favorite_image_text_down);
            pairedFavoritesHolder.upperImage = (NetworkImageView) convertView.findViewById(R.id.favorite_image_up);
            pairedFavoritesHolder.lowerImage = (NetworkImageView) convertView.findViewById(R.id.favorite_image_down);
            pairedFavoritesHolder.upperGradient = convertView.findViewById(R.id.favorite_image_gradient_up);
            pairedFavoritesHolder.lowerGradient = convertView.findViewById(R.id.favorite_image_gradient_down);

            // Each view is null-checked, so a layout without these views still inflates.
            // bringToFront keeps the title above the image and the gradient.
            if (pairedFavoritesHolder.upperText != null) {
                pairedFavoritesHolder.upperText.setTypeface(typeface);
                pairedFavoritesHolder.upperText.bringToFront();
            }

            if (pairedFavoritesHolder.upperGradient != null) {
                // The touch and long-click listeners sit on the gradients, so the gradients are
                // what receive presses.
                pairedFavoritesHolder.upperGradient.setOnLongClickListener(this);
                pairedFavoritesHolder.upperGradient.setOnTouchListener(this);
                pairedFavoritesHolder.upperGradient.setLayoutParams(upperParams);
            }

            if (pairedFavoritesHolder.upperImage != null) {
                pairedFavoritesHolder.upperImage.setLayoutParams(upperParams);
                pairedFavoritesHolder.upperImage.setAlpha(80);
            }

            if (pairedFavoritesHolder.lowerText != null) {
                pairedFavoritesHolder.lowerText.setTypeface(typeface);
                pairedFavoritesHolder.lowerText.bringToFront();
            }

            if (pairedFavoritesHolder.lowerGradient != null) {
                pairedFavoritesHolder.lowerGradient.setOnTouchListener(this);
                pairedFavoritesHolder.lowerGradient.setOnLongClickListener(this);
                pairedFavoritesHolder.lowerGradient.setLayoutParams(lowerParams);
            }

            if (pairedFavoritesHolder.lowerImage != null) {
                pairedFavoritesHolder.lowerImage.setLayoutParams(lowerParams);
                pairedFavoritesHolder.lowerImage.setAlpha(80);
            }

            convertView.setTag(pairedFavoritesHolder);

            return convertView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final PairedFavoriteViewHolder pairedFavoritesHolder = (PairedFavoriteViewHolder) view.getTag();
            final DashboardFavoriteFragment dashboardFavoriteFragment = fragmentRef.get();

            // CursorAdapter moves the cursor to the list row before calling bindView, so doubling
            // that position jumps to the upper favourite: list row 1 binds cursor rows 2 and 3.
            if (dashboardFavoriteFragment != null && cursor.moveToPosition(cursor.getPosition() * 2)) {
                pairedFavoritesHolder.upperImage.setImageUrl(
                        cursor.getString(6), VolleySingleton.getInstance().imageLoader);
                pairedFavoritesHolder.upperGradient.setBackgroundResource(
                        gradients[cursor.getPosition() % gradients.length]);
                pairedFavoritesHolder.upperText.setText(cursor.getString(2));

                // moveToNext fails on the last row of an odd count. With 5 favourites, list row 2
                // binds cursor row 4 on top and leaves the lower slot blank.
                if (cursor.moveToNext()) {
                    if (pairedFavoritesHolder.lowerImage != null &&
                            pairedFavoritesHolder.lowerGradient != null &&
                            pairedFavoritesHolder.lowerText != null) {
                        pairedFavoritesHolder.lowerImage.setImageUrl(
                                cursor.getString(6), VolleySingleton.getInstance().imageLoader);
                        pairedFavoritesHolder.lowerGradient.setBackgroundResource(
                                gradients[cursor.getPosition() % gradients.length]);
                        pairedFavoritesHolder.lowerText.setText(cursor.getString(2));
                    }
                } else {
                    if (pairedFavoritesHolder.lowerImage != null &&
                            pairedFavoritesHolder.lowerGradient != null &&
                            pairedFavoritesHolder.lowerText != null) {
                        // A recycled view may still show an older lower favourite, so the image,
                        // gradient and text are all cleared.
                        pairedFavoritesHolder.lowerImage.setImageResource(android.R.color.transparent);
                        pairedFavoritesHolder.lowerGradient.setBackgroundColor(Color.TRANSPARENT);
                        pairedFavoritesHolder.lowerGradient.bringToFront();
                        pairedFavoritesHolder.lowerText.setText("");
                    }
                }
            }
        }

        @Override
        public final int getCount() {
            // Converts cursor rows to list rows, rounding up: 0 stays 0, 1 stays 1, 4 gives 2, and
            // 5 gives 3.
            int count = super.getCount();

            if (count == 0) {
                return 0;
            } else if (count != 1) {
                if ((count % 2) == 0) {
                    count /= 2;
                } else {
                    count = (count + 1) / 2;
                }
            }

            return count;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            final int id = view.getId();
            final DashboardFavoriteFragment dashboardFavoriteFragment = fragmentRef.get();

            // No press feedback while an action mode is active, when the fragment is gone, or when
            // listView.a returns -1.
            if (dashboardFavoriteFragment == null || dashboardFavoriteFragment.actionModeActive ||
                    dashboardFavoriteFragment.listView.a(view) == -1) {
                if (id == 1) {
                    view.performClick();
                }
                return false;
            }

            final int position = dashboardFavoriteFragment.listView.a(view);
            // Index of the last cursor row.
            final int cursorCount = getCursor().getCount() - 1;

            switch (id) {
                case R.id.favorite_image_gradient_up:
                    break;
                case R.id.favorite_image_gradient_down:
                    // The lower slot holds a favourite only when 2p+1 is at most the last index.
                    // With 5 favourites (last index 4), position 2 gives 4 >= 4, so the blank
                    // lower slot of the last row ignores presses.
                    if (position * 2 >= cursorCount) {
                        if (id == 1) {
                            view.performClick();
                        }
                        return false;
                    }
                    // Codes 0, 1 and 3 are the down, up and cancel codes annotated in
                    // SingleFavoriteAdapter.onTouch. A press shows the selector, a release clicks
                    // and restores the gradient, and a cancel only restores it.
                    switch (event.getAction()) {
                        case 0:
                            view.setBackgroundResource(R.drawable.dashboard_favorite_list_selector);
                            break;
                        case 1:
                            view.performClick();
                            // Restores the gradient of cursor row 2p+1, the same one bindView set.
                            view.setBackgroundResource(gradients[(position * 2 + 1) % gradients.length]);
                            break;
                        case 3:
                            view.setBackgroundResource(gradients[(position * 2 + 1) % gradients.length]);
                            break;
                    }
                    return false;
                default:
                    return false;
            }

            // Reached only for the upper gradient, whose cursor row is 2p.
            switch (event.getAction()) {
                case 0:
                    view.setBackgroundResource(R.drawable.dashboard_favorite_list_selector);
                    break;
                case 1:
                    view.performClick();
                    view.setBackgroundResource(gradients[(position * 2) % gradients.length]);
                    break;
                case 3:
                    view.setBackgroundResource(gradients[(position * 2) % gradients.length]);
                    break;
            }

            // Always false, so the view's own touch handling still runs and can detect the long
            // press.
            return false;
        }

        @Override
        public final boolean onLongClick(View paramView) {
            final int id = paramView.getId();
            final DashboardFavoriteFragment dashboardFavoriteFragment = fragmentRef.get();

            // Only one action mode at a time: a long press while actionMode is set is not
            // consumed.
            if (dashboardFavoriteFragment == null || dashboardFavoriteFragment.actionMode != null ||
                    dashboardFavoriteFragment.listView.a(paramView) == -1) {
                return false;
            }

            final int position = dashboardFavoriteFragment.listView.a(paramView);
            final int cursorCount = getCursor().getCount() - 1;
            // Stored so onDestroyActionMode can restore this view's gradient later.
            dashboardFavoriteFragment.selectedView = paramView;

            switch (id) {
                case R.id.favorite_image_gradient_up:
                    // Stores the cursor index, not the position, because onActionItemClicked
                    // passes selectedPosition straight to getItem.
                    dashboardFavoriteFragment.selectedPosition = position * 2;
                    dashboardFavoriteFragment.actionMode = dashboardFavoriteFragment.
                            getActivity().startActionMode(dashboardFavoriteFragment.actionModeCallback);
                    break;
                case R.id.favorite_image_gradient_down:
                    // Same blank-slot test as in onTouch, so the empty lower half of the last row
                    // opens no menu.
                    if (position * 2 >= cursorCount) {
                        return false;
                    } else {
                        dashboardFavoriteFragment.selectedPosition = position * 2 + 1;
                        dashboardFavoriteFragment.actionMode = dashboardFavoriteFragment.
                                getActivity().startActionMode(dashboardFavoriteFragment.actionModeCallback);
                    }
                    break;
                default:
                    return false;
            }

            // Returning true consumes the long press, so no click follows the release.
            paramView.setSelected(true);
            return true;
        }

        final class PairedFavoriteViewHolder {
            NetworkImageView upperImage;
            NetworkImageView lowerImage;
            TextView upperText;
            TextView lowerText;
            View upperGradient;
            View lowerGradient;
        }
    }

    /**
     * Shows one favourite per list row, so the position and the cursor index are the same number
     * and no doubling is needed.
     */
    static final class SingleFavoriteAdapter extends SimpleCursorAdapter implements View.OnLongClickListener, View.OnTouchListener {

        final WeakReference<DashboardFavoriteFragment> fragmentRef;
        final RelativeLayout.LayoutParams itemParams;
        final Typeface typeface;

        public SingleFavoriteAdapter(final Context context, final String[] from,
                                     final int[] to, final DashboardFavoriteFragment fragment) {
            super(context, R.layout.dashboard_favorite_item, null, from, to,
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
            );

            float widthFactor = Float.parseFloat(context.getResources().getString(R.string.favorite_width_factor));
            this.fragmentRef = new WeakReference<>(fragment);
            int maxWidth = fragment.listView.getWidth();
            int maxHeight = fragment.listView.getHeight();
            // Item width is the list width over the factor, and item height is the full list
            // height: a 1000 by 600 list with factor 2.5 gives 400 by 600 items. One LayoutParams
            // is shared by the image and the gradient of every row.
            this.itemParams = new RelativeLayout.LayoutParams((int) (maxWidth / widthFactor), maxHeight);
            this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        }

        @Override
        public View newView(Context context, final Cursor cursor, ViewGroup viewGroup) {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View convertView = layoutInflater.inflate(
                    R.layout.dashboard_favorite_item, viewGroup, false);

            final SingleFavoriteViewHolder singleFavoriteViewHolder = new SingleFavoriteViewHolder();
            singleFavoriteViewHolder.info = (TextView) convertView.findViewById(R.id.favorites_text_info);
            singleFavoriteViewHolder.imageText = (TextView) convertView.findViewById(R.id.favorite_image_text_up);
            singleFavoriteViewHolder.image = (NetworkImageView) convertView.findViewById(R.id.favorite_image_up);
            singleFavoriteViewHolder.gradient = convertView.findViewById(R.id.favorite_image_gradient_up);
            // These views are used without null checks, so the item layout has to provide
            // favorite_image_text_up, favorite_image_up and favorite_image_gradient_up.
            singleFavoriteViewHolder.imageText.setTypeface(typeface);
            singleFavoriteViewHolder.imageText.bringToFront();
            singleFavoriteViewHolder.gradient.setOnTouchListener(this);
            singleFavoriteViewHolder.gradient.setOnLongClickListener(this);
            singleFavoriteViewHolder.image.setLayoutParams(itemParams);
            singleFavoriteViewHolder.gradient.setLayoutParams(itemParams);
            singleFavoriteViewHolder.image.setAlpha(80);
            convertView.setTag(singleFavoriteViewHolder);

            return convertView;
        }

        @Override
        public void bindView(final View view, Context context, final Cursor cursor) {
            final SingleFavoriteViewHolder singleFavoriteViewHolder = (SingleFavoriteViewHolder) view.getTag();
            final DashboardFavoriteFragment dashboardFavoriteFragment = fragmentRef.get();

            // When info or gradient is absent, the row is left unbound.
            if (dashboardFavoriteFragment != null && singleFavoriteViewHolder.info != null &&
                    singleFavoriteViewHolder.gradient != null) {
                // An empty cursor shows the info text in place of the gradient. Otherwise the info
                // fades out and the gradient fades in on every bind.
                if (cursor.getCount() == 0) {
                    singleFavoriteViewHolder.info.setVisibility(View.VISIBLE);
                    singleFavoriteViewHolder.gradient.setVisibility(View.GONE);
                } else {
                    singleFavoriteViewHolder.info.setVisibility(View.GONE);
                    singleFavoriteViewHolder.gradient.setVisibility(View.VISIBLE);
                    singleFavoriteViewHolder.info.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                    singleFavoriteViewHolder.gradient.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));

                    // The cursor is already on this row, so the move only confirms the row is
                    // valid. The gradient index is the cursor row, which is also the list row.
                    if (cursor.moveToPosition(cursor.getPosition())) {
                        if (singleFavoriteViewHolder.image != null) {
                            singleFavoriteViewHolder.image.setImageUrl(
                                    cursor.getString(6), VolleySingleton.getInstance().imageLoader);
                            singleFavoriteViewHolder.gradient.setBackgroundResource(
                                    gradients[cursor.getPosition() % gradients.length]);
                            singleFavoriteViewHolder.imageText.setText(cursor.getString(2));
                        }
                    }
                }
            }
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            final int id = view.getId();
            final DashboardFavoriteFragment dashboardFavoriteFragment = fragmentRef.get();

            // No press feedback while an action mode is active, when the fragment is gone, or when
            // listView.a returns -1.
            if (dashboardFavoriteFragment == null || dashboardFavoriteFragment.actionModeActive ||
                    dashboardFavoriteFragment.listView.a(view) == -1) {
                return false;
            }

            final int currentPos = dashboardFavoriteFragment.listView.a(view);

            switch (id) {
                case R.id.favorite_image_gradient_up:
                    switch (event.getAction()) {
                        case 0: // down
                            view.setBackgroundResource(R.drawable.dashboard_favorite_list_selector);
                            break;
                        case 1: // up
                            view.performClick();
                            // Restores the gradient bindView gave this favourite, with currentPos
                            // used as the cursor index.
                            view.setBackgroundResource(gradients[currentPos % gradients.length]);
                            break;
                        case 3: // cancel
                            view.setBackgroundResource(gradients[currentPos % gradients.length]);
                            break;
                    }
                    break;
                default:
                    break;
            }

            // Returning false keeps the view's long-press detection running.
            return false;
        }

        @Override
        public final boolean onLongClick(View view) {
            final int id = view.getId();
            final DashboardFavoriteFragment dashboardFavoriteFragment = fragmentRef.get();

            // A second long press while a mode is open, or with the fragment gone, is not
            // consumed.
            if (dashboardFavoriteFragment != null && dashboardFavoriteFragment.actionMode == null &&
                    dashboardFavoriteFragment.listView.a(view) != -1) {
                final int position = fragmentRef.get().listView.a(view);
                dashboardFavoriteFragment.selectedView = view;

                switch (id) {
                    case R.id.favorite_image_gradient_up:
                        // In single mode the position is used directly as the cursor index that
                        // onActionItemClicked passes to getItem.
                        dashboardFavoriteFragment.selectedPosition = position;
                        dashboardFavoriteFragment.actionMode = dashboardFavoriteFragment.
                                getActivity().startActionMode(dashboardFavoriteFragment.actionModeCallback);
                        break;
                    default:
                        return false;
                }

                view.setSelected(true);
                return true;
            }

            return false;
        }

        final class SingleFavoriteViewHolder {
            TextView info;
            TextView imageText;
            NetworkImageView image;
            View gradient;
        }
    }
}
