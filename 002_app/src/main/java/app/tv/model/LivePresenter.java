/*
 * Leanback presenter for Live items. The constructor loads two Roboto typefaces.
 * onCreateViewHolder inflates tv_live_item into a LiveViewHolder with cached child views.
 * onBindViewHolder toggles the overlays by onAir, sets fonts and text, and loads the image through
 * the Volley loader of the ImageCacheManager singleton.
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

public class LivePresenter extends Presenter {

	public final Typeface boldTypeface;
	public final Typeface regularTypeface;

	public LivePresenter() {
		boldTypeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Roboto-Medium.ttf");
		regularTypeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Roboto-Regular.ttf");
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_live_item, parent, false);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		return new LiveViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, Object item) {
		// When onAir is true, finalView is shown and holder hidden; when it is false, the reverse
		// happens. Either way, exactly one of the two is visible after every bind.
		Live e = (Live) item;

		((LiveViewHolder) vh).holder.setVisibility(e.onAir ? View.GONE :  View.VISIBLE);
		((LiveViewHolder) vh).finalView.setVisibility(e.onAir ?  View.VISIBLE : View.GONE);

		LiveViewHolder holder = (LiveViewHolder) vh;
		holder.title.setTypeface(boldTypeface);
		holder.description.setTypeface(regularTypeface);

		holder.title.setText(e.title);
		holder.description.setText(e.description);

		// The image URL is set on every bind, with no status check, through the shared singleton
		// loader.
		holder.image.setImageUrl(e.imageUrl, ImageCacheManager.getInstance().imageLoader);
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
	}

	/**
	 * Views are looked up once at creation. holder and finalView are the two overlays toggled by
	 * onAir.
	 */
	public static class LiveViewHolder extends ViewHolder {
		public TextView title;
		public TextView description;
		public NetworkImageView image;
		public View holder;
		public View finalView;

		public LiveViewHolder(View view) {
			super(view);

			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			image = view.findViewById(R.id.image);
			holder = view.findViewById(R.id.list_title_holder);
			finalView = view.findViewById(R.id.list_title_final);
		}
	}
}
