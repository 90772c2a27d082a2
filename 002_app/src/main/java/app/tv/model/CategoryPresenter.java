/*
 * Leanback presenter that turns Category objects into focusable tiles. onCreateViewHolder inflates
 * tv_category_item and wraps it in a CategoryViewHolder, which looks up the title and container
 * views once. onBindViewHolder then casts the item to Category and fills those cached views with
 * its title, left icon and background. The presenter keeps no state of its own.
 */
package app.tv.model;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.sydavel.android.App;
import com.sydavel.android.R;

public class CategoryPresenter extends Presenter {

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_category_item, parent, false);
		// Both focus flags are set so the tile can take focus from key navigation and also in
		// touch mode.
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		return new CategoryViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, Object item) {
		Category e = (Category) item;

		Drawable icon = ContextCompat.getDrawable(App.getAppContext(), e.iconRes);

		CategoryViewHolder holder = (CategoryViewHolder) vh;
		holder.title.setText(e.title);
		holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		// The padding of 15 is in pixels and is the gap between the left icon and the title text.
		holder.title.setCompoundDrawablePadding(15);
		holder.container.setBackgroundResource(e.backgroundRes);
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
	}

	public static class CategoryViewHolder extends ViewHolder {
		public TextView title;
		public View container;

		public CategoryViewHolder(View view) {
			super(view);

			title = view.findViewById(R.id.title);
			container = view.findViewById(R.id.container);
		}
	}
}
