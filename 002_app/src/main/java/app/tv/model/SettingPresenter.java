/*
 * Leanback presenter for Setting entries. onCreateViewHolder inflates tv_settings_item into a
 * SettingViewHolder that keeps the title and container views. onBindViewHolder places the title
 * with its icon on the left and paints the container black. The presenter holds no state and does
 * no unbind work.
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

public class SettingPresenter extends Presenter {

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_settings_item, parent, false);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		return new SettingViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, Object item) {
		Setting e = (Setting) item;

		Drawable icon = ContextCompat.getDrawable(App.getAppContext(), e.iconRes);

		SettingViewHolder holder = (SettingViewHolder) vh;
		holder.title.setText(e.title);
		holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		// The value of 15 is in pixels and sets the gap between the icon and the title.
		holder.title.setCompoundDrawablePadding(15);
		// Unlike Category tiles, there is no per-item background here; every row gets the same
		// black color resource.
		holder.container.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.black));
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
	}

	public static class SettingViewHolder extends ViewHolder {
		public TextView title;
		public View container;

		public SettingViewHolder(View view) {
			super(view);

			title = view.findViewById(R.id.title);
			container = view.findViewById(R.id.container);
		}
	}
}
