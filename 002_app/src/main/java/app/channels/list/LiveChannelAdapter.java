/*
 * Binds live channel rows, each a string map read for "name", "description" and "img", and handles
 * two kinds of tap on them. onBindViewHolder fills a row, tags its expand and overflow views with
 * the item index, and posts an EllipsisVisibilityUpdater to decide whether the expand controls
 * appear. Expand taps in onClick switch the description between one and five lines in place.
 * Overflow taps capture the tapped stream into menuStream and open a popup, and onMenuItemClick
 * applies the chosen action to that stream. LiveChannelFilter searches names and descriptions on a
 * worker thread, and its publishResults swaps the shown list.
 */
package app.channels.list;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.NativeAdAdapter;
import app.image.ImageCacheManager;
import app.util.ActivityLauncher;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.imageloader.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LiveChannelAdapter extends RecyclerView.Adapter implements Filterable, View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    public static final String TAG = LiveChannelAdapter.class.getName();

    public final Context context;
    public final RecyclerView recyclerView;

    /**
     * Rows currently shown. They are replaced only inside publishResults, under their own lock,
     * and the filter copies them under the same lock.
     */
    public final ArrayList<HashMap<String, String>> items;
    /**
     * Full set searched once the shown list has been narrowed, and returned whole for an empty
     * query; this class only reads it.
     */
    public final ArrayList<HashMap<String, String>> allItems;

    public final Typeface mediumTypeface;
    public final Typeface regularTypeface;

    /**
     * Set by both click paths. The more-info path may store a position translated for
     * NativeAdAdapter, while the menu path stores the raw item index and captures its stream.
     */
    public int currentPosition;
    /**
     * Holds the stream of the last opened overflow menu, or null if the tapped index had no item.
     */
    private HashMap<String, String> menuStream;
    public final boolean darkTheme;


    public LiveChannelAdapter(Context context, RecyclerView recyclerView, boolean darkTheme) {
        super();
        this.context = context;
        this.recyclerView = recyclerView;

        this.items = new ArrayList<>();
        this.allItems = new ArrayList<>();

        // Both typefaces are loaded from assets once per adapter and reapplied on every bind.
        this.mediumTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Medium.ttf");
        this.regularTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Regular.ttf");

        this.darkTheme = darkTheme;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // One layout serves both themes; the dark flag only affects the popup menu style.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.channels_list_live_row, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;

        HashMap<String, String> stream = this.items.get(position);

        holder.nameText.setTypeface(mediumTypeface);
        holder.description.setTypeface(regularTypeface);
        holder.image.setErrorImageResId(R.drawable.bg_error);

        // Listeners and tags are refreshed on every bind because rows are recycled, so each tag
        // always holds the row's current index into items.
        holder.moreInfoButton.setOnClickListener(this);
        holder.moreInfoDelegate.setOnClickListener(this);
        holder.more.setOnClickListener(this);
        holder.moreDelegate.setOnClickListener(this);

        holder.moreInfoButton.setTag(position);
        holder.moreInfoDelegate.setTag(position);
        holder.more.setTag(position);
        holder.moreDelegate.setTag(position);

        final String description = stream.get("description");
        final String name = stream.get("name");
        final String img = stream.get("img");

        // An empty name clears the text so a recycled row does not keep the previous channel's
        // name.
        if (!TextUtils.isEmpty(name)) {
            holder.nameText.setText(name);
        } else {
            holder.nameText.setText("");
        }

        // The text is set before the updater is posted, so the check runs against this description
        // after the view lays it out. With no description the text is cleared and no check is
        // posted.
        if (!TextUtils.isEmpty(description)) {
            holder.description.setText(description);
            holder.description.post(new EllipsisVisibilityUpdater(this, holder));
        } else {
            holder.description.setText("");
        }

        // Loads through the shared cache's image loader; bg_error, set above, is shown if the load
        // fails.
        holder.image.setImageUrl(img, ImageCacheManager.getInstance()
                .imageLoader);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null for an index at or past the end; the overflow path then stores null in
     * menuStream.
     */
    public HashMap<String, String> getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_info:
            case R.id.more_info_delegate:
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                // Tag positions index `items`. With ads loaded they are mapped through
                // adPositions to find the holder in the outer adapter, and only for indices below
                // 2000.
                currentPosition = (Integer) v.getTag();
                // When wrapped by the ad adapter, translate to its position
                if (adapter instanceof NativeAdAdapter) {
                    NativeAdAdapter nativeAdAdapter = (NativeAdAdapter) this.recyclerView.getAdapter();
                    if (nativeAdAdapter != null) {
                        if (nativeAdAdapter.config.adLoader.hasAds() && currentPosition < 2000) {
                            currentPosition = nativeAdAdapter.adPositions[currentPosition];
                        }
                    }
                }

                // Debug message, built but not logged
                new StringBuilder("onClick postition: ").append(v.getTag()).append(" mCurrentPosition: ").append(currentPosition).toString();

                // The lookup uses the possibly translated position, so with ads loaded it finds
                // the row in the outer adapter. A row that is not on screen gives null, and
                // nothing changes.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
                if (holder != null) {
                    LiveChannelAdapter.ViewHolder channelsHolder = (LiveChannelAdapter.ViewHolder) holder;
                    TextView description = channelsHolder.description;
                    ImageButton moreInfoButton = channelsHolder.moreInfoButton;

                    if (description != null) {
                        if (moreInfoButton != null) {
                            int drawableResource;
                            // A description allowed more than one line is collapsed to one;
                            // otherwise it is expanded to five. Example: maxLines 5 becomes 1 with
                            // the drop-down arrow, and a second tap restores 5 with the drop-up
                            // arrow.
                            int maxLines = description.getMaxLines();
                            if (maxLines > 1) {
                                description.setMaxLines(1);
                                drawableResource = R.drawable.ic_arrow_drop_down_white_24dp;
                            } else {
                                description.setMaxLines(5);
                                drawableResource = R.drawable.ic_arrow_drop_up_white_24dp;
                            }

                            moreInfoButton.setImageResource(drawableResource);
                        }
                    }
                }
                break;
            case R.id.more:
            case R.id.more_delegate:
                // Unlike the expand path, this path keeps the raw index. The stream is read now,
                // so a later change to items does not alter what the menu acts on.
                currentPosition = (Integer) v.getTag();
                menuStream = getItem(currentPosition);
                new StringBuilder("onClick postition: ").append(v.getTag()).append(" mCurrentPosition: ").append(currentPosition).toString();
                PopupMenu popupMenu;
                if (this.darkTheme) {
                    Context wrapper = new ContextThemeWrapper(context, R.style.Sydavel_PopupMenu_Dark);
                    popupMenu = new PopupMenu(wrapper, v);
                } else {
                    popupMenu = new PopupMenu(context, v);
                }

                popupMenu.setOnMenuItemClickListener(this);
                MenuInflater inflater = popupMenu.getMenuInflater();
                // Every row gets the same menu, without any favorite entries.
                inflater.inflate(R.menu.streams_context_no_favorites_menu, popupMenu.getMenu());
                popupMenu.show();
                break;
        }
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new filter, and every such filter shares this adapter's lists.
        return new LiveChannelFilter();
    }

    @Override
    public boolean onMenuItemClick(MenuItem pItem) {
        // Uses the stream captured when the menu was opened.
        HashMap<String, String> stream = menuStream;
        switch (pItem.getItemId()) {
            case R.id.play:
                ActivityLauncher.play(context, DashBoardActivity.class, stream);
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
        // not registered. The exception is swallowed, so an unmatched unregister does nothing.
        if (observer != null) {
            try {
                super.unregisterAdapterDataObserver(observer);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public FadeInNetworkImageView image;
        public TextView description;
        public TextView nameText;
        public ImageButton moreInfoButton;
        public View moreInfoDelegate;
        public View more;
        public View moreDelegate;

        public ViewHolder(View v) {
            super(v);
            v.findViewById(R.id.item);
            image = v.findViewById(R.id.image);
            description = v.findViewById(R.id.description);
            nameText = v.findViewById(R.id.name);
            moreInfoButton = v.findViewById(R.id.more_info);
            moreInfoDelegate = v.findViewById(R.id.more_info_delegate);

            moreDelegate = v.findViewById(R.id.more_delegate);
            more = v.findViewById(R.id.more);
        }
    }

    /**
     * Does a case-insensitive substring match under the default locale against "name" or
     * "description". A stream is added once even when both fields match, because description is
     * checked only when the name misses or is absent.
     */
    public class LiveChannelFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<HashMap<String, String>> filteredStreams = new ArrayList<>();

            if (constraint != null && constraint.length() != 0) {
                int itemCount = getItemCount();
                int allStreamsCount = allItems.size();
                String text;

                // When the shown list is shorter than allItems, an earlier query narrowed it, so
                // allItems is searched; otherwise the shown rows are searched. Example: with 30 in
                // allItems and 5 shown, all 30 are scanned; with allItems empty and 9 shown, the 9
                // are scanned.
                if (itemCount < allStreamsCount) {
                    text = constraint.toString().toLowerCase(Locale.getDefault());
                    for (HashMap<String, String> stream : allItems) {
                        String title = stream.get("name");
                        String description = stream.get("description");

                        if (title != null) {
                            if (title.toLowerCase(Locale.getDefault())
                                    .contains(text)) {
                                filteredStreams.add(stream);
                            } else {
                                if (description != null
                                        && description.toLowerCase(Locale.getDefault())
                                        .contains(text)) {
                                    filteredStreams.add(stream);
                                }
                            }
                        } else {
                            if (description != null
                                    && description.toLowerCase(Locale.getDefault())
                                    .contains(text)) {
                                filteredStreams.add(stream);
                            }
                        }
                    }

                } else {
                    text = constraint.toString().toLowerCase(Locale.getDefault());

                    ArrayList<HashMap<String, String>> shownItems;
                    // The shown rows are copied under the lock and scanned outside it, so
                    // publishResults on the main thread waits only for the copy.
                    synchronized (items) {
                        shownItems = new ArrayList<>(items);
                    }
                    itemCount = shownItems.size();
                    for (int i = 0; i < itemCount; i++) {
                        HashMap<String, String> stream = shownItems.get(i);
                        if (stream != null) {
                            String title = stream.get("name");
                            String description = stream.get("description");

                            if (title != null) {
                                if (title.toLowerCase(Locale.getDefault())
                                        .contains(text)) {
                                    filteredStreams.add(stream);
                                } else {
                                    if (description != null
                                            && description.toLowerCase(Locale.getDefault())
                                            .contains(text)) {
                                        filteredStreams.add(stream);
                                    }
                                }
                            } else {
                                if (description != null
                                        && description.toLowerCase(Locale.getDefault())
                                        .contains(text)) {
                                    filteredStreams.add(stream);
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
            // publishResults runs on the main thread and refills items under the same lock that
            // the filter's copy uses, then redraws the whole list.
            if (results != null) {
                if (recyclerView != null) {
                    // noinspection unchecked
                    ArrayList<HashMap<String, String>> resultArraylist = (ArrayList<HashMap<String, String>>) results.values;

                    synchronized (items) {
                        items.clear();

                        if (resultArraylist != null) {
                            items.addAll(resultArraylist);
                            items.trimToSize();
                        }
                    }

                    notifyDataSetChanged();

                    if (recyclerView.getVisibility() == View.VISIBLE) {
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
