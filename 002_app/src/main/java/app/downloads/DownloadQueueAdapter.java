/*
 * Shows download-queue entries in a RecyclerView, each row with a thumbnail, text fields, a
 * progress bar and an overflow button that opens a popup menu. New lists arrive through setItems,
 * which diffs them with DiffUtil against the current items. onBindViewHolder then fills rows from
 * the items field. Name searches go through getFilter, whose QueueFilter picks matches from
 * filterSource or from the shown items and passes them back into setItems on publish. The listener
 * given to the constructor is copied into each holder and must be a DownloadsFragment, because
 * clicks cast it to that type.
 */
package app.downloads;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.eldabex.AppUtils;
import app.image.ImageCacheManager;
import app.library.TimedItem;
import app.text.StringUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.sydavel.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadQueueAdapter extends RecyclerView.Adapter implements Filterable {

	public final RecyclerView recyclerView;
	/**
	 * Both typefaces are loaded once in the constructor and reused on every bind.
	 */
	public final Typeface boldTypeface;
	public final Typeface regularTypeface;
	/**
	 * Handed to every holder this adapter creates.
	 */
	public QueueActionListener listener;
	/**
	 * Selects the dark or light row layout in onCreateViewHolder.
	 */
	public final boolean isDark;
	/**
	 * Null until the first setItems call; getItemCount and getItem treat null as an empty list.
	 */
	public List<? extends TimedItem> items;
	/**
	 * The full list that QueueFilter searches; an empty query publishes this same list object, so
	 * the adapter then holds it as items.
	 */
	public List<TimedItem> filterSource = new ArrayList<>();

	public static class QueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public NetworkImageView thumbnail;
		public TextView name;
		public TextView duration;
		public TextView progress;
		public TextView category;
		public TextView language;
		public ProgressBar progressBar;

		public View moreDelegate;
		public View more;
		public DownloadQueueAdapter.QueueActionListener listener;

		public QueueViewHolder(View v) {
			super(v);
			thumbnail = (NetworkImageView) v.findViewById(R.id.image);
			name = (TextView) v.findViewById(R.id.name);
			language = (TextView) v.findViewById(R.id.language);
			category = (TextView) v.findViewById(R.id.category);

			progress = (TextView) v.findViewById(R.id.progress);
			duration = (TextView) v.findViewById(R.id.duration);
			progressBar = (ProgressBar) v.findViewById(R.id.progressbar);

			moreDelegate = v.findViewById(R.id.more_delegate);
			more = v.findViewById(R.id.more);
			more.setOnClickListener(this);
			moreDelegate.setOnClickListener(this);
		}

		@Override
		public void onClick(final View view) {
			final DownloadQueueAdapter.QueueActionListener cl = listener;
			final int position = getLayoutPosition();
			// Precondition: the listener must be a DownloadsFragment, otherwise any click throws
			// ClassCastException here, before the view id is checked.
			final DownloadsFragment fragment = (DownloadsFragment) cl;

			switch (view.getId()) {
				default:
					break;
				case R.id.more:
				case R.id.more_delegate:
					// The row position is stored on the fragment before the context check, and the
					// fragment is then registered as the menu's item-click listener.
					fragment.menuPosition = position;
					final Context context = fragment.getContext();
					if (context != null) {
						PopupMenu menu;
						// In dark mode the popup is built on a context wrapped with the dark popup
						// style; otherwise the fragment's own context is used.
						if (fragment.darkMode) {
							ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.Sydavel_PopupMenu_Dark);
							menu = new PopupMenu(wrapper, view);
						} else {
							menu = new PopupMenu(context, view);
						}
						menu.setOnMenuItemClickListener(fragment);
						menu.getMenuInflater().inflate(R.menu.downloads_queue_menu, menu.getMenu());
						menu.show();
					}
					break;
			}

		}

	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v;
		if (isDark) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_queue_list_row_dark, parent, false);
		} else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_queue_list_row, parent, false);
		}
		QueueViewHolder holder = new QueueViewHolder(v);
		// The listener is copied when the holder is created, so a listener assigned later reaches
		// only holders created afterwards.
		holder.listener = listener;
		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

		QueueViewHolder viewHolder = (QueueViewHolder) holder;
		final TimedItem item = items.get(position);

		viewHolder.name.setTypeface(boldTypeface);
		viewHolder.category.setTypeface(regularTypeface);
		viewHolder.language.setTypeface(regularTypeface);

		viewHolder.progress.setTypeface(regularTypeface);
		// Progress is reset on every bind; String.format("%s%%", 0) yields "0%".
		viewHolder.progressBar.setProgress(0);
		viewHolder.progress.setText(String.format("%s%%", 0));

		viewHolder.duration.setText(item.getDuration());
		viewHolder.category.setText(StringUtils.capitalizeFully(item.getLanguage()));

		viewHolder.name.setText(StringUtils.capitalizeFully(item.getName()));
		viewHolder.language.setText(item.getCategory());
		viewHolder.thumbnail.setImageUrl(item.getImg(), ImageCacheManager.getInstance().imageLoader);

		// The tags hold the bind-time position, while onClick reads getLayoutPosition instead.
		viewHolder.more.setTag(position);
		viewHolder.moreDelegate.setTag(position);

	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	public interface QueueActionListener {}

	public DownloadQueueAdapter(Context context, RecyclerView recyclerView, QueueActionListener listener, boolean isDark) {
		this.listener = listener;
		this.isDark = isDark;
		this.regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		this.boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		this.recyclerView = recyclerView;
	}

	/**
	 * Returns null for any position outside 0 to getItemCount()-1, including every position while
	 * items is still null.
	 */
	public TimedItem getItem(int position) {
		if (position >= 0 && position < getItemCount()) {
			return items.get(position);
		}
		return null;
	}

	public void setItems(final List<? extends TimedItem> newItems) {

		// On the first call newItems must be non-null, and its whole range is announced as
		// inserted without diffing.
		if (items == null) {
			items = newItems;
			notifyItemRangeInserted(0, newItems.size());
		} else {
			// Rows match by getId; content counts as unchanged only if the hash and name are also
			// equal, so a changed name or hash rebinds the row.
			final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {

				@Override
				public int getOldListSize() {
					return items.size();
				}

				@Override
				public int getNewListSize() {
					return newItems.size();
				}

				@Override
				public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
					return items.get(oldItemPosition).getId() == newItems.get(newItemPosition).getId();
				}

				@Override
				public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {

					final TimedItem newItem = newItems.get(newItemPosition);
					final TimedItem oldItem = items.get(oldItemPosition);
					return newItem.getId() == oldItem.getId()
							&& AppUtils.objectsEqual(newItem.getHash(), oldItem.getHash())
							&& AppUtils.objectsEqual(newItem.getName(), oldItem.getName());
				}
			});
			// calculateDiff runs synchronously and its callback reads the items field, so the
			// field is swapped only after the diff is computed, then updates are dispatched.
			items = newItems;
			result.dispatchUpdatesTo(this);
		}
	}

	@Override
	public Filter getFilter() {
		return new QueueFilter(filterSource, this);
	}

	public static class QueueFilter extends Filter {

		public DownloadQueueAdapter adapter;
		public List<? extends TimedItem> items;

		public QueueFilter(List<? extends TimedItem> items, DownloadQueueAdapter adapter) {
			this.items = items;
			this.adapter = adapter;
		}

		@Override
		public FilterResults performFiltering(CharSequence query) {

			final FilterResults results = new FilterResults();
			final ArrayList<TimedItem> nlist = new ArrayList<>();

			// A null or empty query publishes the whole filterSource.
			if (query != null && query.length() != 0) {

				final List<? extends TimedItem> shown = adapter.items;
				// If fewer items are shown than the source holds, the source is searched;
				// otherwise the shown list is. Example: 4 shown of 10 means all 10 are searched,
				// so a shorter query can bring hidden rows back.
				if ((shown == null ? 0 : shown.size()) < items.size()) {
					// Matching is a case-insensitive substring test on the name, lowercased with
					// the default locale; null names never match.
					final String filter = query.toString().toLowerCase(Locale.getDefault());
					for (TimedItem item : items) {

						final String s = item.getName();
						if (s != null && s.toLowerCase(Locale.getDefault()).contains(filter)) {
							nlist.add(item);
						}
					}
				} else {

					final String filter = query.toString().toLowerCase(Locale.getDefault());
					final int l = shown == null ? 0 : shown.size();
					TimedItem item;
					String s;
					for (int i = 0; i < l; i++) {

						item = shown.get(i);
						// Null entries in the shown list are skipped.
						if (item != null) {
							s = item.getName();
							if (s != null && s.toLowerCase(Locale.getDefault()).contains(filter)) {
								nlist.add(item);
							}
						}
					}
				}
				results.count = nlist.size();
				results.values = nlist;
			} else {
				results.count = items.size();
				results.values = items;
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void publishResults(CharSequence constraint, FilterResults results) {

			if (results != null) {
				// Results go through the diff in setItems, and a full data-set change is then
				// signalled as well.
				adapter.setItems((List<TimedItem>) results.values);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
