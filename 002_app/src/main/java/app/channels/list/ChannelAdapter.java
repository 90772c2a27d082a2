/*
 * Binds channel rows in a RecyclerView from string maps keyed "name", "_id", "category",
 * "description", "language", "img" and "geoblock", and handles taps on those rows.
 * onBindViewHolder fills each row and tags its overflow views with the item index. onClick reads
 * that index into currentPosition and opens a popup menu, and onMenuItemClick applies the chosen
 * action to the same index. items holds the rows on screen and allItems the full set;
 * ChannelFilter searches one of them on a worker thread, and publishResults replaces items through
 * setItems. The shared FavoriteRepository decides both the star prefix and which menu is inflated.
 */
package app.channels.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.NativeAdAdapter;
import app.image.ImageCacheManager;
import app.library.FavoriteRepository;
import app.text.StringUtils;
import app.util.ActivityLauncher;

import com.sydavel.android.App;
import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.HelpActivity;
import com.sydavel.android.R;
import com.sydavel.imageloader.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ChannelAdapter extends RecyclerView.Adapter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, Filterable {

    public static final String TAG = ChannelAdapter.class.getName();

    /**
     * Rows currently displayed, indexed by adapter position. The list is swapped wholesale under
     * its own monitor in setItems, and the filter scans it under the same monitor.
     */
    public final ArrayList<HashMap<String, String>> items;
    /**
     * Full set searched by the filter once the shown list has been narrowed, and returned whole
     * for an empty query; this class only reads it.
     */
    public final ArrayList<HashMap<String, String>> allItems;
    public final Context context;
    public final RecyclerView recyclerView;

    public final Typeface regularTypeface;
    public final Typeface mediumTypeface;

    /**
     * Index of the row whose overflow was last tapped. onMenuItemClick reads it back, so it must
     * still point at the same entry of items when a menu item is chosen.
     */
    public int currentPosition;
    public final boolean darkTheme;

    /**
     * Looked up by the "_id" hash, both for the star prefix on bind and for choosing between the
     * add and remove menus.
     */
    public FavoriteRepository favorites;

    /**
     * Holds one row's views, looked up once per inflated row so that binding does not search the
     * view tree again.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView categoryText;
        public TextView languageText;
        public TextView geoblockText;
        public FadeInNetworkImageView image;
        public View moreButton;
        public View moreDelegate;

        public View imageOverlay;
        public AppCompatButton learnMoreButton;

        public ChannelViewHolder(View v) {
            super(v);

            moreButton = v.findViewById(R.id.more);
            moreDelegate = v.findViewById(R.id.more_delegate);

            imageOverlay = v.findViewById(R.id.image_overlay);

            v.findViewById(R.id.item);
            image = v.findViewById(R.id.image);
            learnMoreButton = v.findViewById(R.id.text_geoblock_learnmore);
            geoblockText = v.findViewById(R.id.text_geoblock);
            languageText = v.findViewById(R.id.language);
            nameText = v.findViewById(R.id.name);
            categoryText = v.findViewById(R.id.category);
        }
    }

    public ChannelAdapter(Context context, RecyclerView recyclerView, boolean darkTheme) {
        super();
        this.context = context;
        this.recyclerView = recyclerView;
        this.items = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.darkTheme = darkTheme;

        // Both typefaces are loaded from assets once per adapter and reapplied to every bound row.
        this.mediumTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Medium.ttf");
        this.regularTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Regular.ttf");

        Context appContext = App.appContext;
        favorites = FavoriteRepository.getInstance();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v;
        // The dark flag picks the row layout. Both layouts need every id that ChannelViewHolder
        // looks up, since onBindViewHolder uses those views without null checks.
        if (this.darkTheme) {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.channels_list_row_dark, viewGroup, false);
        } else {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.channels_list_row, viewGroup, false);
        }

        return new ChannelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final ChannelViewHolder holder = (ChannelViewHolder) viewHolder;
        HashMap<String, String> stream = items.get(position);
        holder.nameText.setTypeface(mediumTypeface);
        holder.categoryText.setTypeface(regularTypeface);
        holder.languageText.setTypeface(regularTypeface);

        // Listeners and tags are set on every bind because rows are recycled. If the tag were not
        // updated to the current position, a tap would open the menu for the row's previous item.
        holder.moreButton.setOnClickListener(this);
        holder.moreDelegate.setOnClickListener(this);
        holder.moreButton.setEnabled(true);
        holder.moreButton.setVisibility(View.VISIBLE);
        holder.moreButton.setTag(position);
        holder.moreDelegate.setTag(position);
        holder.image.setErrorImageResId(R.drawable.bg_error);
        final String description = stream.get("description");
        final String geoblock = stream.get("geoblock");
        String name = stream.get("name");
        final String category = stream.get("category");
        final String img = stream.get("img");
        final String language = stream.get("language");
        // Each field either gets a value or is reset to empty text, so a recycled row never keeps
        // the previous item's name, language or subtitle. Example: a favorite named "News" shows
        // as the favorite_star string followed by "News".
        if (!TextUtils.isEmpty(name)) {
            String hash = stream.get("_id");
            if (favorites.containsHash(hash)) {
                name = context.getString(R.string.favorite_star) + name;
            }
            holder.nameText.setText(name);
        } else {
            holder.nameText.setText("");
        }

        if (!TextUtils.isEmpty(language)) {
            holder.languageText.setText(StringUtils.capitalizeWords(language));
        } else {
            holder.languageText.setText("");
        }

        // A non-empty geoblock shows the overlay with the value formatted into geoblock_stream and
        // sends learn-more taps to onClick; otherwise the whole overlay is hidden.
        if (!TextUtils.isEmpty(geoblock)) {
            holder.imageOverlay.setVisibility(View.VISIBLE);
            holder.geoblockText.setText(String.format(context.getString(R.string.geoblock_stream), geoblock));
            holder.learnMoreButton.setOnClickListener(this);
        } else {
            holder.imageOverlay.setVisibility(View.GONE);
        }

        // The subtitle prefers description, then the capitalized category, then empty text.
        if (!TextUtils.isEmpty(description)) {
            holder.categoryText.setText(description);
        } else if (!TextUtils.isEmpty(category)) {
            holder.categoryText.setText(StringUtils.capitalizeWords(category));
        } else {
            holder.categoryText.setText("");
        }

        // Loads through the shared cache's image loader; bg_error, set above, is shown if the load
        // fails.
        holder.image.setImageUrl(img, ImageCacheManager.getInstance().imageLoader);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null for an index at or past the end, which onClick checks before building a menu.
     */
    public HashMap<String, String> getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    /**
     * Replaces the shown rows under the items lock, so the filter's shown-list pass never sees a
     * half-filled list. A null argument leaves the list empty. notifyDataSetChanged runs outside
     * the lock and redraws every row.
     */
    public void setItems(ArrayList<HashMap<String, String>> filteredStreams) {
        synchronized (items) {
            items.clear();

            if (filteredStreams != null) {
                this.items.addAll(filteredStreams);
                this.items.trimToSize();
            }
        }

        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new filter, and every such filter shares this adapter's lists.
        return new ChannelFilter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more:
            case R.id.more_delegate:
                // The tag holds the raw items index stored at bind time.
                currentPosition = (Integer) v.getTag();
                PopupMenu popupMenu;

                // In the dark theme the popup gets its own style by wrapping the context.
                if (this.darkTheme) {
                    Context wrapper = new ContextThemeWrapper(context, R.style.Sydavel_PopupMenu_Dark);
                    popupMenu = new PopupMenu(wrapper, v);
                } else {
                    popupMenu = new PopupMenu(context, v);
                }
                popupMenu.setOnMenuItemClickListener(this);

                MenuInflater inflater = popupMenu.getMenuInflater();
                HashMap<String, String> stream = this.getItem(currentPosition);
                if (stream != null) {
                    String hash = stream.get("_id");
                    // The menu variant follows the current favorite state. If the index no longer
                    // has an item, no menu is shown.
                    if (favorites.containsHash(hash)) {
                        inflater.inflate(R.menu.streams_remove_context_menu, popupMenu.getMenu());
                    } else {
                        inflater.inflate(R.menu.streams_context_menu, popupMenu.getMenu());
                    }
                    popupMenu.show();
                }
                break;
            case R.id.text_geoblock_learnmore:
                // Opens HelpActivity carrying a custom action string.
                Intent intent = new Intent(context, HelpActivity.class);
                intent.setAction("com.sydavel.help.SCROLL_TO_ONLY_AVAILABLE");
                context.startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem pItem) {
        // currentPosition is the raw index stored when the menu opened. items is read directly, so
        // the list must not have shrunk since then.
        HashMap<String, String> stream = this.items.get(currentPosition);
        switch (pItem.getItemId()) {
            case R.id.play:
                ActivityLauncher.play(context, DashBoardActivity.class, stream);
                return true;
            case R.id.favorite:
                // Toggling a favorite does not notify the adapter; instead, the visible row's name
                // is rewritten in place below.
                ActivityLauncher.toggleFavorite(context, stream);

                int pos = currentPosition;

                // When wrapped by the ad adapter, translate to its position
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // When NativeAdAdapter wraps this adapter, its positions include ad slots.
                // adPositions turns an item index into that outer position. It is only consulted
                // while ads are loaded and for indices below 2000.
                if (adapter instanceof NativeAdAdapter) {
                    NativeAdAdapter nativeAdAdapter = (NativeAdAdapter) recyclerView.getAdapter();
                    if (nativeAdAdapter != null) {
                        pos = currentPosition;
                        if (nativeAdAdapter.config.adLoader.hasAds() && pos < 2000) {
                            pos = nativeAdAdapter.adPositions[pos];
                        }
                    }
                }

                // Only a row that is currently laid out has a holder; a row off screen gets the
                // correct star on its next bind. The repository is read again after the toggle, so
                // the text follows whatever state it now reports. A row with an empty name is left
                // unchanged.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
                if (holder != null) {
                    TextView channelNameView = holder.itemView.findViewById(R.id.name);
                    if (channelNameView != null) {
                        String channelName = stream.get("name");
                        if (!TextUtils.isEmpty(channelName)) {
                            String hash = stream.get("_id");

                            if (favorites.containsHash(hash)) {
                                String text = context.getString(R.string.favorite_star) + channelName;
                                channelNameView.setText(text);
                            } else {
                                channelNameView.setText(channelName);
                            }
                        }
                    }
                }

                return true;
            case R.id.download:
                ActivityLauncher.download(context, DashBoardActivity.class, stream);
                return true;
            case R.id.share:
                ActivityLauncher.share(context, stream);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        // RecyclerView's observable throws IllegalStateException when removing an observer that is
        // not registered. The exception is swallowed, so a repeated or unmatched unregister does
        // nothing.
        if (observer != null) {
            try {
                super.unregisterAdapterDataObserver(observer);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Matches a case-insensitive substring of "name" under the default locale; maps without a name
     * never match.
     */
    public class ChannelFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<HashMap<String, String>> filteredStreams = new ArrayList<>();

            if (!TextUtils.isEmpty(constraint)) {

                String text;
                int itemCount = getItemCount();
                int allStreamsCount = allItems.size();

                // When fewer rows are shown than allItems holds, an earlier query has narrowed the
                // list, so the search runs over allItems; otherwise it runs over the shown rows.
                // Example: with 40 in allItems and 8 shown, a new query scans all 40; with
                // allItems empty and 12 shown, it scans the 12.
                if (itemCount < allStreamsCount) {
                    text = constraint.toString().toLowerCase(Locale.getDefault());
                    for (HashMap<String, String> stream : allItems) {
                        String title = stream.get("name");
                        if (title != null) {
                            if (title.toLowerCase(Locale.getDefault()).contains(text)) {
                                filteredStreams.add(stream);
                            }
                        }
                    }
                } else {
                    text = constraint.toString().toLowerCase(Locale.getDefault());
                    // performFiltering runs on the filter's worker thread, so the shown list is
                    // scanned under the same lock that setItems uses. The count is read again
                    // inside the lock because it may have changed since the check above.
                    synchronized (items) {
                        itemCount = getItemCount();
                        for (int i = 0; i < itemCount; i++) {

                            HashMap<String, String> stream = getItem(i);
                            if (stream != null) {
                                String title = stream.get("name");
                                if (title != null) {
                                    if (title.toLowerCase(Locale.getDefault()).contains(text)) {
                                        filteredStreams.add(stream);
                                    }
                                }
                            }
                        }
                    }
                }

                results.count = filteredStreams.size();
                results.values = filteredStreams;
            } else {
                // A null or empty query restores everything in allItems.
                results.count = allItems.size();
                results.values = allItems;
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the main thread. Both branches above store a list in values,
            // and setItems copies that list into items.
            if (results != null) {
                if (recyclerView != null) {
                    // noinspection unchecked
                    ArrayList<HashMap<String, String>> resultArraylist = (ArrayList<HashMap<String, String>>) results.values;
                    setItems(resultArraylist);
                }
            }
        }
    }
}
