/*
 * A ProgressBar that tints its progress and indeterminate drawables with the
 * progress_bar_progress_tint colour when built from attributes, in SRC_IN mode, so only the colour
 * changes and each drawable's alpha shape stays.
 */
package com.sydavel.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.sydavel.android.R;

public class CustomProgressBar extends ProgressBar {
    /**
     * This constructor skips the tint; call applyProgressTint after building the bar in code.
     */
    public CustomProgressBar(Context context) {
        super(context);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyProgressTint();
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyProgressTint();
    }

    /**
     * The colour is looked up per drawable through ContextCompat, so it follows the resources of
     * the current context; a null drawable is skipped rather than tinted.
     */
    public final void applyProgressTint() {
        // Tint progress drawable
        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            progressDrawable.setColorFilter(
                ContextCompat.getColor(getContext(), R.color.progress_bar_progress_tint),
                PorterDuff.Mode.SRC_IN
            );
            setProgressDrawable(progressDrawable);
        }

        // Tint indeterminate drawable if it exists
        Drawable indeterminateDrawable = getIndeterminateDrawable();
        if (indeterminateDrawable != null) {
            indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(getContext(), R.color.progress_bar_progress_tint),
                PorterDuff.Mode.SRC_IN
            );
            setIndeterminateDrawable(indeterminateDrawable);
        }
    }
}
