/*
 * A Volley NetworkImageView that fades each new bitmap in from transparent over 500 ms, but only
 * when the image was not already in the ImageLoader memory cache. setImageUrl checks the cache at
 * the view's current size, stores the answer in fadeIn and then lets the superclass start the
 * load. setImageBitmap reads fadeIn when the bitmap arrives, so for each URL the decision is made
 * before the bitmap is shown.
 */
package com.sydavel.imageloader;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class FadeInNetworkImageView extends NetworkImageView {

    /**
     * Starts true, so a bitmap set before any setImageUrl call fades in. Each setImageUrl call
     * overwrites it.
     */
    public boolean fadeIn = true;

    public FadeInNetworkImageView(Context context) {
        super(context);
        fadeIn = true;
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        boolean notCached = false;
        if (url != null) {
            int width = getWidth();
            int height = getHeight();
            getScaleType();
            boolean wrapWidth = false;
            boolean wrapHeight = false;
            if (getLayoutParams() != null) {
                wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
                wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // A wrap_content axis is looked up with size 0 instead of the laid-out size; e.g. a
            // wrap_content view laid out 300 wide is checked with width 0.
            if (wrapWidth) {
                width = 0;
            }
            if (wrapHeight) {
                height = 0;
            }

            // Only fade in images that are not already in the memory cache
            notCached = !imageLoader.isCached(url, width, height, getScaleType());
        }
        // A null url leaves notCached false, so clearing the image never animates.
        fadeIn = notCached;
        super.setImageUrl(url, imageLoader);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fadeIn = true;
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fadeIn = true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // The bitmap is already set when this runs, and the view's own alpha is then animated from
        // 0 to 1.
        if (fadeIn) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
            animator.setDuration(500);
            animator.start();
        }
    }
}
