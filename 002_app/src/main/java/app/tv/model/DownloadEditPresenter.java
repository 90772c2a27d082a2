/*
 * Leanback presenter for Download items in an edit list. The constructor loads two Roboto
 * typefaces and takes the ThumbnailLoader singleton once, and every bound row shares them.
 * onCreateViewHolder inflates tv_download_edit_item into a DownloadEditViewHolder.
 * onBindViewHolder switches between the holder and edit overlays, sets fonts and text, and may ask
 * the loader for a thumbnail.
 */
package app.tv.model;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.imageloader.FilesImageView;

import app.thumbnail.ThumbnailLoader;

public class DownloadEditPresenter extends Presenter {

	public final Typeface boldTypeface;
	public final Typeface regularTypeface;

	public final ThumbnailLoader imageLoader;

	public DownloadEditPresenter() {
		Context context = App.getAppContext();

		boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		imageLoader = ThumbnailLoader.getInstance();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_download_edit_item, parent, false);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		return new DownloadEditViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, Object item) {
		Download e = (Download) item;

		// The condition reduces to status != 2. Status 2 shows the edit overlay and hides the
		// holder overlay, while 0, 1 or any other value shows the holder overlay instead.
		if (e.status == 0 || e.status != 2) {
			((DownloadEditViewHolder) vh).holder.setVisibility(View.VISIBLE);
			((DownloadEditViewHolder) vh).editView.setVisibility(View.GONE);
		} else {
			((DownloadEditViewHolder) vh).holder.setVisibility(View.GONE);
			((DownloadEditViewHolder) vh).editView.setVisibility(View.VISIBLE);
		}

		DownloadEditViewHolder holder = (DownloadEditViewHolder) vh;
		holder.title.setTypeface(boldTypeface);
		holder.description.setTypeface(regularTypeface);

		holder.title.setText(e.title);
		holder.duration.setText(e.duration);
		holder.progress.setText(e.progress);
		holder.description.setText(e.description);
		holder.language.setText(e.language);

		// A thumbnail is requested only for status 0 rows with a non-null URL and a loader. Other
		// rows leave the image view untouched on this bind.
		if (e.status == 0 && e.imageUrl != null && imageLoader != null) {
			// hasDuration is 1 when duration is non-empty and 0 when it is null or empty: "12:30"
			// gives 1 and "" gives 0. It goes to the loader along with the image and duration
			// views.
			int hasDuration = !TextUtils.isEmpty(e.duration) ? 1 : 0;
			imageLoader.loadThumbnail(hasDuration, e.imageUrl, holder.image, holder.duration);
		}
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
	}

	/**
	 * RowPresenter.ViewHolder is a subclass of Presenter.ViewHolder, so this holder can be
	 * returned from onCreateViewHolder.
	 */
	public static class DownloadEditViewHolder extends RowPresenter.ViewHolder {
		public TextView title;
		public TextView description;
		public FilesImageView image;
		public TextView progress;
		public TextView duration;
		public TextView language;
		public View holder;
		public View editView;

		public DownloadEditViewHolder(View view) {
			super(view);

			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			image = view.findViewById(R.id.image);
			progress = view.findViewById(R.id.progress);
			duration = view.findViewById(R.id.duration);
			language = view.findViewById(R.id.language);
			holder = view.findViewById(R.id.list_title_holder);
			view.findViewById(R.id.list_title_final);
			editView = view.findViewById(R.id.list_title_edit);
		}
	}
}
