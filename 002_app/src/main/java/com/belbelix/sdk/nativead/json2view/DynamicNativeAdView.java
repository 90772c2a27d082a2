/*
 * Builds a native ad layout at runtime from a JSON template and adopts it into this NativeAdView.
 * The public inflate picks the template for the current orientation. The private one has
 * DynamicViewFactory create the view tree and an id map, applies layout properties against the
 * parent set at construction, and fills an AdViewHolder through DynamicHelper. When the created
 * root is a NativeAdView carrying that holder, its children move into this view and the holder's
 * views become the ad's asset views.
 */
package com.belbelix.sdk.nativead.json2view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.NativeAdView;
import com.sydavel.android.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * DynamicNativeAdView is a custom layout for displaying Native ads in {@link DynamicLayoutTemplate}
 */
@Keep
public class DynamicNativeAdView extends NativeAdView {

    /**
     * Factory that passes the parent group through, which the private inflate needs to apply
     * layout properties.
     */
    @NonNull
    public static final NativeAdView.Builder BUILDER = new NativeAdView.Builder() {

        @NonNull
        @Override
        public final NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
            return new DynamicNativeAdView(context, parent);
        }
    };

    /**
     * Set only by the context-and-parent constructor; with the other constructors it stays null
     * and layout properties are never applied.
     */
    @Nullable
    private ViewGroup parent;

    public DynamicNativeAdView(@NonNull Context context) {
        super(context);
    }

    public DynamicNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DynamicNativeAdView(@NonNull Context context, @Nullable ViewGroup parent) {
        super(context);
        this.parent = parent;
    }

    /**
     * Inflates {@link NativeAdView} or any {@link View} that is child of {@link NativeAdView}
     * as self-child from {@param dynamicLayoutTemplate}
     *
     * @param context               {@link Context}
     * @param dynamicLayoutTemplate a {@link DynamicLayoutTemplate} where inflation will be applied
     */
    public void inflate(@NonNull Context context, @NonNull DynamicLayoutTemplate dynamicLayoutTemplate) {
        // If there is no template for the current orientation, an error is logged and nothing is
        // inflated.
        JSONObject templateLayout = dynamicLayoutTemplate.getLayout(context.getResources().getConfiguration().orientation);
        if (templateLayout == null) {
            Logger.error("No template found for DynamicNativeAdView");
            return;
        }

        inflate(context, templateLayout);
    }

    /**
     * Inflates {@link NativeAdView} or any {@link View} that is child of {@link NativeAdView}
     * as self-child from {@param template}
     *
     * @param context {@link Context}
     * @param template a {@link JSONObject} where inflation will be applied
     */
    private void inflate(@NonNull Context context, @NonNull JSONObject template) {
        ViewGroup parent = this.parent;
        final HashMap<String, Integer> idsMap = new HashMap<>();
        final View view = DynamicViewFactory.createView(context, template, parent, idsMap);

        if (view != null) {
            // A List of layout properties may sit under this tag key; it is applied only when a
            // parent is known, and the tag is cleared either way.
            final List layoutProperties = (List) view.getTag(R.animator.design_appbar_state_list_animator);
            if (layoutProperties != null && parent != null) {
                DynamicHelper.applyLayoutProperties(view, layoutProperties, idsMap, parent);
            }
            view.setTag(R.animator.design_appbar_state_list_animator, null);

            // After DynamicHelper processes the holder, it is stored as the view's plain tag,
            // which the check below relies on; a null holder stores nothing here.
            final Object holder = DynamicViewFactory.createInstance(AdViewHolder.class);
            if (holder != null) {
                DynamicHelper.parseDynamicView(holder, view, idsMap);
                view.setTag(holder);
            }
        }

        if (view instanceof NativeAdView && view.getTag() instanceof AdViewHolder) {
            NativeAdView adView = (NativeAdView) view;

            // The created root is discarded once its children move, so this view takes over its
            // layout params.
            setLayoutParams(adView.getLayoutParams());

            // The count is read once and index 0 is taken each time because removal shifts the
            // rest down; with three children, each pass moves whichever child is then first, so
            // their order is kept.
            final int childCount = adView.getChildCount();
            for (int index = 0; index < childCount; index++) {
                final View childAt = adView.getChildAt(0);
                if (childAt != null) {
                    adView.removeView(childAt);
                    addView(childAt);
                }
            }

            AdViewHolder holder = (AdViewHolder) view.getTag();

            this.setIconView(holder.iconView);
            this.setMediaContainerView(holder.mediaContainerView);
            this.setCoverImageView(holder.coverImageView);
            this.setTextView(holder.textView);
            this.setTitleView(holder.titleView);
            this.setCallToActionView(holder.callToActionView);
            this.setStarRatingView(holder.starRatingView);
            this.setAdChoiceContainerView(holder.adChoicesContainerView);
            this.setAdChoiceIconView(holder.adChoicesIconView);
            this.setAdAttributionView(holder.attributionView);

            return;
        }

        // Reached when no view was created, the root is not a NativeAdView, or its tag is not an
        // AdViewHolder; nothing is moved into this view.
        Logger.error("Fail to create DynamicNativeView");
    }

    /**
     * Each field carries the template id in its DynamicViewId annotation and may stay null; the
     * public no-argument constructor lets createInstance build it from the class.
     */
    static class AdViewHolder {
        @DynamicViewId(id = "native_ad_icon") @Nullable public ImageView iconView;
        @DynamicViewId(id = "native_ad_media_container") @Nullable public ViewGroup mediaContainerView;
        @DynamicViewId(id = "native_ad_image") @Nullable public ImageView coverImageView;
        @DynamicViewId(id = "native_ad_text") @Nullable public TextView textView;
        @DynamicViewId(id = "native_ad_title") @Nullable public TextView titleView;
        @DynamicViewId(id = "native_ad_call_to_action") @Nullable public TextView callToActionView;
        @DynamicViewId(id = "native_ad_star_rating") @Nullable public RatingBar starRatingView;
        @DynamicViewId(id = "native_ad_choices_container") @Nullable public ViewGroup adChoicesContainerView;
        @DynamicViewId(id = "native_ad_choices_icon") @Nullable public ImageView adChoicesIconView;
        @DynamicViewId(id = "native_ad_attribution") @Nullable public TextView attributionView;

        public AdViewHolder() {}
    }
}
