/*
 * Leanback presenter for Favorite items. The constructor loads bold and regular Roboto typefaces
 * once. onCreateViewHolder inflates tv_favorite_item into a FavoriteViewHolder that holds its
 * child views. onBindViewHolder shows one of three overlays by status, sets fonts and text, then
 * hands the image URL to a Volley NetworkImageView that uses the ImageCacheManager singleton's
 * loader.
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

public class FavoritePresenter extends Presenter {

	public final Typeface boldTypeface;
	public final Typeface regularTypeface;

	public FavoritePresenter() {
		boldTypeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Roboto-Medium.ttf");
		regularTypeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Roboto-Regular.ttf");
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_favorite_item, parent, false);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		return new FavoriteViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, Object item) {
		Favorite e = (Favorite) item;

		// Status 0 shows holder, 1 shows finalView and 2 shows editView, and each case hides the
		// other two.
		switch (e.status) {
			case 0:
				((FavoriteViewHolder) vh).holder.setVisibility(View.VISIBLE);
				((FavoriteViewHolder) vh).finalView.setVisibility(View.GONE);
				((FavoriteViewHolder) vh).editView.setVisibility(View.GONE);
				break;
			case 1:
				((FavoriteViewHolder) vh).holder.setVisibility(View.GONE);
				((FavoriteViewHolder) vh).finalView.setVisibility(View.VISIBLE);
				((FavoriteViewHolder) vh).editView.setVisibility(View.GONE);
				break;
			case 2:
				((FavoriteViewHolder) vh).holder.setVisibility(View.GONE);
				((FavoriteViewHolder) vh).finalView.setVisibility(View.GONE);
				((FavoriteViewHolder) vh).editView.setVisibility(View.VISIBLE);
				break;
			// Other status values change no overlay, so a recycled view keeps its previous
			// visibility.
			default:
				break;
		}

		FavoriteViewHolder holder = (FavoriteViewHolder) vh;
		holder.title.setTypeface(boldTypeface);
		holder.description.setTypeface(regularTypeface);
		holder.language.setTypeface(regularTypeface);

		holder.title.setText(e.title);
		holder.description.setText(e.description);
		holder.language.setText(e.language);

		// The image is set on every bind whatever the status. It goes through the ImageLoader of
		// the ImageCacheManager singleton, so all rows use the same loader.
		holder.image.setImageUrl(e.imageUrl, ImageCacheManager.getInstance().imageLoader);
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
	}

	/**
	 * Caches the views found once at creation. Title, description and language receive fonts and
	 * text, the image receives the URL, and the three overlays are toggled by status.
	 */
	public static class FavoriteViewHolder extends ViewHolder {
		public TextView title;
		public TextView description;
		public TextView language;
		public NetworkImageView image;
		public View holder;
		public View finalView;
		public View editView;

		public FavoriteViewHolder(View view) {
			super(view);

			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			language = view.findViewById(R.id.language);
			image = view.findViewById(R.id.image);
			holder = view.findViewById(R.id.list_title_holder);
			finalView = view.findViewById(R.id.list_title_final);
			editView = view.findViewById(R.id.list_title_edit);
		}
	}
}
