/*
 * Leanback presenter for Download items. The constructor loads bold and regular Roboto typefaces
 * from assets and takes the ThumbnailLoader singleton, and every row bound through one presenter
 * shares them. onCreateViewHolder inflates tv_download_item into a DownloadViewHolder that caches
 * its child views. onBindViewHolder uses the item's status to choose the overlays, fills the text,
 * and may request a thumbnail.
 */
package app.tv.model;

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

public class DownloadPresenter extends Presenter {

	public final Typeface boldTypeface;
	public final Typeface regularTypeface;

	public final ThumbnailLoader imageLoader;

	public DownloadPresenter() {
		boldTypeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Roboto-Medium.ttf");
		regularTypeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Roboto-Regular.ttf");
		imageLoader = ThumbnailLoader.getInstance();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_download_item, parent, false);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		return new DownloadViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, Object item) {
		Download e = (Download) item;

		// Status selects a single overlay: 0 shows holder, 1 shows finalView and 2 shows editView,
		// and each case hides the other two.
		switch (e.status) {
			case 0:
				((DownloadViewHolder) vh).holder.setVisibility(View.VISIBLE);
				((DownloadViewHolder) vh).finalView.setVisibility(View.GONE);
				((DownloadViewHolder) vh).editView.setVisibility(View.GONE);
				break;
			case 1:
				((DownloadViewHolder) vh).holder.setVisibility(View.GONE);
				((DownloadViewHolder) vh).finalView.setVisibility(View.VISIBLE);
				((DownloadViewHolder) vh).editView.setVisibility(View.GONE);
				break;
			case 2:
				((DownloadViewHolder) vh).holder.setVisibility(View.GONE);
				((DownloadViewHolder) vh).finalView.setVisibility(View.GONE);
				((DownloadViewHolder) vh).editView.setVisibility(View.VISIBLE);
				break;
			// Any other status changes no overlay, so a recycled view keeps the visibility it had
			// from its previous row.
			default:
				break;
		}

		DownloadViewHolder holder = (DownloadViewHolder) vh;
		holder.title.setTypeface(boldTypeface);
		holder.description.setTypeface(regularTypeface);

		holder.title.setText(e.title);
		holder.duration.setText(e.duration);
		holder.progress.setText(e.progress);
		holder.description.setText(e.description);
		holder.language.setText(e.language);

		// Only status 0 rows with a non-null URL get a thumbnail request, and a null loader from
		// getInstance also skips it.
		if (e.status == 0 && e.imageUrl != null && imageLoader != null) {
			// hasDuration is 1 for non-empty duration text and 0 for null or empty text; for
			// example, "1:05" gives 1.
			int hasDuration = !TextUtils.isEmpty(e.duration) ? 1 : 0;
			imageLoader.loadThumbnail(hasDuration, e.imageUrl, holder.image, holder.duration);
		}
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
	}

	/**
	 * Holds the views found once at creation so that bind does no lookups. Its three overlay views
	 * are the ones toggled by status.
	 */
	public static class DownloadViewHolder extends RowPresenter.ViewHolder {
		public TextView title;
		public TextView description;
		public FilesImageView image;
		public TextView progress;
		public TextView duration;
		public TextView language;
		public View holder;
		public View finalView;
		public View editView;

		public DownloadViewHolder(View view) {
			super(view);

			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			image = view.findViewById(R.id.image);
			progress = view.findViewById(R.id.progress);
			duration = view.findViewById(R.id.duration);
			language = view.findViewById(R.id.language);
			holder = view.findViewById(R.id.list_title_holder);
			finalView = view.findViewById(R.id.list_title_final);
			editView = view.findViewById(R.id.list_title_edit);
		}
	}
}
