/*
 * Collects an optional width, height and gravity through chained setters and turns them into a
 * FrameLayout.LayoutParams.
 */
package com.belbelix.sdk.vast.player.ui;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FrameLayoutParams {

    @Nullable
    private Integer width;

    @Nullable
    private Integer height;

    @Nullable
    private Integer gravity;

    /**
     * Each call creates a new LayoutParams, so the same builder can be built more than once.
     */
    @NonNull
    public FrameLayout.LayoutParams build() {
        // Width and height are required; a missing one throws IllegalArgumentException naming that
        // field.
        if (width == null) {
            throw new IllegalArgumentException("width");
        }
        if (height == null) {
            throw new IllegalArgumentException("height");
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

        // Without a gravity, the default set by the constructor stays.
        if (gravity != null) {
            layoutParams.gravity = gravity;
        }

        return layoutParams;
    }

    @NonNull
    public FrameLayoutParams setGravity(@Nullable Integer gravity) {
        this.gravity = gravity;
        return this;
    }

    @NonNull
    public FrameLayoutParams setHeight(@Nullable Integer height) {
        this.height = height;
        return this;
    }

    @NonNull
    public FrameLayoutParams setWidth(@Nullable Integer width) {
        this.width = width;
        return this;
    }

}
