package com.belbelix.sdk.vast.player.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belbelix.sdk.device.StaticDeviceData;

/**
 * An extended {@link WebView} for use in displaying the VAST markup.
 */
@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
public class VastWebView extends WebView {

    private final ClickTouchListener touchListener;

    /**
     * Constructor
     *
     * @param context the context to create/get instance of {@link WebView}
     */
    @SuppressLint("SetJavaScriptEnabled")
    public VastWebView(Context context) {
        // Built on the application context, so the WebView holds no activity reference. The user
        // agent still comes from the passed context.
        super(context.getApplicationContext());

        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setBackgroundColor(Color.TRANSPARENT);
        setFocusableInTouchMode(false);

        setWebChromeClient(new VastWebChromeClient());
        getSettings().setJavaScriptEnabled(true);

        // File and content access are off; loadResource only loads a string or a network url.
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setUserAgentString(StaticDeviceData.getInstance(context).getUserAgent());

        // Hardware layer from KitKat on, software layer on older versions.
        setLayerType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);

        // These setters exist only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        touchListener = new ClickTouchListener();
        setOnTouchListener(touchListener);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Blocks all navigation inside the view; clicks are reported through the touch
                // listener instead.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                onLoadFailed();
            }

            // Called only from API 23, and for any resource the page loads, so onLoadFailed may
            // run more than once per load.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                onLoadFailed();
            }

        });
    }

    /**
     * Implements callback which will be proceeded when loading the resource fails
     */
    public void onLoadFailed() {
    }

    @Override
    public void destroy() {
        // Removed from its parent before super.destroy(), so the WebView is not destroyed while
        // still attached.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        super.destroy();
    }

    /**
     * Loads the VAST markup after the WebView has been created.  If the passed string
     * is a network URL, the view will load that URL.  If not, then this function will load the
     * HTML representation.
     *
     * @param resultString the URL or HTML markup to be loaded
     */
    public void loadResource(final String resultString) {
        // Anything that is not an http or https url is loaded as inline HTML.
        if (URLUtil.isNetworkUrl(resultString)) {
            loadUrl(resultString);
        } else {
            loadData(resultString, "text/html", "utf-8");
        }
    }

    /**
     * Sets click listener to handle click on web view
     *
     * @param listener the {@link View.OnClickListener} to be added to {@link WebView}
     */
    public void setOnVastClickListener(View.OnClickListener listener) {
        touchListener.setClickListener(listener);
    }

    /**
     * Detects taps that are not drags and reports them as clicks
     */
    static class ClickTouchListener implements View.OnTouchListener {

        private static final int TOUCH_CANCELLED = 3;

        private static final int TOUCH_DOWN = 1;

        private static final int TOUCH_MOVED = 2;

        private static final int TOUCH_ACCEPTED = 0;

        private static final int DRAG_DISTANCE_THRESHOLD = 5;

        private float downX;

        private float downY;

        private View.OnClickListener clickListener;

        /**
         * ACCEPTED between gestures, DOWN after a clean press, MOVED after a drag, CANCELLED for
         * an interrupted gesture. It starts as ACCEPTED (0).
         */
        private int touchState;

        private ClickTouchListener() {
        }

        void setClickListener(final View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false on every path but the last, so the WebView also handles the touch.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    // A DOWN that arrives before the previous gesture ended with UP cancels the
                    // gesture instead of starting a new one.
                    touchState = touchState != TOUCH_ACCEPTED ? TOUCH_CANCELLED : TOUCH_DOWN;
                    return false;

                case MotionEvent.ACTION_MOVE:
                    float currentX = event.getX();
                    float currentY = event.getY();
                    // Distance from the press point: moving 3 px across and 4 px down gives
                    // exactly 5, which counts as a drag.
                    final boolean moved = Math.sqrt((currentX - downX) * (currentX - downX)
                            + (currentY - downY) * (currentY - downY))
                            >= DRAG_DISTANCE_THRESHOLD;

                    if (!moved) {
                        return false;
                    }

                    // A drag after a cancel stays cancelled.
                    if (touchState == TOUCH_DOWN || touchState == TOUCH_MOVED) {
                        touchState = TOUCH_MOVED;
                    } else {
                        touchState = TOUCH_CANCELLED;
                    }
                    return false;

                case MotionEvent.ACTION_UP:
                    final int currentState = touchState;
                    // Reset so the next DOWN starts a fresh gesture.
                    touchState = TOUCH_ACCEPTED;

                    // A dragged or interrupted gesture is kept from being reported as a click.
                    if (currentState == TOUCH_MOVED || currentState == TOUCH_CANCELLED) {
                        return false;
                    }

                    if (clickListener != null) {
                        clickListener.onClick(v);
                        // Returning false lets the WebView still receive the UP event.
                        return false;
                    }

                    return v.performClick();

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture ends without a click, and the next DOWN starts fresh.
                    touchState = TOUCH_ACCEPTED;
                    return false;

                default:
                    // Any other action, such as a second pointer, cancels the gesture until the
                    // next UP.
                    touchState = TOUCH_CANCELLED;
                    return false;
            }
        }
    }
}
