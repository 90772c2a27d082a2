/*
 * Lists downloaded files in a RecyclerView built on SelectableAdapter, with a thumbnail loaded
 * from each file's path, text fields and an overflow popup menu per row. setItems replaces the
 * list through a DiffUtil diff. onBindViewHolder fills rows from the items field and hands the
 * parsed duration and the path to the shared ThumbnailLoader. getFilter returns a FileFilter that
 * searches filterSource or the shown items by name and publishes matches back into setItems. The
 * listener passed to the constructor is copied into each holder and must be a LocalFilesFragment,
 * because clicks cast it to that type.
 */
package app.downloads;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.list.SelectableAdapter;
import app.eldabex.AppUtils;
import app.library.FileItem;
import app.text.StringUtils;
import app.thumbnail.ThumbnailLoader;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.imageloader.FilesImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

public class DownloadsFilesAdapter extends SelectableAdapter implements Filterable {

	public static final String TAG = DownloadsFilesAdapter.class.getName();
	
	public final Typeface boldTypeface;
	public final Typeface regularTypeface;
	/**
	 * Shared ThumbnailLoader instance fetched in the constructor; every bind asks it to load the
	 * row's thumbnail.
	 */
	public final ThumbnailLoader imageLoader;
	/**
	 * Handed to every holder this adapter creates.
	 */
	public FileActionListener listener;
	/**
	 * Selects the dark or light row layout in onCreateViewHolder.
	 */
	public final boolean isDark;
	
	/**
	 * Null until the first setItems call; getItemCount and getItem treat null as an empty list.
	 */
	public List<? extends FileItem> items;
	/**
	 * The full list that FileFilter searches; an empty query publishes this same list object, so
	 * the adapter then holds it as items.
	 */
	public List<FileItem> filterSource = new ArrayList<>();
	
	public static class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public FilesImageView thumbnail;
		public TextView name;
		public TextView progress;
		public TextView duration;
		public TextView language;
		public TextView category;

		public View moreDelegate;
		public View more;
		public DownloadsFilesAdapter.FileActionListener listener;
		
		public FileViewHolder(View v) {
			super(v);
			thumbnail = (FilesImageView) v.findViewById(R.id.image);
			progress = (TextView) v.findViewById(R.id.progress);
			name = (TextView) v.findViewById(R.id.name);
			duration = (TextView) v.findViewById(R.id.duration);
			
			language = (TextView) v.findViewById(R.id.language);
			category = (TextView) v.findViewById(R.id.category);
			
			moreDelegate = v.findViewById(R.id.more_delegate);
			more = v.findViewById(R.id.more);
			more.setOnClickListener(this);
			moreDelegate.setOnClickListener(this);
		}

