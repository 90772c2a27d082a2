/*
 * A seek bar that recolours its track and thumb from app colour resources as soon as any of its
 * constructors runs. A layered track gets separate colours for its progress and background layers,
 * found by the platform layer ids. Any other track drawable is tinted whole with the progress
 * colour, and the thumb gets its own colour.
 */
package com.sydavel.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.sydavel.android.R;

public class CustomSeekBar extends AppCompatSeekBar {
    public CustomSeekBar(Context context) {
        super(context);
        applyTints();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTints();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTints();
    }

    /**
     * SRC_IN keeps each drawable's alpha and replaces its colour, so transparent areas stay
     * transparent after tinting. Calling this again applies the current colour resources once
     * more.
     */
    public final void applyTints() {
        // Tint the progress drawable
        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            // If it's a layer drawable (used for showing both progress and background)
            if (progressDrawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
                // Get the progress layer
                Drawable progressLayer = layerDrawable.findDrawableByLayerId(android.R.id.progress);
                if (progressLayer != null) {
                    progressLayer.setColorFilter(
                        ContextCompat.getColor(getContext(), R.color.seek_bar_progress_tint),
                        PorterDuff.Mode.SRC_IN
                    );
                }
                // Get the background layer
                Drawable backgroundLayer = layerDrawable.findDrawableByLayerId(android.R.id.background);
                if (backgroundLayer != null) {
                    backgroundLayer.setColorFilter(
                        ContextCompat.getColor(getContext(), R.color.seek_bar_background_tint),
                        PorterDuff.Mode.SRC_IN
                    );
                }
            } else {
                // If it's a simple drawable
                progressDrawable.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.seek_bar_progress_tint),
                    PorterDuff.Mode.SRC_IN
                );
                setProgressDrawable(progressDrawable);
            }
        }

        // Tint the thumb
        Drawable thumbDrawable = getThumb();
        if (thumbDrawable != null) {
            thumbDrawable.setColorFilter(
                ContextCompat.getColor(getContext(), R.color.seek_bar_thumb_tint),
                PorterDuff.Mode.SRC_IN
            );
            setThumb(thumbDrawable);
        }
    }
}
