/*
 * Tints a ProgressBar with the progress_bar_progress_tint color resource. After the superclass
 * constructor has loaded the progress and indeterminate drawables from attributes, applyTint puts
 * a SRC_IN color filter on each one present. Only the constructors taking an AttributeSet apply
 * the tint.
 */
package com.sydavel.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.sydavel.android.R;

/**
 * CustomProgressBar extends the framework ProgressBar and
 * tints its progress and indeterminate drawables with the
 * progress bar tint color.
 */

public class CustomProgressBar extends ProgressBar {

	public CustomProgressBar(Context context) {
		super(context);
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTint();
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyTint();
	}

	@TargetApi(21)
	public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyTint();
	}

	/**
	 * Both drawables get the same color, which is read from resources for each one; each null
	 * check covers a style that defines no drawable of that kind.
	 */
	private void applyTint() {
		final Drawable drawable = getProgressDrawable();

		if (drawable != null) {
			drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.progress_bar_progress_tint),
					PorterDuff.Mode.SRC_IN);
			setProgressDrawable(drawable);
		}

		final Drawable indeterminate = getIndeterminateDrawable();

		if (indeterminate != null) {
			indeterminate.setColorFilter(ContextCompat.getColor(getContext(), R.color.progress_bar_progress_tint),
					PorterDuff.Mode.SRC_IN);
			// Re-setting the indeterminate drawable lets the bar reattach it and draw it with the
			// filter applied.
			setIndeterminateDrawable(indeterminate);
		}
	}
}
