/*
 * Renders static native ads into views inflated from the binder's layout and then makes the ad's
 * body text scroll by itself. renderAdView fills titles, body text, call to action, images,
 * privacy icon and extras through a per-view holder cache, shows the main view, and moves one
 * global-layout listener onto the latest body text view. When that listener sees a new line count,
 * it posts work on the shared Handler: either a one-time scroll back to the top, or a loop that
 * switches the text between two offsets every 2.5 s. destroy cancels everything posted and
 * detaches the listener.
 */
package com.sydavel.ads;

import android.content.Context;
import android.os.Handler;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.mopub.common.Preconditions;
import com.mopub.common.VisibleForTesting;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.NativeImageHelper;
import com.mopub.nativeads.NativeRendererHelper;
import com.mopub.nativeads.StaticNativeAd;

import java.util.WeakHashMap;

import unnamed.ViewBinder;
import unnamed.ViewHolder;

public class BannerStaticNativeRenderer implements MoPubAdRenderer<StaticNativeAd> {
    @VisibleForTesting
    private final WeakHashMap<View, ViewHolder> mViewHolderMap;
    private final ViewBinder mViewBinder;
    /**
     * Bound to the looper of the thread that builds the renderer and shared by both runnables, so
     * one removeCallbacksAndMessages(null) cancels every pending scroll.
     */
    private Handler mHandler = new Handler();
    /**
     * The only text view that is watched and scrolled; rendering another ad replaces it.
     */
    private TextView mTextView;
    /**
     * yTop and yBottom are pixel scroll offsets read from the text layout, and the loop moves
     * between them.
     */
    private int yTop;
    private int yBottom;
    /**
     * Starts at 0, so the first layout that produces any lines schedules work.
     */
    private int mLineCount = 0;
    private static final int SCROLL_DELAY_MS = 2500;

    public BannerStaticNativeRenderer(final ViewBinder viewBinder) {
        mViewBinder = viewBinder;
        mViewHolderMap = new WeakHashMap<View, ViewHolder>();
    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {
        return LayoutInflater.from(context)
                .inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(final View view, final StaticNativeAd staticNativeAd) {
        ViewHolder viewHolder = mViewHolderMap.get(view);
        if (viewHolder == null) {
            // On the first render of this view, build its holder and cache it.
            viewHolder = ViewHolder.fromView(view, mViewBinder);
            mViewHolderMap.put(view, viewHolder);
        }
        update(viewHolder, staticNativeAd);

        NativeRendererHelper.updateExtras(viewHolder.mainView, mViewBinder.extrasKeys,
                staticNativeAd.getExtras());

        setViewVisibility(viewHolder, View.VISIBLE);
        if (viewHolder.textView != null) {
            // Also lets the user scroll the body text by touch.
            viewHolder.textView.setMovementMethod(new ScrollingMovementMethod());
            // Detach from the previous text view first, because the shared listener always reads
            // mTextView.
            if (mTextView != null) {
                mTextView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            }
            mTextView = viewHolder.textView;
            mTextView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    @Override
    public boolean supports(final BaseNativeAd nativeAd) {
        // Throws on null rather than returning false.
        Preconditions.checkNotNull(nativeAd);
        return (nativeAd instanceof StaticNativeAd);
    }

    private void update(final ViewHolder viewHolder, final StaticNativeAd nativeAd) {
        NativeRendererHelper.addTextView(viewHolder.titleView, nativeAd.getTitle());

        NativeRendererHelper.addTextView(viewHolder.textView, nativeAd.getText());
        NativeRendererHelper.addTextView(viewHolder.callToActionView, nativeAd.getCallToAction());

        NativeImageHelper.loadImageView(nativeAd.getMainImageUrl(), viewHolder.mainImageView);
        NativeImageHelper.loadImageView(nativeAd.getIconImageUrl(), viewHolder.iconImageView);

        NativeRendererHelper.addPrivacyInformationIcon(viewHolder.privacyIconView,
                nativeAd.getPrivacyInformationIconImageUrl(),
                nativeAd.getPrivacyInformationIconClickThroughUrl());

    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mTextView != null) {
            mTextView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            mTextView = null;
        }
    }

    /**
     * Runs after every layout pass of the watched text view.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public final void onGlobalLayout() {
            Layout layout = mTextView.getLayout();
            final int lineCount = mTextView.getLineCount();
            // Acting only when the count changes keeps repeated layout passes from stacking more
            // posts.
            if (mLineCount != lineCount) {
                mLineCount = lineCount;

                switch (lineCount) {
                    case 1:
                    case 2:
                        yTop = layout.getLineTop(0);
                        mHandler.post(restoreScrollRunnable);
                        break;
                    case 3: {
                        yTop = layout.getLineTop(0);
                        yBottom = layout.getLineBottom(0);
                        // A tag of false means the next step scrolls down to yBottom.
                        mTextView.setTag(false);
                        mHandler.postDelayed(scrollRunnable, SCROLL_DELAY_MS);
                    }
                    break;
                    default: {
                        yTop = layout.getLineTop(0);
                        yBottom = layout.getLineBottom(1);
                        mTextView.setTag(false);
                        mHandler.postDelayed(scrollRunnable, SCROLL_DELAY_MS);
                    }
                    break;
                }
            }
        }
    };

    private Runnable scrollRunnable = new Runnable() {
        @Override public final void run() {
            // Clearing the Handler first leaves at most this one scheduled step.
            mHandler.removeCallbacksAndMessages(null);

            if (mTextView != null) {
                // The tag holds the direction: true scrolls to yBottom and false to yTop, and it
                // is flipped after each step.
                final boolean scrollTop = (boolean) mTextView.getTag();
                mTextView.scrollTo(0, scrollTop ? yBottom : yTop);
                mTextView.setTag(!scrollTop);
            }

            // Reposts itself, so the loop runs until restoreScrollRunnable or destroy clears the
            // Handler.
            mHandler.postDelayed(scrollRunnable, SCROLL_DELAY_MS);
        }
    };

    private Runnable restoreScrollRunnable = new Runnable() {
        @Override public final void run() {
            mHandler.removeCallbacksAndMessages(null);

            if (mTextView != null) {
                mTextView.scrollTo(0, yTop);
            }
        }
    };

    /**
     * The layout may have no main view, and then nothing is changed.
     */
    private void setViewVisibility(final ViewHolder viewHolder, final int visibility) {
        if (viewHolder.mainView != null) {
            viewHolder.mainView.setVisibility(visibility);
        }
    }
}
