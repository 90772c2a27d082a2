/*
 * Shows a native ad's main image in an `ImageView`, with its size limits, scale type and bounds
 * handling taken from `NativeAdOptions`. A tap hands off to the ad's click handler. Setup errors
 * are logged and reported, so the view is still created.
 */
package com.bribetra.sdk.nativead.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import unnamed.ErrorReporter;
import unnamed.Log;
import unnamed.NativeAdOptions;
import unnamed.NativeAd;

/**
 * Uses an ImageView.
 */
@SuppressLint("AppCompatCustomView")
public final class NativeAdImageMediaView extends ImageView implements View.OnClickListener {

    /**
     * Must be set before the first tap, because `onClick` dereferences it without a check.
     */
    public NativeAd ad = null;

    public NativeAdImageMediaView(Context context, NativeAdOptions options) {
        super(context);

        try {
            this.setOnClickListener(this);

            // A null limit leaves the `ImageView`'s default, unbounded size for that dimension.
            if (options.maxHeight != null)
                this.setMaxHeight(options.maxHeight);
            if (options.maxWidth != null)
                this.setMaxWidth(options.maxWidth);
            this.setScaleType(options.scaleType);
            this.setAdjustViewBounds(options.adjustViewBounds);
        } catch (Throwable e) {
            Log.error("NativeAdImageMediaView.init", e);
            ErrorReporter.report("NativeAdImageMediaView.init", e);
        }
    }

    @Override
    public final void onClick(View v) {
        // Passes the view's context, so the click handler can start activities from it.
        this.ad.clickHandler.handleClick(this.getContext());
    }
}
