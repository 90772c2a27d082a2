/*
 * Tints a ProgressBar's determinate and indeterminate drawables solid white. The constructors that
 * take an AttributeSet call applyTint after the superclass has loaded its drawables from XML and
 * style attributes, so the filter lands on the drawables actually in use.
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
 * CustomCastProgressBar extends the framework ProgressBar and
 * tints its progress and indeterminate drawables white.
 */

public class CustomCastProgressBar extends ProgressBar {

	public CustomCastProgressBar(Context context) {
		super(context);
	}

	public CustomCastProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTint();
	}

	public CustomCastProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyTint();
	}

	@TargetApi(21)
	public CustomCastProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyTint();
	}

	/**
	 * SRC_IN keeps each drawable's alpha shape and replaces its colors with the resource color; a
	 * drawable the style does not define is null and is skipped.
	 */
	private void applyTint() {
		final Drawable drawable = getProgressDrawable();

		if (drawable != null) {
			drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.white),
					PorterDuff.Mode.SRC_IN);
			// Setting the filtered drawable back makes the bar re-apply its bounds and redraw with
			// it.
			setProgressDrawable(drawable);
		}

		final Drawable indeterminate = getIndeterminateDrawable();

		if (indeterminate != null) {
			indeterminate.setColorFilter(ContextCompat.getColor(getContext(), R.color.white),
					PorterDuff.Mode.SRC_IN);
			setIndeterminateDrawable(indeterminate);
		}
	}
}