		@Override
		public void onClick(final View view) {
			final DownloadsFilesAdapter.FileActionListener cl = listener;
			final int position = getLayoutPosition();
			// Precondition: the listener must be a LocalFilesFragment, otherwise any click throws
			// ClassCastException here.
			final LocalFilesFragment fragment = (LocalFilesFragment) cl;

			switch (view.getId()) {
                default:
                    break;
                case R.id.more:
                case R.id.more_delegate:
                    final Context context = fragment.getContext();
                    if (context != null) {
                        // Unlike DownloadQueueAdapter, the position is recorded only when the
                        // fragment has a context.
                        fragment.menuPosition = position;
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
                        menu.getMenuInflater().inflate(R.menu.downloads_file_menu, menu.getMenu());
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
		if(isDark) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_files_list_row_dark, parent, false);
		} else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_files_list_row, parent, false);	
		}
        FileViewHolder holder = new FileViewHolder(v);
        // The listener is copied when the holder is created, so a listener assigned later reaches
        // only holders created afterwards.
        holder.listener = listener;
        return holder;
    }

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

		FileViewHolder viewHolder = (FileViewHolder) holder;
		final FileItem item = items.get(position);
		
		viewHolder.name.setTypeface(boldTypeface);
		viewHolder.progress.setTypeface(regularTypeface);
		viewHolder.duration.setTypeface(regularTypeface);
		viewHolder.category.setTypeface(regularTypeface);
		viewHolder.language.setTypeface(regularTypeface);
		// The tags hold the bind-time position, while onClick reads getLayoutPosition instead.
		viewHolder.more.setTag(position);
		viewHolder.moreDelegate.setTag(position);
	
		final String durationText = item.getDuration();
		// Stays 0 when the text is null or cannot be parsed, and that 0 is what the thumbnail
		// loader then receives.
		long duration = 0;
		
		// "mm:ss" to milliseconds
		try {
			if(durationText != null) {
				// Example: "03:25" gives 3*60*1000 + 25*1000 = 205000 ms, and "1:2:3" uses only
				// its first two parts, giving 62000. "abc" throws NumberFormatException and "5"
				// throws ArrayIndexOutOfBoundsException, both leaving 0.
				String[] tk = durationText.split(":");
				duration = (Integer.valueOf(tk[0]) * 60 * 1000) + (Integer.valueOf(tk[1]) * 1000);				
			}

		} catch (PatternSyntaxException | NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
			
		}
		
		// A null or empty duration shows the default duration string resource; any other text,
		// parsable or not, is shown as it is.
		if(TextUtils.isEmpty(durationText))
			viewHolder.duration.setText(App.getAppContext().getString(R.string.default_duration));
		else
			viewHolder.duration.setText(durationText);

		final String category = item.getCategory();
		final String description = item.getDescription();
		final String language = item.getLanguage();
		final String date = item.getDate();				
		
		// The category view shows the language whenever description or language is non-empty, so
		// with only a description it shows an empty language; the date appears only when both are
		// empty.
		if(!TextUtils.isEmpty(description) || !TextUtils.isEmpty(language))
			viewHolder.category.setText(language);
		else
			viewHolder.category.setText(date);
		
		viewHolder.name.setText(StringUtils.capitalizeFully(item.getName()));
		viewHolder.progress.setText(item.getSize());
		viewHolder.language.setText(category);

		final String path = item.getPath();
		// The loader receives the parsed milliseconds, the file path, the image view and the
		// duration view together.
		imageLoader.loadThumbnail(duration, path, viewHolder.thumbnail, viewHolder.duration);
			
	}
	
	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	public static interface FileActionListener {}
	
	public DownloadsFilesAdapter(Context context, DownloadsFilesAdapter.FileActionListener listener, boolean isDark) {
		this.listener = listener;
		this.isDark = isDark;
		this.imageLoader = ThumbnailLoader.getInstance();
		this.boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		this.regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		
	}

	/**
	 * Returns null for any position outside 0 to getItemCount()-1, including every position while
	 * items is still null.
	 */
	public FileItem getItem(int position) {
		if(position >= 0 && position < getItemCount()) {
			return items.get(position);
		}
		return null;
	}
	
	public void setItems(final List<? extends FileItem> newItems) {
		// On the first call newItems must be non-null, and its whole range is announced as
		// inserted without diffing.
		if (items == null) {
			items = newItems;
			notifyItemRangeInserted(0, newItems.size());
		} else {
			// Rows match by getId; content counts as unchanged only if duration and description
			// are also equal, so a change to the name alone does not rebind the row.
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
					
					final FileItem newItem = newItems.get(newItemPosition);
					final FileItem oldItem = items.get(oldItemPosition);
					return newItem.getId() == oldItem.getId()
							&& AppUtils.objectsEqual(newItem.getDuration(), oldItem.getDuration())
							&& AppUtils.objectsEqual(newItem.getDescription(), oldItem.getDescription());
				}
			});
			// calculateDiff runs synchronously and its callback reads the items field, so the
			// field is swapped only after the diff is computed.
			items = newItems;
			result.dispatchUpdatesTo(this);
		}
	}

	@Override
	public Filter getFilter() {
		return new FileFilter(filterSource, this);
	}

	public static class FileFilter extends Filter {

		public DownloadsFilesAdapter adapter;
		public List<? extends FileItem> items;

		public FileFilter(List<? extends FileItem> items, DownloadsFilesAdapter adapter) {
			this.items = items;
			this.adapter = adapter;
		}

		@Override
		public FilterResults performFiltering(CharSequence query) {

			final FilterResults results = new FilterResults();
			final ArrayList<FileItem> nlist = new ArrayList<>();

			// A null or empty query publishes the whole filterSource.
			if (query != null && query.length() != 0) {

				final List<? extends FileItem> shown = adapter.items;
				// If fewer items are shown than the source holds, the source is searched;
				// otherwise the shown list is. Example: 3 shown of 8 means all 8 are searched.
				if ((shown == null ? 0 : shown.size()) < items.size()) {
					// Matching is a case-insensitive substring test on the name, lowercased with
					// the default locale; null names never match.
					final String filter = query.toString().toLowerCase(Locale.getDefault());
					for (FileItem item : items) {

						final String s = item.getName();
						if (s != null && s.toLowerCase(Locale.getDefault()).contains(filter)) {
							nlist.add(item);
						}
					}
				} else {

					final String filter = query.toString().toLowerCase(Locale.getDefault());
					final int l = shown == null ? 0 : shown.size();
					FileItem item;
					String s;
					for (int i = 0; i < l; i++) {

						item = shown.get(i);
						// Null entries in the shown list are skipped.
						if (item != null) {
							s = item.getName();
							if (s != null && s.toLowerCase(Locale.getDefault()).contains(filter))
								nlist.add(item);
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

			if(results != null) {
				// Results go through the diff in setItems, and a full data-set change is then
				// signalled as well.
				adapter.setItems( (List<FileItem>) results.values);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
}
