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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.device.StaticDeviceData;

/**
 * {@link WebView} for VAST resources with scrolling, file access and
 * in-view navigation disabled.
 */
public class VastWebView extends WebView {

    // ==========================================
    //            Internal Touch
    // ==========================================

    static final class TouchListener implements OnTouchListener {

        /**
         * Touch states: 0 is idle, TAP follows the first down, SCROLL follows a move of 5 px or
         * more, and DISQUALIFIED covers a second down before an up or any other action except a
         * cancel, which resets to idle.
         */
        private static final int TAP = 0b00000001;
        private static final int SCROLL = 0b00000010;
        private static final int DISQUALIFIED = 0b00000011;

        private int touchState;
        private float startX;
        private float startY;

        @Nullable
        OnClickListener clickListener;

        private TouchListener() {}

        /**
         * Always returns false unless performClick consumes the event, so the WebView still
         * receives every touch.
         */
        @Override
        public final boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    // A down arriving while a gesture is still open, with no up seen, disqualifies
                    // it.
                    touchState = touchState == 0
                            ? TAP
                            : DISQUALIFIED;
                    return false;

                case MotionEvent.ACTION_MOVE:
                    float currentX = event.getX();
                    float currentY = event.getY();

                    double distanceFromStartPoint = Math.sqrt((currentX - startX) * (currentX - startX) + (currentY - startY) * (currentY - startY));
                    // Movement under 5 px from the down point keeps the tap. A move 3 px across
                    // and 4 px down measures exactly 5 and counts as a scroll.
                    if (distanceFromStartPoint < 5) {
                        return false;
                    }

                    if (touchState != TAP && touchState != SCROLL) {
                        break;
                    }

                    // Moved too far to count as a tap
                    touchState = SCROLL;

                    return false;

                case MotionEvent.ACTION_UP:
                    // Every up resets to idle. Unless the gesture scrolled or was disqualified, it
                    // fires the VAST click listener, or performClick when no listener is set.
                    if (touchState != SCROLL && touchState != DISQUALIFIED) {
                        // Transform to a resolved click
                        touchState = 0;
                        if (clickListener != null) {
                            clickListener.onClick(v);
                            return false;
                        } else {
                            return v.performClick();
                        }
                    } else {
                        touchState = 0;
                        return false;
                    }

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture ends without a click, and the next down starts fresh.
                    touchState = 0;
                    return false;

                default:
                    break;
            }
            // Any other action disqualifies the gesture.
            touchState = DISQUALIFIED;
            return false;
        }

    }

    // ==========================================
    //                Instance
    // ==========================================

    @NonNull
    private final TouchListener touchListener;

    /**
     * Passing null makes a tap fall back to performClick.
     */
    public void setOnVastClickListener(@Nullable OnClickListener onClickListener) {
        touchListener.clickListener = onClickListener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public VastWebView(@NonNull Context context) {
        // The application context is used, so the WebView holds no reference to an Activity.
        super(context.getApplicationContext());

        setScrollContainer(false);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        setBackgroundColor(Color.TRANSPARENT);

        setFocusableInTouchMode(false);

        setWebChromeClient(new VastWebChromeClient());

        // WebSettings
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setUserAgentString(StaticDeviceData.getInstance(context).getUserAgent());

        // Uses a hardware layer from KITKAT and a software layer on older versions.
        setLayerType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                WebView.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);

        // The file-URL access settings exist only from JELLY_BEAN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // WebView touch listener
        touchListener = new TouchListener();
        setOnTouchListener(touchListener);

        // WebView client
        setWebViewClient(new WebViewClient() {

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                // keep navigation out of this view
                return true;
            }

            @Override
            public final void onReceivedError(WebView view,
                                              int errorCode,
                                              String description,
                                              String failingUrl) {
                // intentionally left empty (consume)
            }

            @Override
            public final void onReceivedHttpError(WebView view,
                                                  WebResourceRequest request,
                                                  WebResourceResponse errorResponse) {
                // intentionally left empty (consume)
            }

        });

    }

    @Override
    public void destroy() {
        // The view is removed from its parent before destroy, so the view tree does not keep a
        // destroyed WebView.
        if (this.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.getParent()).removeView(this);
        }
        removeAllViews();
        super.destroy();
    }

    /**
     * Loads a resource into the {@link VastWebView}.
     * <p>
     * No size configuration is applied at this stage.
     *
     * @param extensionResource a network URL, or HTML content to load directly
     */
    public void loadResource(@NonNull String extensionResource) {
        // Only http and https URLs are loaded as pages; anything else is loaded as inline HTML.
        if (URLUtil.isNetworkUrl(extensionResource)) {
            loadUrl(extensionResource);
        } else {
            loadData(extensionResource, "text/html", "utf-8");
        }
    }

}
