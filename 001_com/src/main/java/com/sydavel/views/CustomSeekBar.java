/*
 * Recolors an AppCompatSeekBar at construction. The progress track, its background track and the
 * thumb each get their own color resource through a SRC_IN color filter. Every constructor calls
 * applyTint once the superclass has loaded its drawables.
 */
package com.sydavel.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.sydavel.android.R;

/**
 * CustomSeekBar extends AppCompatSeekBar and tints its
 * progress, background and thumb drawables.
 */

public class CustomSeekBar extends AppCompatSeekBar {

	public CustomSeekBar(Context context) {
		super(context);
		applyTint();
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTint();
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyTint();
	}

	private void applyTint() {
		final Drawable progressDrawable = getProgressDrawable();

		if (progressDrawable != null) {
			// A layered track is tinted layer by layer, so the played part and the remaining track
			// can have different colors; layers other than progress and background keep their own
			// colors.
			if (progressDrawable instanceof LayerDrawable) {
				LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
				Drawable progressLayer = layerDrawable.findDrawableByLayerId(android.R.id.progress);

				if (progressLayer != null) {
					progressLayer.setColorFilter(ContextCompat.getColor(getContext(), R.color.seek_bar_progress_tint),
							PorterDuff.Mode.SRC_IN);
				}

				Drawable backgroundLayer = layerDrawable.findDrawableByLayerId(android.R.id.background);

				if (backgroundLayer != null) {
					backgroundLayer.setColorFilter(ContextCompat.getColor(getContext(), R.color.seek_bar_background_tint),
							PorterDuff.Mode.SRC_IN);
				}
			} else {
				// A single non-layered drawable gets the progress color over its whole area and is
				// set again so the bar redraws it.
				progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.seek_bar_progress_tint),
						PorterDuff.Mode.SRC_IN);
				setProgressDrawable(progressDrawable);
			}
		}

		// The thumb is filtered separately with its own color and set again so the bar redraws it.
		final Drawable thumbDrawable = getThumb();

		if (thumbDrawable != null) {
			thumbDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.seek_bar_thumb_tint),
					PorterDuff.Mode.SRC_IN);
			setThumb(thumbDrawable);
		}
	}
}
