/*
 * Leanback presenter for Stream items in an edit list. The constructor loads bold and regular
 * Roboto typefaces. onCreateViewHolder inflates tv_stream_edit_item into a StreamEditViewHolder
 * with cached views. onBindViewHolder shows either the holder or the edit overlay by status, sets
 * fonts and text, and loads the image through the Volley loader of the ImageCacheManager
 * singleton.
 */
package app.tv.model;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

import com.android.volley.toolbox.NetworkImageView;
import com.sydavel.android.App;
import com.sydavel.android.R;

import app.image.ImageCacheManager;

public class StreamEditPresenter extends Presenter {

	public final Typeface boldTypeface;
	public final Typeface regularTypeface;

	public StreamEditPresenter() {
		Context context = App.getAppContext();

		boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_stream_edit_item, parent, false);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		return new StreamEditViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, Object item) {
		Stream e = (Stream) item;

		// The test reduces to status != 1. Only status 1 shows the edit overlay, matching the note
		// on the Stream field, while 0 or any other value shows the holder overlay.
		if (e.status == 0 || e.status != 1) {
			((StreamEditViewHolder) vh).holder.setVisibility(View.VISIBLE);
			((StreamEditViewHolder) vh).editView.setVisibility(View.GONE);
		} else {
			((StreamEditViewHolder) vh).holder.setVisibility(View.GONE);
			((StreamEditViewHolder) vh).editView.setVisibility(View.VISIBLE);
		}

		StreamEditViewHolder holder = (StreamEditViewHolder) vh;
		holder.title.setTypeface(boldTypeface);
		holder.language.setTypeface(regularTypeface);
		holder.description.setTypeface(regularTypeface);

		holder.title.setText(e.title);
		holder.description.setText(e.description);
		holder.language.setText(e.language);

		// The image is set on every bind, whatever the status.
		holder.image.setImageUrl(e.imageUrl, ImageCacheManager.getInstance().imageLoader);
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
	}

	/**
	 * RowPresenter.ViewHolder is a subclass of Presenter.ViewHolder, so this holder can be
	 * returned from onCreateViewHolder.
	 */
	public static class StreamEditViewHolder extends RowPresenter.ViewHolder {
		public TextView title;
		public TextView description;
		public NetworkImageView image;
		public TextView language;
		public View holder;
		public View editView;

		public StreamEditViewHolder(View view) {
			super(view);

			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			image = view.findViewById(R.id.image);
			language = view.findViewById(R.id.language);
			holder = view.findViewById(R.id.list_title_holder);
			editView = view.findViewById(R.id.list_title_edit);
		}
	}
}
