/*
 * Leanback presenter for RecentItem objects. The constructor loads a single bold Roboto typeface.
 * onCreateViewHolder inflates tv_recent_item into a RecentViewHolder with cached views.
 * onBindViewHolder picks one of three overlays by status, sets the bold title, and loads the image
 * through the Volley loader of the ImageCacheManager singleton. Only the title and image of each
 * item reach the views.
 */
package app.tv.model;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.android.volley.toolbox.NetworkImageView;
import com.sydavel.android.App;
import com.sydavel.android.R;

import app.image.ImageCacheManager;

public class RecentPresenter extends Presenter {

	/**
	 * Only a bold face is needed, since the title is the sole text view this presenter binds.
	 */
	public final Typeface boldTypeface;

	public RecentPresenter() {
		boldTypeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Roboto-Medium.ttf");
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_recent_item, parent, false);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		return new RecentViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, Object item) {
		RecentItem e = (RecentItem) item;

		// Status 0 shows holder, 1 shows finalView and 2 shows editView; the other two are hidden
		// in each case.
		switch (e.status) {
			case 0:
				((RecentViewHolder) vh).holder.setVisibility(View.VISIBLE);
				((RecentViewHolder) vh).finalView.setVisibility(View.GONE);
				((RecentViewHolder) vh).editView.setVisibility(View.GONE);
				break;
			case 1:
				((RecentViewHolder) vh).holder.setVisibility(View.GONE);
				((RecentViewHolder) vh).finalView.setVisibility(View.VISIBLE);
				((RecentViewHolder) vh).editView.setVisibility(View.GONE);
				break;
			case 2:
				((RecentViewHolder) vh).holder.setVisibility(View.GONE);
				((RecentViewHolder) vh).finalView.setVisibility(View.GONE);
				((RecentViewHolder) vh).editView.setVisibility(View.VISIBLE);
				break;
			// Other values leave overlay visibility as the recycled view had it.
			default:
				break;
		}

		RecentViewHolder holder = (RecentViewHolder) vh;
		holder.title.setText(e.title);
		holder.title.setTypeface(boldTypeface);

		// The image is loaded on each bind regardless of status.
		holder.image.setImageUrl(e.imageUrl, ImageCacheManager.getInstance().imageLoader);
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
	}

	public static class RecentViewHolder extends ViewHolder {
		public TextView title;
		public NetworkImageView image;
		public View holder;
		public View finalView;
		public View editView;

		public RecentViewHolder(View view) {
			super(view);

			title = view.findViewById(R.id.title);
			image = view.findViewById(R.id.image);
			holder = view.findViewById(R.id.list_title_holder);
			finalView = view.findViewById(R.id.list_title_final);
			editView = view.findViewById(R.id.list_title_edit);
		}
	}
}
