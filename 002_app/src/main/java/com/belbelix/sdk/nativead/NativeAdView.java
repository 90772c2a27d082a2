package com.belbelix.sdk.nativead;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Printer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.ColorInt;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;
import androidx.annotation.StringRes;
import androidx.annotation.StyleableRes;
import androidx.annotation.VisibleForTesting;

import com.belbelix.sdk.internal.listeners.OpenUrlClickListener;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.Dumpable;
import com.belbelix.sdk.nativeassets.model.NativeAdData;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link FrameLayout} that displays the contents of a {@link NativeAd}.
 */
public class NativeAdView extends FrameLayout implements Dumpable {

    /**
     * Read by toString, and through it by dump.
     */
    @Nullable
    public String adId;

    @Nullable
    private ImageView iconView;
    @Nullable
    private ImageView adChoiceIconView;
    @Nullable
    private TextView adAttributionView;
    @Nullable
    private TextView titleView;
    @Nullable
    private TextView textView;
    @Nullable
    private TextView callToActionView;
    @Nullable
    private ImageView coverImageView;
    @Nullable
    private RatingBar starRatingView;
    @Nullable
    private ViewGroup mediaContainerView;
    @Nullable
    private ViewGroup adChoiceContainerView;
    /**
     * Set on every render; decides whether getClickableViews includes the media container.
     */
    private boolean mediaClickable;
    @Nullable
    private Attributes attributes;

    /**
     * Constructs a new NativeAdView.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public NativeAdView(@NonNull final Context context) {
        super(context);
    }

    /**
     * Constructs a new NativeAdView.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public NativeAdView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);

        // XML constructors always create Attributes, even when the tag sets none. The
        // single-argument constructor leaves attributes null.
        attributes = new Attributes(context, attrs);
    }

    /**
     * Constructs a new NativeAdView.
     *
     * @param context  The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle	The default style to apply to this view
     */
    public NativeAdView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        attributes = new Attributes(context, attrs);
    }

    /**
     * Returns any custom Attributes applied to the {@link NativeAdView}.
     *
     * @return any custom Attributes applied to the {@link NativeAdView}.
     */
    @Nullable
    public Attributes getAttributes() {
        return attributes;
    }

    /**
     * Set custom attributes to {@link NativeAdView}.
     *
     * @param attributes The custom attributes to add to this
     * @see Attributes
     */
    public void setAttributes(@Nullable Attributes attributes) {
        // Null is ignored and the current attributes are kept; this method offers no way to clear
        // them.
        if (attributes == null) {
            return;
        }

        // The first Attributes is kept by reference, so later changes to the caller's object show
        // up on the next render. Every later call merges field by field into that same object.
        if (this.attributes == null) {
            this.attributes = attributes;
        } else {
            this.attributes.setAttributes(attributes);
        }

    }

    /**
     * Returns the {@link View} that displays the icon of a {@link NativeAd}.
     *
     * @return the {@link View} for the icon of a {@link NativeAd}
     */
    @Nullable
    public ImageView getIconView() {
        return iconView;
    }

    /**
     * Defines the icon {@link View} that displays the icon of a {@link NativeAd}.
     *
     * @param iconView the {@link View} for the icon of a {@link NativeAd}
     */
    public void setIconView(@Nullable final ImageView iconView) {
        this.iconView = iconView;
    }

    /**
     * Defines the icon {@link View} that displays the icon of a {@link NativeAd}.
     *
     * @param id View id resource, example: R.id.avo_native_icon
     */
    public void setIconView(@IdRes int id) {
        // findViewById searches only this view's own subtree, so call this after the children are
        // inflated or added. A missing id stores null, and a view of another type throws
        // ClassCastException.
        this.iconView = (ImageView) findViewById(id);
    }

    /**
     * Returns the {@link View} that displays the cover image of a {@link NativeAd}.
     *
     * @return the {@link View} for the cover image of a {@link NativeAd}
     */
    @Nullable
    public ImageView getCoverImageView() {
        return coverImageView;
    }

    /**
     * Defines the cover image {@link View} that displays the cover image of a {@link NativeAd}.
     *
     * @param coverImageView the {@link View} for the cover image of a {@link NativeAd}
     */
    public void setCoverImageView(@Nullable final ImageView coverImageView) {
        this.coverImageView = coverImageView;
    }

    /**
     * Defines the cover image {@link View} that displays the cover image of a {@link NativeAd}.
     *
     * @param id View id resource, example: R.id.avo_native_coverimage
     */
    public void setCoverImageView(@IdRes int id) {
        this.coverImageView = (ImageView) findViewById(id);
    }

    /**
     * Returns the {@link View} that displays the video or the poster/cover of a {@link NativeAd}.
     *
     * @return the {@link View} that displays the video or the poster/cover of a {@link NativeAd}, or null
     */
    @Nullable
    public ViewGroup getMediaContainerView() {
        return mediaContainerView;
    }

    /**
     * Defines the {@link ViewGroup} that displays the video or the poster/cover of a {@link NativeAd}.
     *
     * @param mediaContainerView the {@link View} that displays the video or the poster/cover of a {@link NativeAd}
     */
    public void setMediaContainerView(@Nullable final ViewGroup mediaContainerView) {
        this.mediaContainerView = mediaContainerView;
    }

    /**
     * Defines the {@link ViewGroup} that displays the video or the poster/cover of a {@link NativeAd}.
     *
     * @param id View id resource, example: R.id.avo_native_media
     */
    public void setMediaContainerView(@IdRes int id) {
        this.mediaContainerView = (ViewGroup) findViewById(id);
    }

    /**
     * Returns the {@link View} that displays the title of a {@link NativeAd}.
     *
     * @return the {@link View} for the title of a {@link NativeAd}
     */
    @Nullable
    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Defines the title {@link View} that displays the title of a {@link NativeAd}.
     *
     * @param titleView the {@link View} for the title of a {@link NativeAd}
     */
    public void setTitleView(@Nullable final TextView titleView) {
        this.titleView = titleView;
    }

    /**
     * Defines the title {@link View} that displays the title of a {@link NativeAd}.
     *
     * @param id View id resource, example: R.id.avo_native_title
     */
    public void setTitleView(@IdRes int id) {
        this.titleView = (TextView) findViewById(id);
    }

    /**
     * Returns the {@link View} that displays the text description of a {@link NativeAd}.
     *
     * @return the {@link View} for the text description of a {@link NativeAd}
     */
    @Nullable
    public TextView getTextView() {
        return textView;
    }

    /**
     * Defines the text {@link View} that displays the text description of a {@link NativeAd}.
     *
     * @param textView the {@link View} for the text description of a {@link NativeAd}
     */
    public void setTextView(@Nullable final TextView textView) {
        this.textView = textView;
    }

    /**
     * Defines the text {@link View} that displays the text description of a {@link NativeAd}.
     *
     * @param id View id resource, example: R.id.avo_native_text
     */
    public void setTextView(@IdRes int id) {
        this.textView = (TextView) findViewById(id);
    }

    /**
     * Returns the {@link RatingBar} used to display the star rating of a {@link NativeAd}.
     *
     * @return the star rating bar for the star rating of a {@link NativeAd}
     */
    @Nullable
    public RatingBar getStarRatingView() {
        return starRatingView;
    }

    /**
     * Defines the star rating bar {@link View} that displays the star rating of a {@link NativeAd}.
     *
     * @param starRatingView the {@link RatingBar} for the star rating of a {@link NativeAd}
     */
    public void setStarRatingView(@Nullable RatingBar starRatingView) {
        this.starRatingView = starRatingView;
    }

    /**
     * Defines the star rating bar {@link RatingBar} that displays the star rating of a {@link NativeAd}.
     *
     * @param id RatingBar id resource, example: R.id.avo_native_rating_bar
     */
    public void setStarRatingView(@IdRes int id) {
        this.starRatingView = (RatingBar) findViewById(id);
    }

    /**
     * Returns the {@link View} that displays the call-to-action text of a {@link NativeAd}.
     *
     * @return the {@link View} for the text of a {@link NativeAd}
     */
    @Nullable
    public TextView getCallToActionView() {
        return callToActionView;
    }

    /**
     * Defines the call-to-action {@link TextView} that displays the call-to-action text of a {@link NativeAd}.
     *
     * @param callToActionView the {@link View} for the call-to-action text of a {@link NativeAd}
     */
    public void setCallToActionView(@Nullable final TextView callToActionView) {
        this.callToActionView = callToActionView;
    }

    /**
     * Defines the CallToAction {@link TextView} that displays the CallToAction text of a {@link NativeAd}.
     *
     * @param id View id resource, example: R.id.avo_native_cta
     */
    public void setCallToActionView(@IdRes int id) {
        this.callToActionView = (TextView) findViewById(id);
    }

    @Nullable
    public ViewGroup getAdChoiceContainerView() {
        return adChoiceContainerView;
    }

    /**
     * Defines the {@link ViewGroup} that displays the adChoice icon of a {@link NativeAd}.
     *
     * @param id View id resource, example: R.id.avo_native_adchoice
     */
    public void setAdChoiceContainerView(@IdRes int id) {
        this.adChoiceContainerView = (ViewGroup) findViewById(id);
    }

    public void setAdChoiceContainerView(@Nullable final ViewGroup adChoiceContainerView) {
        this.adChoiceContainerView = adChoiceContainerView;
    }

    @Nullable
    public ImageView getAdChoiceIconView() {
        return adChoiceIconView;
    }

    /**
     * Defines the {@link ImageView} that displays the adChoice icon of a {@link NativeAd}.
     *
     * @param adChoiceIconView the {@link ImageView} for the adChoice icon of a {@link NativeAd}
     */
    public void setAdChoiceIconView(@Nullable final ImageView adChoiceIconView) {
        this.adChoiceIconView = adChoiceIconView;
    }

    /**
     * Defines the {@link ImageView} that displays the adChoice icon of a {@link NativeAd}.
     *
     * @param id View id resource, example: R.id.avo_native_adchoice_icon
     */
    public void setAdChoiceIconView(@IdRes int id) {
        this.adChoiceIconView = (ImageView) findViewById(id);
    }

    @Nullable
    public TextView getAdAttributionView() {
        return adAttributionView;
    }

    /**
     * Defines the {@link TextView} that displays the adAttribution of a {@link NativeAd}.
     *
     * @param id View id resource, example: R.id.avo_native_adattribution
     */
    public void setAdAttributionView(@IdRes int id) {
        this.adAttributionView = (TextView) findViewById(id);
    }

    /**
     * Defines the {@link TextView} that displays the adAttribution of a {@link NativeAd}.
     *
     * @param adAttributionView the {@link TextView} that displays the adAttribution of a {@link NativeAd}
     */
    public void setAdAttributionView(@Nullable TextView adAttributionView) {
        this.adAttributionView = adAttributionView;
    }

    /**
     * Renders the passed {@code AdData} to all of the required views and fills any optional views
     * for which the corresponding assets exist in the {@code adData}.
     *
     * @param adData       the {@link NativeAdData.AdData} object holding all of the assets
     * @param adChoiceView the {@link View} to place in the adChoice container
     * @param mediaParams  the {@link MediaParams} holding the view to render the video or the poster/cover
     * @see #renderAdData(NativeAdData.AdData, boolean)
     */
    public void renderAdData(
        @NonNull final NativeAdData.AdData adData,
        @Nullable final View adChoiceView,
        @Nullable final MediaParams mediaParams) {
        // Renders the assets first. That call hides and empties both containers, so they can only
        // be filled after it returns; swapping the order would wipe the adChoice view and the
        // media view just added.
        renderAdData(adData, mediaParams != null && mediaParams.clickable);

        if (adChoiceContainerView != null) {
            if (adChoiceView != null) {
                adChoiceContainerView.setVisibility(VISIBLE);
                adChoiceContainerView.removeAllViews();
                adChoiceContainerView.addView(adChoiceView);
                // The supplied adChoice view replaces the icon view that the asset render may have
                // shown.
                if (adChoiceIconView != null) {
                    adChoiceIconView.setVisibility(GONE);
                }
            } else {
                adChoiceContainerView.setVisibility(GONE);
                adChoiceContainerView.removeAllViews();
            }
        }

        if (mediaContainerView != null) {
            if (mediaParams == null) {
                mediaContainerView.setVisibility(GONE);
                mediaContainerView.removeAllViews();
                // With no media, the cover image is shown in place of the media container.
                renderImageView(coverImageView, adData.image);
            } else {
                mediaContainerView.setVisibility(VISIBLE);
                mediaContainerView.removeAllViews();
                // removeAllViews first stops repeated renders from stacking views. addView needs
                // mediaParams.view to have no parent; a view still attached elsewhere makes it
                // throw IllegalStateException.
                mediaContainerView.addView(mediaParams.view);
                // Media and cover image are exclusive, so the cover drawable is dropped and the
                // cover view hidden.
                if (coverImageView != null) {
                    coverImageView.setImageDrawable(null);
                    coverImageView.setVisibility(GONE);
                }
            }
        } else {
            // With no media container, the cover image rendered earlier stays as it is, and only
            // the log records that the media was dropped.
            if (mediaParams != null) {
                Logger.error("Media for native ad loaded, but layout has no media container to show it!");
            }
        }
    }

    /**
     * @see #renderAdData(NativeAdData.AdData, View, MediaParams)
     */
    public void renderAdData(
        @NonNull final NativeAdData.AdData adData,
        @Nullable final View adChoiceView,
        @Nullable final View mediaView) {
        // This overload never sets clickable, so media passed as a bare View is never added to the
        // clickable views.
        final MediaParams mediaParams = new MediaParams.Builder().setMediaView(mediaView).build();
        renderAdData(adData, adChoiceView, mediaParams);
    }

    /**
     * @see #renderAdData(NativeAdData.AdData, View, View)
     */
    public void renderAdData(
        @NonNull final NativeAdData.AdData adData,
        @Nullable final View adChoiceView) {
        // The cast picks the MediaParams overload. A bare null would match both the View and the
        // MediaParams overloads and not compile.
        renderAdData(adData, adChoiceView, (MediaParams)null);
    }

    /**
     * @see #renderAdData(NativeAdData.AdData, View, View)
     */
    public void renderAdData(@NonNull final NativeAdData.AdData adData) {
        renderAdData(adData, false);
    }

    /**
     * @see #renderAdData(NativeAdData.AdData, View, View)
     */
    public void renderAdData(@NonNull final NativeAdData.AdData adData, boolean mediaClickable) {
        this.mediaClickable = mediaClickable;

        // Attributes go on before the assets. Default texts they put into an empty call-to-action
        // or attribution view therefore win over the built-in default strings below, and the
        // hard-coded call-to-action limits below replace any maxEms they set.
        if (attributes != null) {
            attributes.apply(this);
        }

        renderImageView(iconView, adData.icon);
        renderImageView(coverImageView, adData.image);

        if (!TextUtils.isEmpty(adData.text)) {
            // Descriptions over 100 characters keep the first 100 plus an ellipsis, so a
            // 150-character text shows 101 characters. An empty or null text skips the view
            // entirely, which leaves the text and visibility from an earlier render in place.
            String description = adData.text.length() > 100
                ? adData.text.substring(0, 100) + "\u2026"
                : adData.text;

            renderTextView(textView, description);
        }

        renderTextView(titleView, adData.title);
        renderRatingBarView(starRatingView, adData.starRating);

        if (adChoiceIconView != null) {
            // With adChoice data the icon opens its click URL. Without it, the drawable and
            // listener are dropped and the icon is hidden, so a reused view keeps no link from an
            // earlier ad.
            if (adData.adChoice != null) {
                adChoiceIconView.setImageDrawable(adData.adChoice.icon.drawable);
                adChoiceIconView.setOnClickListener(new OpenUrlClickListener(adData.adChoice.clickUrl));
                adChoiceIconView.setVisibility(VISIBLE);
            } else {
                adChoiceIconView.setImageDrawable(null);
                adChoiceIconView.setOnClickListener(null);
                adChoiceIconView.setVisibility(GONE);
            }
        }

        // Always emptied here. Only the three-argument renderAdData fills these containers again.
        if (adChoiceContainerView != null) {
            adChoiceContainerView.setVisibility(GONE);
            adChoiceContainerView.removeAllViews();
        }

        if (mediaContainerView != null) {
            mediaContainerView.setVisibility(GONE);
            mediaContainerView.removeAllViews();
        }

        if (callToActionView != null) {
            if (!TextUtils.isEmpty(adData.callToAction)) {
                // The same cut at 25: a 30-character label becomes 25 characters plus the
                // ellipsis, 26 in all.
                String callToAction = adData.callToAction.length() > 25
                    ? adData.callToAction.substring(0, 25) + "\u2026"
                    : adData.callToAction;

                callToActionView.setText(callToAction);
            } else if (TextUtils.isEmpty(callToActionView.getText())) {
                // The built-in default goes in only when the view has no text at all. Text left by
                // a previous render or by an attribute default keeps it out.
                callToActionView.setText(R.string.avo_nativead_default_call_to_action_text);
            }
            // These run on every render and replace any maxEms set through Attributes. The label
            // is held to one ellipsized line of at most 25 ems.
            callToActionView.setEllipsize(TextUtils.TruncateAt.END);
            callToActionView.setMaxLines(1);
            callToActionView.setMaxEms(25);
        }

        if (adAttributionView != null) {
            if (TextUtils.isEmpty(adAttributionView.getText())) {
                adAttributionView.setText(R.string.avo_nativead_default_ad_attribution_text);
            }
            // Compound drawables are cleared on every render, whether or not the text was
            // replaced.
            adAttributionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Returns a list of View that should register to receive clicks for the current {@link NativeAdView}.
     *
     * <p>You can override this method to register any additional views in your layout
     * to receive the same click events.</p>
     *
     * @return List&lt;View&gt;
     */
    @NonNull
    public List<View> getClickableViews() {
        // A new list is built on every call, so callers may add to it. The star rating and
        // description views are never included, and the media container is included only when the
        // last render had clickable media.
        final List<View> clickableViews = new ArrayList<>();

        if (iconView != null) {
            clickableViews.add(iconView);
        }

        if (coverImageView != null) {
            clickableViews.add(coverImageView);
        }

        if (titleView != null) {
            clickableViews.add(titleView);
        }

        if (callToActionView != null) {
            clickableViews.add(callToActionView);
        }

        if (mediaClickable && mediaContainerView != null) {
            clickableViews.add(mediaContainerView);
        }

        return clickableViews;
    }

    @Override
    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        // The identity hash tells instances apart when their adId, and so their toString, is the
        // same.
        pw.println(prefix + "NativeAdView (" + toString() + ") {"
            + Integer.toHexString(System.identityHashCode(this)) + "}");
    }

    @NonNull
    @Override
    public String toString() {
        // Shows "adId: null" until adId is assigned.
        return "adId: " + adId;
    }

    /**
     * Renders the {@link NativeAdData.AdData.Rating starRating} by setting it to the {@link RatingBar}
     * It sets the number of stars according to the scale and the rating as the filled stars.
     *
     * @param starRatingView the {@link RatingBar} for the star rating of a {@link NativeAd}
     * @param starRating     the {@link NativeAdData.AdData.Rating} asset
     */
    public static void renderRatingBarView(RatingBar starRatingView, @Nullable final NativeAdData.AdData.Rating starRating) {
        if (starRatingView != null) {
            // A 0.1 step lets fractional ratings such as 4.3 show partly filled stars. Indicator
            // mode stops the user from changing the value.
            starRatingView.setStepSize(0.1f);
            starRatingView.setIsIndicator(true);
            if (starRating != null) {
                // The scale is truncated to whole stars, so 4.9 becomes 4. Stars are set before
                // the rating because RatingBar converts a rating into progress using the current
                // star count.
                starRatingView.setNumStars((int) starRating.scale);
                starRatingView.setRating((float) starRating.value);
                starRatingView.setVisibility(VISIBLE);
            } else {
                starRatingView.setVisibility(GONE);
            }
        }
    }

    /**
     * Renders an {@link NativeAdData.AdData.Image image asset} by setting it to the {@link View}.
     * It will also set the maxWidth/maxHeight of the {@link View} to be the image's width/height,
     * and erase or show to the {@link View}.
     *
     * @param imageView the image {@link View} that displays the image
     * @param image     the {@link NativeAdData.AdData.Image} asset
     */
    protected static void renderImageView(@Nullable final ImageView imageView, @Nullable final NativeAdData.AdData.Image image) {
        if (imageView != null) {
            if (image != null) {
                imageView.setVisibility(VISIBLE);
                // The maximum size only limits the image while the ImageView adjusts its view
                // bounds. When the image has no size, the previous limits stay.
                if (image.sizePixels != null) {
                    imageView.setMaxWidth(image.sizePixels.width);
                    imageView.setMaxHeight(image.sizePixels.height);
                }
                imageView.setImageDrawable(image.drawable);
            } else {
                // Dropping the drawable releases the previous ad's image.
                imageView.setImageDrawable(null);
                imageView.setVisibility(GONE);
            }
        }
    }

    /**
     * Renders a message by setting it to the {@link TextView}, and hides the {@link TextView} if the message is empty.
     *
     * @param textView the text {@link TextView} that displays the message
     * @param text     the message to be rendered
     */
    protected static void renderTextView(@Nullable final TextView textView, @Nullable final CharSequence text) {
        if (textView != null) {
            textView.setText(text);
            // Text is set even when empty, so the hidden view keeps nothing from an earlier ad.
            textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }

    /**
     * Pairs the media view with whether it should join the clickable views. Only the Builder
     * creates one, and never with a null view.
     */
    public static class MediaParams {
        @NonNull
        final View view;

        final boolean clickable;

        private MediaParams(@NonNull View view, boolean clickable) {
            this.view = view;
            this.clickable = clickable;
        }

        /**
         * Helper pattern Builder for {@link MediaParams}
         */
        public static class Builder {
            @Nullable
            View mediaView;

            boolean clickable = false;

            @NonNull
            public Builder setClickable(boolean clickable) {
                this.clickable = clickable;
                return this;
            }

            @NonNull
            public Builder setMediaView(@Nullable View mediaView) {
                this.mediaView = mediaView;
                return this;
            }

            @Nullable
            public MediaParams build() {
                // Returns null when there is no media view, so renderAdData then takes the
                // no-media path.
                if (mediaView == null) {
                    return null;
                }

                return new MediaParams(mediaView, clickable);
            }
        }
    }

    /**
     * An interface for a NativeAdView's builder.
     */
    public interface Builder {

        /**
         * Returns the NativeAdView that this Builder was configured to build.
         *
         * @param context   for the NativeAdView to build
         * @param adChoices place holder for an optional AdChoices View
         * @return NativeAdView
         */
        @NonNull
        NativeAdView createAdView(@NonNull final Context context, @Nullable final ViewGroup adChoices);
    }

    public static class Attributes {

        @Nullable
        @VisibleForTesting
        CoverImage coverImage;

        @Nullable
        @VisibleForTesting
        AdAttribution adAttribution;

        @Nullable
        @VisibleForTesting
        StarRating starRating;

        @Nullable
        @VisibleForTesting
        Icon icon;

        @Nullable
        @VisibleForTesting
        Title title;

        @Nullable
        @VisibleForTesting
        Description description;

        @Nullable
        @VisibleForTesting
        CallToAction callToAction;

        /**
         * Empty Attributes for setup done purely in code. apply skips every part that stays null.
         */
        public Attributes() {

        }

        /**
         * Constructs all the valid {@link Attributes} from the {@link AttributeSet}.
         *
         * @param context Context to retrieve the {@link AttributeSet}
         * @param attrs   {@link AttributeSet} that will be used in order to retrieve the styles.
         */
        public Attributes(@NonNull Context context, @Nullable AttributeSet attrs) {
            TypedArrayReader attributesHolder = new TypedArrayReader(context.obtainStyledAttributes(attrs, R.styleable.NativeAdView));
            try {
                starRating = new StarRating(attributesHolder);
                icon = new Icon(attributesHolder);
                coverImage = new CoverImage(attributesHolder);
                adAttribution = new AdAttribution(attributesHolder);
                title = new Title(attributesHolder);
                description = new Description(attributesHolder);
                callToAction = new CallToAction(attributesHolder);
            } finally {
                // The finally block recycles the TypedArray even when one of the readers throws.
                // Every reader must be done with the array before this point, and none may keep
                // using it afterwards.
                attributesHolder.array.recycle();
            }
        }

        /**
         * Adds a {@link StarRating} to the {@link NativeAdView}.
         *
         * @param setter which will be used to be apply on {@link StarRating}.
         * @return using the {@link Setter param} returns the same {@link Attributes} in order for the
         * developer to be able to chain calls
         */
        @NonNull
        public Attributes setStarRating(@NonNull Setter<StarRating> setter) {
            if (this.starRating == null) {
                starRating = new StarRating();
            }
            setter.set(starRating);
            return this;
        }

        /**
         * Adds a {@link AdAttribution} to the {@link NativeAdView}.
         *
         * @param setter which will be used to be apply on {@link AdAttribution}.
         * @return using the {@link Setter param} returns the same {@link Attributes} in order for the
         * developer to be able to chain calls
         */
        @NonNull
        public Attributes setAdAttribution(@NonNull Setter<AdAttribution> setter) {
            if (this.adAttribution == null) {
                adAttribution = new AdAttribution();
            }
            setter.set(adAttribution);
            return this;
        }

        /**
         * Adds a {@link Title} to the {@link NativeAdView}.
         *
         * @param setter which will be used to be apply on {@link Title}.
         * @return using the {@link Setter param} returns the same {@link Attributes} in order for the
         * developer to be able to chain calls
         */
        @NonNull
        public Attributes setTitle(@NonNull Setter<Title> setter) {
            if (this.title == null) {
                title = new Title();
            }
            setter.set(title);
            return this;
        }

        /**
         * Adds a {@link Icon} to the {@link NativeAdView}.
         *
         * @param setter which will be used to be apply on {@link Icon}.
         * @return using the {@link Setter param} returns the same {@link Attributes} in order for the
         * developer to be able to chain calls
         */
        @NonNull
        public Attributes setIcon(@NonNull Setter<Icon> setter) {
            if (this.icon == null) {
                icon = new Icon();
            }
            setter.set(icon);
            return this;
        }

        /**
         * Adds a {@link CoverImage} to the {@link NativeAdView}.
         *
         * @param setter which will be used to be apply on {@link CoverImage}.
         * @return using the {@link Setter param} returns the same {@link Attributes} in order for the
         * developer to be able to chain calls
         */
        @NonNull
        public Attributes setCoverImage(@NonNull Setter<CoverImage> setter) {
            if (this.coverImage == null) {
                coverImage = new CoverImage();
            }
            setter.set(coverImage);
            return this;
        }

        /**
         * Adds a {@link Description} to the {@link NativeAdView}.
         *
         * @param setter which will be used to be apply on {@link Description}.
         * @return using the {@link Setter param} returns the same {@link Attributes} in order for the
         * developer to be able to chain calls
         */
        @NonNull
        public Attributes setDescription(@NonNull Setter<Description> setter) {
            if (this.description == null) {
                description = new Description();
            }
            setter.set(description);
            return this;
        }

        /**
         * Adds a {@link CallToAction} to the {@link NativeAdView}.
         *
         * @param setter which will be used to be apply on {@link CallToAction}.
         * @return using the {@link Setter param} returns the same {@link Attributes} in order for the
         * developer to be able to chain calls
         */
        @NonNull
        public Attributes setCallToAction(@NonNull Setter<CallToAction> setter) {
            if (this.callToAction == null) {
                callToAction = new CallToAction();
            }
            setter.set(callToAction);
            return this;
        }

        /**
         * Applies the current {@link Attributes} to the {@link NativeAdView}.
         *
         * @param nativeAdView {@link NativeAdView} that will apply the {@link Attributes}
         */
        public void apply(@NonNull NativeAdView nativeAdView) {
            // Each part is applied only when both its view and its settings exist.
            if (nativeAdView.getStarRatingView() != null && starRating != null) {
                starRating.apply(nativeAdView.getStarRatingView());
            }

            if (nativeAdView.getAdAttributionView() != null && adAttribution != null) {
                adAttribution.apply(nativeAdView.getAdAttributionView());
            }

            if (nativeAdView.getTitleView() != null && title != null) {
                title.apply(nativeAdView.getTitleView());
            }

            if (nativeAdView.getIconView() != null && icon != null) {
                icon.applyTo(nativeAdView.getIconView());
            }

            if (nativeAdView.getCoverImageView() != null && coverImage != null) {
                coverImage.applyTo(nativeAdView.getCoverImageView());
            }

            if (nativeAdView.getTextView() != null && description != null) {
                description.apply(nativeAdView.getTextView());
            }

            if (nativeAdView.getCallToActionView() != null && callToAction != null) {
                callToAction.apply(nativeAdView.getCallToActionView());
            }
        }

        /**
         * Merges another Attributes into this one. Parts missing here are created, and within each
         * part only non-null fields are copied, so a merge can add or overwrite values but never
         * clear one.
         */
        public void setAttributes(@NonNull Attributes attributes) {

            if (attributes.icon != null) {
                if (this.icon == null) {
                    this.icon = new Icon();
                }
                this.icon.setFields(attributes.icon);
            }

            if (attributes.coverImage != null) {
                if (this.coverImage == null) {
                    this.coverImage = new CoverImage();
                }
                this.coverImage.setFields(attributes.coverImage);
            }

            if (attributes.starRating != null) {
                if (this.starRating == null) {
                    this.starRating = new StarRating();
                }
                this.starRating.setFields(attributes.starRating);
            }

            if (attributes.adAttribution != null) {
                if (this.adAttribution == null) {
                    this.adAttribution = new AdAttribution();
                }
                this.adAttribution.setFields(attributes.adAttribution);
            }

            if (attributes.title != null) {
                if (this.title == null) {
                    this.title = new Title();
                }
                this.title.setFields(attributes.title);
            }

            if (attributes.description != null) {
                if (this.description == null) {
                    this.description = new Description();
                }
                this.description.setFields(attributes.description);
            }

            if (attributes.callToAction != null) {
                if (this.callToAction == null) {
                    this.callToAction = new CallToAction();
                }
                this.callToAction.setFields(attributes.callToAction);
            }

        }

        /**
         * It is responsible for setting custom attributes to the {@link android.widget.TextView}
         */
        protected abstract static class Text<T extends Text<T>> {

            @Nullable
            protected Typeface typeface;

            @Nullable
            protected Integer textSize;

            @Nullable
            protected Integer textColor;

            protected Text() {
            }

            protected Text(@Nullable TypedArrayReader attributesHolder, @NonNull Indexes indexes) {
                // A null reader leaves every field null, so apply changes nothing it was not
                // given.
                if (attributesHolder != null) {
                    typeface = attributesHolder.getTypeface(indexes.typefaceIndex);
                    textSize = attributesHolder.getDimensionPixelSize2(indexes.textSizeIndex);
                    textColor = attributesHolder.getColor(indexes.textColorIndex);
                }
            }

            /**
             * Apply current {@link Text} to the {@link TextView}
             */
            @CallSuper
            public void apply(@NonNull TextView textView) {
                if (typeface != null) {
                    textView.setTypeface(typeface);
                }

                // Zero or negative sizes are ignored. The size is treated as pixels because it was
                // read with getDimensionPixelSize or set through setTextSizePixels.
                if (textSize != null && textSize > 0) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                if (textColor != null) {
                    textView.setTextColor(textColor);
                }
            }

            /**
             * @see android.widget.TextView#setTypeface(Typeface)
             * @see TextView#getTypeface()
             */
            @NonNull
            public T setTypeface(@Nullable Typeface typeface) {
                this.typeface = typeface;
                return self();
            }

            /**
             * @see android.widget.TextView#setTextSize(int, float)
             * @see TextView#getTextSize()
             */
            @NonNull
            public T setTextSizePixels(@Px int textSizePixels) {
                this.textSize = textSizePixels;
                return self();
            }

            /**
             * @see android.widget.TextView#setTextColor(int)
             * @see TextView#getTextColors()
             */
            @NonNull
            public T setTextColor(@ColorInt int textColor) {
                this.textColor = textColor;
                return self();
            }

            @NonNull
            abstract T self();

            /**
             * Copies the non-null values of another instance. A null argument changes nothing.
             */
            public abstract void setFields(@Nullable T text);

            protected static class Indexes {
                protected int typefaceIndex;
                protected int textSizeIndex;
                protected int textColorIndex;

                @NonNull
                protected final Indexes setTypefaceIndex(@StyleableRes int typefaceIndex) {
                    this.typefaceIndex = typefaceIndex;
                    return this;
                }

                @NonNull
                protected final Indexes setTextSizeIndex(@StyleableRes int textSizeIndex) {
                    this.textSizeIndex = textSizeIndex;
                    return this;
                }

                @NonNull
                protected final Indexes setTextColorIndex(@StyleableRes int textColorIndex) {
                    this.textColorIndex = textColorIndex;
                    return this;
                }

            }

        }

        /**
         * It is responsible for setting custom attributes to the {@link android.widget.TextView}
         * that contains maxEms attribute
         */
        protected abstract static class SizedText<T extends SizedText<T>> extends Text<T> {
            @Nullable
            private Integer maxLengthEms;

            protected SizedText() {
            }

            protected SizedText(@Nullable TypedArrayReader attributesHolder, @NonNull Indexes indexes) {
                super(attributesHolder,
                    new Text.Indexes()
                        .setTypefaceIndex(indexes.textSizeIndex)
                        .setTextSizeIndex(indexes.textColorIndex)
                        .setTextColorIndex(indexes.maxLengthEmsIndex)
                );
                if (attributesHolder != null) {
                    maxLengthEms = attributesHolder.getInt(indexes.typefaceIndex);
                }
            }

            /**
             * @see Text#apply(TextView)
             */
            @Override
            public void apply(@NonNull TextView textView) {
                super.apply(textView);
                if (maxLengthEms != null) {
                    textView.setMaxEms(maxLengthEms);
                }
            }

            /**
             * @see android.widget.TextView#setMaxEms(int)
             * @see android.widget.TextView#getMaxEms()
             */
            @NonNull
            public T setMaxLengthEms(int maxLengthEms) {
                this.maxLengthEms = maxLengthEms;
                return self();
            }

            private void mergeMaxLengthEms(@NonNull SizedText<T> other) {
                if (other.maxLengthEms != null) {
                    this.maxLengthEms = other.maxLengthEms;
                }
            }

            protected static class Indexes {
                protected int typefaceIndex;
                protected int textSizeIndex;
                protected int textColorIndex;
                protected int maxLengthEmsIndex;

                @NonNull
                protected final Indexes setTextSizeIndex(@StyleableRes int textSizeIndex) {
                    this.textSizeIndex = textSizeIndex;
                    return this;
                }

                @NonNull
                protected final Indexes setTextColorIndex(@StyleableRes int textColorIndex) {
                    this.textColorIndex = textColorIndex;
                    return this;
                }

                @NonNull
                protected final Indexes setMaxLengthEmsIndex(@StyleableRes int maxLengthEmsIndex) {
                    this.maxLengthEmsIndex = maxLengthEmsIndex;
                    return this;
                }

                @NonNull
                protected final Indexes setTypefaceIndex(@StyleableRes int typefaceIndex) {
                    this.typefaceIndex = typefaceIndex;
                    return this;
                }
            }
        }

        /**
         * Used to set custom attributes to the {@link ImageView}
         */
        protected abstract static class Image<T extends Image<T>> {
            /**
             * Never null. The no-argument constructor gives a Margin with every side unset, which
             * apply leaves alone.
             */
            @NonNull
            protected Margin margin;

            protected Image() {
                this.margin = new Margin();
            }

            protected Image(@NonNull Margin margin) {
                this.margin = margin;
            }

            /**
             * Apply current {@link Image} to the {@link ImageView}
             */
            @CallSuper
            protected void applyTo(@NonNull ImageView imageView) {
                margin.applyTo(imageView);
            }

            /**
             * Sets the left image margin
             *
             * @param marginLeft left margin in pixels
             */
            @NonNull
            public T setMarginLeft(@Px int marginLeft) {
                margin.left = marginLeft;
                return self();
            }

            /**
             * Sets the right image margin
             *
             * @param marginRight right margin in pixels
             */
            @NonNull
            public T setMarginRight(@Px int marginRight) {
                margin.right = marginRight;
                return self();
            }

            /**
             * Sets the top image margin
             *
             * @param marginTop top margin in pixels
             */
            @NonNull
            public T setMarginTop(@Px int marginTop) {
                margin.top = marginTop;
                return self();
            }

            /**
             * Sets the bottom margin
             *
             * @param marginBottom bottom margin in pixels
             */
            @NonNull
            public T setMarginBottom(@Px int marginBottom) {
                margin.bottom = marginBottom;
                return self();
            }

            /**
             * Sets the all four margins
             *
             * @param margin margin in pixels, apply to all four margins
             */
            @NonNull
            public T setMargin(@Px int margin) {
                this.margin.setAll(margin);
                return self();
            }

            private void mergeMargin(@NonNull Margin other) {
                if (other.left != null) {
                    this.margin.left = other.left;
                }
                if (other.right != null) {
                    this.margin.right = other.right;
                }
                if (other.top != null) {
                    this.margin.top = other.top;
                }
                if (other.bottom != null) {
                    this.margin.bottom = other.bottom;
                }
            }

            @NonNull
            protected abstract T self();

            public abstract void setFields(@Nullable T image);
        }


        /**
         * Used to set custom attributes to the cover image
         */
        public static class CoverImage extends Image<CoverImage> {

            @Nullable
            private Integer backgroundColor;

            @Nullable
            private Integer backgroundResource;

            @Nullable
            private Integer alignment;

            public CoverImage() {
            }

            public CoverImage(@Nullable TypedArrayReader attributesHolder) {
                super(
                    Margin.fromIds(attributesHolder,
                        R.styleable.NativeAdView_avoCoverImageMarginLeft,
                        R.styleable.NativeAdView_avoCoverImageMarginRight,
                        R.styleable.NativeAdView_avoCoverImageMarginTop,
                        R.styleable.NativeAdView_avoCoverImageMarginBottom)
                );

                if (attributesHolder != null) {
                    backgroundColor = attributesHolder.getColor(R.styleable.NativeAdView_avoCoverImageBackgroundColor);
                    backgroundResource = attributesHolder.getResourceId(R.styleable.NativeAdView_avoCoverImageBackgroundResource);
                    alignment = attributesHolder.getInt(R.styleable.NativeAdView_avoCoverImageAlignment);
                }
            }

            private static void applyGravity(@NonNull ViewGroup.LayoutParams lp, int alignment) {
                if (lp instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams rLp = (RelativeLayout.LayoutParams) lp;
                    rLp.addRule(toRelativeRule(alignment), RelativeLayout.TRUE);
                }
                if (lp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lLp = (LinearLayout.LayoutParams) lp;
                    lLp.gravity |= alignment;
                }
            }

            private static int toRelativeRule(int gravity) {
                switch (gravity) {
                    case Gravity.TOP:
                        return RelativeLayout.ALIGN_PARENT_TOP;
                    case Gravity.BOTTOM:
                        return RelativeLayout.ALIGN_PARENT_BOTTOM;
                    case Gravity.START:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                            ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_LEFT;
                    case Gravity.END:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                            ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT;
                    case Gravity.CENTER_VERTICAL:
                        return RelativeLayout.CENTER_VERTICAL;
                    case Gravity.CENTER_HORIZONTAL:
                        return RelativeLayout.CENTER_HORIZONTAL;
                    default:
                        return RelativeLayout.CENTER_IN_PARENT;
                }
            }

            /**
             * @see Image#applyTo(ImageView)
             */
            @Override
            protected final void applyTo(@NonNull ImageView imageView) {
                super.applyTo(imageView);
                if (alignment != null) {
                    // Only RelativeLayout and LinearLayout params are changed. Any other params
                    // are passed back unchanged.
                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                    if (lp instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) lp).gravity = Gravity.NO_GRAVITY;
                    }
                    // alignment is a bit mask of the positions to apply
                    if ((alignment & 1) > 0) {
                        applyGravity(lp, Gravity.TOP);
                    }
                    if ((alignment & 2) > 0) {
                        applyGravity(lp, Gravity.BOTTOM);
                    }
                    if ((alignment & 4) > 0) {
                        applyGravity(lp, Gravity.START);
                    }
                    if ((alignment & 8) > 0) {
                        applyGravity(lp, Gravity.END);
                    }
                    if ((alignment & 0x10) > 0) {
                        applyGravity(lp, Gravity.CENTER);
                    }
                    if ((alignment & 0x20) > 0) {
                        applyGravity(lp, Gravity.CENTER_VERTICAL);
                    }
                    if ((alignment & 0x40) > 0) {
                        applyGravity(lp, Gravity.CENTER_HORIZONTAL);
                    }

                    imageView.setLayoutParams(lp);
                }

                if (backgroundColor != null) {
                    imageView.setBackgroundColor(backgroundColor);
                }
                // Applied after the color, so when both are set the resource replaces the color
                // background.
                if (backgroundResource != null) {
                    imageView.setBackgroundResource(backgroundResource);
                }
            }

            @Override
            public void setFields(@Nullable CoverImage coverImage) {
                if (coverImage != null) {
                    if (coverImage.backgroundColor != null) {
                        this.backgroundColor = coverImage.backgroundColor;
                    }
                    if (coverImage.backgroundResource != null) {
                        this.backgroundResource = coverImage.backgroundResource;
                    }
                    if (coverImage.alignment != null) {
                        this.alignment = coverImage.alignment;
                    }
                    super.mergeMargin(coverImage.margin);
                }
            }

            /**
             * @see android.widget.ImageView#setBackgroundColor(int)
             */
            @NonNull
            public CoverImage setBackgroundColor(@ColorInt int backgroundColor) {
                this.backgroundColor = backgroundColor;
                return this;
            }

            /**
             * @see android.widget.ImageView#setBackgroundResource(int)
             */
            @NonNull
            public CoverImage setBackgroundResource(@DrawableRes int backgroundResource) {
                this.backgroundResource = backgroundResource;
                return this;
            }

            /**
             * Sets the Cover Image alignment
             *
             * @param alignment define the image alignment
             */
            @NonNull
            public CoverImage setPosition(int alignment) {
                this.alignment = alignment;
                return this;
            }

            @NonNull
            @Override
            protected final CoverImage self() {
                return this;
            }
        }

        /**
         * Used to set custom attributes to the icon
         */
        public static class Icon extends Image<Icon> {

            @Nullable
            @Px
            protected Integer width;

            @Nullable
            @Px
            protected Integer height;

            public Icon() {
            }

            public Icon(@Nullable TypedArrayReader attributesHolder) {
                super(Margin.fromIds(attributesHolder,
                    R.styleable.NativeAdView_avoIconMarginLeft,
                    R.styleable.NativeAdView_avoIconMarginRight)
                );

                if (attributesHolder != null) {
                    width = attributesHolder.getDimensionPixelSize2(R.styleable.NativeAdView_avoIconWidth);
                    height = attributesHolder.getDimensionPixelSize2(R.styleable.NativeAdView_avoIconHeight);
                }
            }

            @Override
            public void setFields(@Nullable Icon icon) {
                if (icon != null) {
                    if (icon.width != null) {
                        this.width = icon.width;
                    }
                    if (icon.height != null) {
                        this.height = icon.height;
                    }
                    super.mergeMargin(icon.margin);
                }
            }

            @Override
            protected final void applyTo(@NonNull ImageView imageView) {
                super.applyTo(imageView);

                if (this.width != null || this.height != null) {
                    // Layout params must already exist, so the icon has to be inside a parent. The
                    // pixel values replace the layout's width and height.
                    final ViewGroup.LayoutParams params = imageView.getLayoutParams();

                    if (this.width != null) {
                        params.width = this.width;
                    }

                    if (this.height != null) {
                        params.height = this.height;
                    }

                    imageView.setLayoutParams(params);
                }
            }

            /**
             * Sets the Icon width
             *
             * @param width the width in pixels
             */
            @NonNull
            public Icon setWidth(@Nullable @Px Integer width) {
                this.width = width;
                return this;
            }

            /**
             * Sets the Icon height
             *
             * @param height the height in pixels
             */
            @NonNull
            public Icon setHeight(@Nullable @Px Integer height) {
                this.height = height;
                return this;
            }

            @NonNull
            @Override
            protected final Icon self() {
                return this;
            }
        }

        /**
         * Used to set custom attributes to the title
         */
        public static class Title extends SizedText<Title> {

            public Title() {
            }

            public Title(@Nullable TypedArrayReader attributesHolder) {
                super(attributesHolder,
                    new SizedText.Indexes()
                        .setTextSizeIndex(R.styleable.NativeAdView_avoTitleTypeface)
                        .setTextColorIndex(R.styleable.NativeAdView_avoTitleTextSize)
                        .setMaxLengthEmsIndex(R.styleable.NativeAdView_avoTitleTextColor)
                        .setTypefaceIndex(R.styleable.NativeAdView_avoTitleMaxLengthEms)
                );
            }

            /**
             * @see SizedText#apply(TextView)
             */
            @Override
            public void apply(@NonNull TextView textView) {
                super.apply(textView);
            }

            @Override
            public void setFields(@Nullable Title title) {
                if (title != null) {
                    if (title.textColor != null) {
                        this.textColor = title.textColor;
                    }
                    if (title.typeface != null) {
                        this.typeface = title.typeface;
                    }
                    if (title.textSize != null) {
                        this.textSize = title.textSize;
                    }
                    super.mergeMaxLengthEms(title);
                }
            }

            @NonNull
            @Override
            final Title self() {
                return this;
            }
        }

        /**
         * Used to set custom attributes to the description
         */
        public static class Description extends SizedText<Description> {

            @NonNull
            private final Margin margin;

            public Description() {
                margin = new Margin();
            }

            public Description(@Nullable TypedArrayReader attributesHolder) {
                super(attributesHolder,
                    new SizedText.Indexes()
                        .setTextSizeIndex(R.styleable.NativeAdView_avoDescriptionTypeface)
                        .setTextColorIndex(R.styleable.NativeAdView_avoDescriptionTextSize)
                        .setMaxLengthEmsIndex(R.styleable.NativeAdView_avoDescriptionTextColor)
                        .setTypefaceIndex(R.styleable.NativeAdView_avoDescriptionMaxLengthEms)
                );
                margin = Margin.fromIds(attributesHolder,
                    R.styleable.NativeAdView_avoDescriptionMarginLeft,
                    R.styleable.NativeAdView_avoDescriptionMarginRight);
            }

            @Override
            public void setFields(@Nullable Description description) {
                if (description != null) {
                    if (description.textColor != null) {
                        this.textColor = description.textColor;
                    }
                    if (description.typeface != null) {
                        this.typeface = description.typeface;
                    }

                    if (description.textSize != null) {
                        this.textSize = description.textSize;
                    }
                    super.mergeMaxLengthEms(description);

                    if (description.margin.bottom != null) {
                        this.margin.bottom = description.margin.bottom;
                    }

                    if (description.margin.top != null) {
                        this.margin.top = description.margin.top;
                    }

                    if (description.margin.right != null) {
                        this.margin.right = description.margin.right;
                    }

                    if (description.margin.left != null) {
                        this.margin.left = description.margin.left;
                    }
                }
            }

            /**
             * @see SizedText#apply(TextView)
             */
            @Override
            public void apply(@NonNull TextView textView) {
                super.apply(textView);
                margin.applyTo(textView);
            }

            /**
             * Define the left margin in pixels
             */
            @NonNull
            public Description setMarginLeft(@Px int marginLeft) {
                this.margin.left = marginLeft;
                return this;
            }

            /**
             * Define the right margin in pixels
             */
            @NonNull
            public Description setMarginRight(@Px int marginRight) {
                this.margin.right = marginRight;
                return this;
            }

            @NonNull
            @Override
            final Description self() {
                return this;
            }
        }

        /**
         * Used to set custom attributes to the call to action
         */
        public static class CallToAction extends SizedText<CallToAction> {
            @NonNull
            private final Margin margin;

            @Nullable
            private Integer backgroundColor;

            @Nullable
            private Integer backgroundResource;

            @Nullable
            @StringRes
            private Integer defaultTextRes;

            @Nullable
            private CharSequence defaultText;

            public CallToAction() {
                margin = new Margin();
            }

            public CallToAction(@Nullable TypedArrayReader attributesHolder) {
                super(attributesHolder,
                    new SizedText.Indexes()
                        .setTextSizeIndex(R.styleable.NativeAdView_avoCallToActionTypeface)
                        .setTextColorIndex(R.styleable.NativeAdView_avoCallToActionTextSize)
                        .setMaxLengthEmsIndex(R.styleable.NativeAdView_avoCallToActionTextColor)
                        .setTypefaceIndex(R.styleable.NativeAdView_avoCallToActionMaxLengthEms)
                );
                margin = Margin.fromIds(attributesHolder,
                    R.styleable.NativeAdView_avoCallToActionMarginLeft,
                    R.styleable.NativeAdView_avoCallToActionMarginRight,
                    R.styleable.NativeAdView_avoCallToActionMarginTop,
                    R.styleable.NativeAdView_avoCallToActionMarginBottom);

                if (attributesHolder != null) {
                    backgroundColor = attributesHolder.getColor(R.styleable.NativeAdView_avoCallToActionBackgroundColor);
                    backgroundResource = attributesHolder.getResourceId(R.styleable.NativeAdView_avoCallToActionBackgroundResource);
                    defaultText = attributesHolder.getText(R.styleable.NativeAdView_avoCallToActionDefaultText);
                }
            }

            @Override
            public void setFields(@Nullable CallToAction callToAction) {
                if (callToAction != null) {
                    if (callToAction.textColor != null) {
                        this.textColor = callToAction.textColor;
                    }
                    if (callToAction.typeface != null) {
                        this.typeface = callToAction.typeface;
                    }
                    if (callToAction.textSize != null) {
                        this.textSize = callToAction.textSize;
                    }
                    super.mergeMaxLengthEms(callToAction);
                    if (callToAction.defaultText != null) {
                        this.defaultText = callToAction.defaultText;
                    }
                    if (callToAction.defaultTextRes != null) {
                        this.defaultTextRes = callToAction.defaultTextRes;
                    }
                    if (callToAction.backgroundColor != null) {
                        this.backgroundColor = callToAction.backgroundColor;
                    }
                    if (callToAction.backgroundResource != null) {
                        this.backgroundResource = callToAction.backgroundResource;
                    }

                    if (callToAction.margin.bottom != null) {
                        this.margin.bottom = callToAction.margin.bottom;
                    }

                    if (callToAction.margin.top != null) {
                        this.margin.top = callToAction.margin.top;
                    }

                    if (callToAction.margin.right != null) {
                        this.margin.right = callToAction.margin.right;
                    }

                    if (callToAction.margin.left != null) {
                        this.margin.left = callToAction.margin.left;
                    }
                }
            }

            /**
             * @see SizedText#apply(TextView)
             */
            @Override
            public void apply(@NonNull TextView textView) {
                super.apply(textView);
                margin.applyTo(textView);
                if (backgroundColor != null) {
                    textView.setBackgroundColor(backgroundColor);
                }
                // As for the cover image, the resource is applied after the color and replaces it
                // when both are set.
                if (backgroundResource != null) {
                    textView.setBackgroundResource(backgroundResource);
                }
                if (TextUtils.isEmpty(textView.getText())) {
                    // The resource id wins over the plain text, and either one is used only while
                    // the view is empty. XML supplies only the plain text.
                    if (defaultTextRes != null) {
                        textView.setText(defaultTextRes);
                    } else if (defaultText != null) {
                        textView.setText(defaultText);
                    }
                }
            }

            /**
             * Sets the callToAction card background color
             */
            @NonNull
            public CallToAction setBackgroundColor(@ColorInt int color) {
                backgroundColor = color;
                return this;
            }

            /**
             * Sets the callToAction card background resource
             */
            @NonNull
            public CallToAction setBackgroundResource(@DrawableRes int resource) {
                backgroundResource = resource;
                return this;
            }

            /**
             * Define the left margin in pixels
             */
            @NonNull
            public CallToAction setMarginLeft(@Px int marginLeft) {
                margin.left = marginLeft;
                return this;
            }

            /**
             * Define the right margin in pixels
             */
            @NonNull
            public CallToAction setMarginRight(@Px int marginRight) {
                margin.right = marginRight;
                return this;
            }

            /**
             * Define the top margin in pixels
             */
            @NonNull
            public CallToAction setMarginTop(@Px int marginTop) {
                margin.top = marginTop;
                return this;
            }

            /**
             * Define the bottom margin in pixels
             */
            @NonNull
            public CallToAction setMarginBottom(@Px int marginBottom) {
                margin.bottom = marginBottom;
                return this;
            }

            /**
             * Define the all four margins in pixels
             */
            @NonNull
            public CallToAction setMargin(@Px int margin) {
                this.margin.setAll(margin);
                return this;
            }


            /**
             * Define the default text resource in case call to action was missing
             */
            @NonNull
            public CallToAction setDefaultText(@StringRes int defaultText) {
                this.defaultTextRes = defaultText;
                return this;
            }

            /**
             * Define the default text as a char sequence
             * This will be set only in case that call to action was missing
             */
            @NonNull
            public CallToAction setDefaultText(@NonNull CharSequence defaultText) {
                this.defaultText = defaultText;
                return this;
            }


            @NonNull
            @Override
            final CallToAction self() {
                return this;
            }
        }

        /**
         * Used to set custom attributes to the adAttribution text
         */
        public static class AdAttribution extends Text<AdAttribution> {

            @Nullable
            @StringRes
            private Integer defaultTextRes;

            @Nullable
            private CharSequence defaultText;

            public AdAttribution() {
            }

            public AdAttribution(@Nullable TypedArrayReader attributesHolder) {
                super(attributesHolder, new Text.Indexes()
                    .setTypefaceIndex(R.styleable.NativeAdView_avoAdAttributionTypeface)
                    .setTextSizeIndex(R.styleable.NativeAdView_avoAdAttributionTextSize)
                    .setTextColorIndex(R.styleable.NativeAdView_avoAdAttributionTextColor)
                );
                if (attributesHolder != null) {
                    defaultText = attributesHolder.getText(R.styleable.NativeAdView_avoAdAttributionDefaultText);
                }
            }

            /**
             * @see Text#apply(TextView)
             */
            @Override
            public void apply(@NonNull TextView textView) {
                super.apply(textView);
                if (TextUtils.isEmpty(textView.getText())) {
                    // As for the call to action, the resource id wins over the plain text, and
                    // either is used only while the view is empty.
                    if (defaultTextRes != null) {
                        textView.setText(defaultTextRes);
                    } else if (defaultText != null) {
                        textView.setText(defaultText);
                    }
                }
            }

            /**
             * Define the default text resource in case ad attribute was missing
             */
            @NonNull
            public AdAttribution setDefaultText(@StringRes int defaultText) {
                this.defaultTextRes = defaultText;
                return this;
            }

            /**
             * Define the default text as a char sequence
             * This will be set only in case that ad attribute was missing
             */
            @NonNull
            public AdAttribution setDefaultText(@NonNull CharSequence defaultText) {
                this.defaultText = defaultText;
                return this;
            }

            @Override
            public void setFields(@Nullable AdAttribution adAttribution) {
                if (adAttribution != null) {
                    if (adAttribution.textColor != null) {
                        this.textColor = adAttribution.textColor;
                    }
                    if (adAttribution.typeface != null) {
                        this.typeface = adAttribution.typeface;
                    }
                    if (adAttribution.textSize != null) {
                        this.textSize = adAttribution.textSize;
                    }
                    if (adAttribution.defaultText != null) {
                        this.defaultText = adAttribution.defaultText;
                    }
                    if (adAttribution.defaultTextRes != null) {
                        this.defaultTextRes = adAttribution.defaultTextRes;
                    }
                }
            }

            @NonNull
            @Override
            final AdAttribution self() {
                return this;
            }
        }

        public static class StarRating {

            /**
             * RoundRectShape reads these as x and y radius pairs for the four outer corners, so
             * the array must hold eight values. Each corner gets a 5 px radius.
             */
            private static final float[] starValues = new float[]{
                5, 5, 5, 5, 5, 5, 5, 5,
            };

            @Nullable
            @VisibleForTesting
            Style style;

            @Nullable
            private Drawable drawable;

            public StarRating() {
            }

            public StarRating(@Nullable TypedArrayReader attributesHolder) {
                if (attributesHolder != null) {
                    // Any value other than 1 or 2, including 0, selects SMALL. A -1 is treated as
                    // absent by getInt, which leaves both style and drawable null.
                    final Integer style = attributesHolder.getInt(R.styleable.NativeAdView_avoStarRatingStyle);
                    if (style != null) {
                        switch (style) {
                            case 1:
                                this.style = Style.MEDIUM;
                                break;
                            case 2:
                                this.style = Style.LARGE;
                                break;
                            case 0:
                            default:
                                this.style = Style.SMALL;
                        }
                        // Built here while the TypedArray is still open, because its Resources are
                        // read before the caller recycles it.
                        this.drawable = buildLayerDrawable(attributesHolder.array.getResources(), this.style.getIds());
                    }
                }
            }

            @NonNull
            private static Drawable buildLayerDrawable(@NonNull final Resources resources, @DrawableRes int[] drawableIds) {
                // Layers are indexed 0 to 2 in getIds order: empty, half fill, fill. RatingBar
                // finds each layer by the ids set below, so each index must stay paired with its
                // id.
                final LayerDrawable layerDrawable =
                    new LayerDrawable(new Drawable[]{
                        buildShapeDrawable(resources.getDrawable(drawableIds[0])),
                        buildClipDrawable(resources.getDrawable(drawableIds[1])),
                        buildClipDrawable(resources.getDrawable(drawableIds[2])),
                    });
                layerDrawable.setId(0, android.R.id.background);
                layerDrawable.setId(1, android.R.id.secondaryProgress);
                layerDrawable.setId(2, android.R.id.progress);
                return layerDrawable;
            }

            @Nullable
            private static ClipDrawable buildClipDrawable(@Nullable Drawable drawable) {
                if (drawable == null) {
                    return null;
                }
                // The clip reveals the bitmap from the start edge according to the drawable level,
                // which is how RatingBar shows partly filled stars. The unclipped first layer is
                // always drawn in full.
                return new ClipDrawable(buildShapeDrawable(toBitmap(drawable)), Gravity.START, ClipDrawable.HORIZONTAL);
            }

            @Nullable
            private static ShapeDrawable buildShapeDrawable(@Nullable Drawable drawable) {
                if (drawable == null) {
                    return null;
                }
                final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(starValues, null, null));
                // REPEAT tiles one star bitmap across the bar's width, so a single image draws
                // every star. CLAMP stops tiling vertically.
                shapeDrawable.getPaint().setShader(new BitmapShader(toBitmap(drawable), Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
                return shapeDrawable;
            }

            @NonNull
            private static ShapeDrawable buildShapeDrawable(@NonNull Bitmap bitmap) {
                final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(starValues, null, null));
                shapeDrawable.getPaint().setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
                return shapeDrawable;
            }

            @NonNull
            private static Bitmap toBitmap(@NonNull Drawable drawable) {
                // A BitmapDrawable's own bitmap is reused without a copy. Any other drawable is
                // rasterised at its intrinsic size.
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    if (bitmapDrawable.getBitmap() != null) {
                        return bitmapDrawable.getBitmap();
                    }
                }
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, and createBitmap rejects zero or
                // negative sizes, so each side is clamped to at least 1 px.
                Bitmap bitmap = Bitmap.createBitmap(width > 0 ? width : 1,
                    height > 0 ? height : 1,
                    Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            }

            /**
             * Sets the StarRating style
             */
            public StarRating setStarRatingStyle(@NonNull Style ratingStyle) {
                this.style = ratingStyle;
                this.drawable = null;
                return this;
            }

            /**
             * Applies the {@link StarRating}  to the {@link RatingBar}
             */
            public void apply(@NonNull RatingBar ratingBar) {
                if (this.style != null) {
                    // Built lazily for a style set in code. The XML constructor has already built
                    // it when a style attribute was present.
                    if (this.drawable == null) {
                        this.drawable = buildLayerDrawable(ratingBar.getResources(), style.getIds());
                    }
                    final ViewGroup.LayoutParams layoutParams = ratingBar.getLayoutParams();
                    int size = style.getPixelSize(ratingBar.getContext());
                    // Width follows the star count the bar has at this moment: 5 stars at 16 px
                    // give 80 x 16. renderAdData applies attributes before the ad's scale sets
                    // numStars.
                    layoutParams.width = ratingBar.getNumStars() * size;
                    layoutParams.height = size;
                    ratingBar.setLayoutParams(layoutParams);
                    ratingBar.setProgressDrawable(drawable);
                }
            }

            public void setFields(@Nullable StarRating starRating) {
                if (starRating != null) {
                    if (starRating.style != null) {
                        this.style = starRating.style;
                        this.drawable = starRating.drawable;
                    }
                    // The drawable is shared, not copied, so both StarRating objects then refer to
                    // the same instance.
                    if (starRating.drawable != null) {
                        this.drawable = starRating.drawable;
                    }
                }
            }

            /**
             * Style predefined image resources regarding on the {@link NativeAdView} star rating size
             * <p>
             * <b>SMALL</b>: {@code avo_nativead_star_empty_10dp} , {@code avo_nativead_star_half_fill_10dp} and {@code avo_nativead_star_fill_10dp}
             * <b>MEDIUM</b>: {@code avo_nativead_star_empty_16dp} , {@code avo_nativead_star_half_fill_16dp} and {@code avo_nativead_star_fill_16dp}
             * <b>LARGE</b>: {@code avo_nativead_star_empty_22dp} , {@code avo_nativead_star_half_fill_22dp} and {@code avo_nativead_star_fill_22dp}
             * </p>
             */
            public enum Style {
                SMALL(
                    R.dimen.avo_nativead_rating_star_small,
                    R.drawable.avo_nativead_star_empty_10dp,
                    R.drawable.avo_nativead_star_half_fill_10dp,
                    R.drawable.avo_nativead_star_fill_10dp
                ),
                MEDIUM(
                    R.dimen.avo_nativead_rating_star_medium,
                    R.drawable.avo_nativead_star_empty_16dp,
                    R.drawable.avo_nativead_star_half_fill_16dp,
                    R.drawable.avo_nativead_star_fill_16dp
                ),
                LARGE(
                    R.dimen.avo_nativead_rating_star_large,
                    R.drawable.avo_nativead_star_empty_22dp,
                    R.drawable.avo_nativead_star_half_fill_22dp,
                    R.drawable.avo_nativead_star_fill_22dp
                );

                @DimenRes
                private final int sizeRes;

                @NonNull
                private final int[] drawableIds;

                /**
                 * Drawable ids must be given in the order empty, half fill, fill, because
                 * buildLayerDrawable reads them by index.
                 */
                Style(@DimenRes int sizeRes, @DrawableRes @NonNull int... drawableIds) {
                    this.sizeRes = sizeRes;
                    this.drawableIds = drawableIds;
                }

                @DrawableRes
                @NonNull
                public final int[] getIds() {
                    return drawableIds;
                }

                @Px
                public final int getPixelSize(@NonNull Context context) {
                    // getDimensionPixelSize rounds the dimension to whole pixels.
                    return context.getResources().getDimensionPixelSize(sizeRes);
                }
            }
        }

        /**
         * The Attributes setters ignore the return value, so implementations must change the
         * passed object in place.
         */
        public interface Setter<T> {
            T set(@NonNull T t);
        }

        /**
         * Reads optional values from a {@link TypedArray}, returning null when a value is absent or invalid.
         */
        static final class TypedArrayReader {

            @NonNull
            final TypedArray array;

            private TypedArrayReader(@NonNull TypedArray array) {
                this.array = array;
            }

            @Nullable
            protected final Integer getResourceId(@StyleableRes int resId) {
                // Checking hasValue first keeps a fallback value from being mistaken for one that
                // was set.
                if (!array.hasValue(resId)) {
                    return null;
                }
                try {
                    int value = array.getResourceId(resId, 0);
                    // Resource id 0 is never a valid resource, so it is treated as absent.
                    return value != 0 ? value : null;
                } catch (Exception e) {
                    // This means that the attribute is of wrong type (no integer), so it is ignored
                    return null;
                }
            }

            @Nullable
            protected final Integer getColor(@StyleableRes int resId) {
                if (!array.hasValue(resId)) {
                    return null;
                }
                try {
                    int value = array.getColor(resId, 0);
                    // A color of 0 cannot be told apart from the fallback and is reported as
                    // absent, so XML cannot set it.
                    return value != 0 ? value : null;
                } catch (Exception e) {
                    // This means that the attribute is of wrong type (no integer), so it is ignored
                    return null;
                }
            }

            @Nullable
            protected final Integer getDimensionPixelSize2(@Nullable @StyleableRes Integer resId) {
                // A null index means the caller has no attribute for this slot, as with the
                // two-sided margin builders.
                if (resId == null) {
                    return null;
                }

                if (!array.hasValue(resId)) {
                    return null;
                }
                try {
                    int value = array.getDimensionPixelSize(resId, -1);
                    // -1 is the fallback, so a dimension that resolves to exactly -1 px counts as
                    // absent.
                    return value != -1 ? value : null;
                } catch (Exception e) {
                    // This means that the attribute is of wrong type (no integer), so it is ignored
                    return null;
                }
            }

            @Nullable
            protected final Typeface getTypeface(@StyleableRes int resId) {
                if (!array.hasValue(resId)) {
                    return null;
                }
                try {
                    // Unknown values fall through to Typeface.DEFAULT. Only a failed read returns
                    // null.
                    switch (array.getInt(resId, -1)) {
                        case 1:
                            return Typeface.DEFAULT_BOLD;
                        case 2:
                            return Typeface.defaultFromStyle(Typeface.ITALIC);
                        case 3:
                            return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
                        case 4:
                            return Typeface.SANS_SERIF;
                        case 5:
                            return Typeface.SERIF;
                        case 6:
                            return Typeface.MONOSPACE;
                        default:
                        case 0:
                            return Typeface.DEFAULT;
                    }
                } catch (Exception e) {
                    return null;
                }
            }

            @Nullable
            protected final CharSequence getText(@StyleableRes int resId) {
                if (!array.hasValue(resId)) {
                    return null;
                }
                try {
                    return array.getText(resId);
                } catch (Exception e) {
                    // This means that the attribute is of wrong type, so it is ignored
                    return null;
                }
            }

            @Nullable
            protected final Integer getInt(@StyleableRes int resId) {
                if (!array.hasValue(resId)) {
                    return null;
                }
                try {
                    int value = array.getInt(resId, -1);
                    // An integer attribute equal to -1 likewise counts as absent.
                    return value != -1 ? value : null;
                } catch (Exception e) {
                    // This means that the attribute is of wrong type (no integer), so it is ignored
                    return null;
                }
            }
        }

        @VisibleForTesting
        static final class Margin {

            @Nullable
            @VisibleForTesting
            Integer left;

            @Nullable
            @VisibleForTesting
            Integer right;

            @Nullable
            @VisibleForTesting
            Integer top;

            @Nullable
            @VisibleForTesting
            Integer bottom;

            Margin() {
            }

            @VisibleForTesting
            Margin(@Nullable Integer left, @Nullable Integer right, @Nullable Integer top, @Nullable Integer bottom) {
                this.left = left;
                this.right = right;
                this.top = top;
                this.bottom = bottom;
            }

            /**
             * Top and bottom indexes stay null, so build reads no vertical margins.
             */
            static Margin fromIds(@Nullable TypedArrayReader attributesHolder,
                                  @StyleableRes int leftId,
                                  @StyleableRes int rightId) {
                final Builder builder = new Builder()
                    .setLeftMargin(leftId)
                    .setRightMargin(rightId);
                return builder.build(attributesHolder);
            }

            static Margin fromIds(@Nullable TypedArrayReader attributesHolder,
                                  @StyleableRes int leftId,
                                  @StyleableRes int rightId,
                                  @StyleableRes int topId,
                                  @StyleableRes int bottomId) {
                final Builder builder = new Builder()
                    .setBottomMargin(bottomId)
                    .setTopMargin(topId)
                    .setLeftMargin(leftId)
                    .setRightMargin(rightId);
                return builder.build(attributesHolder);
            }

            final void applyTo(@NonNull View view) {
                // The view's layout params must be MarginLayoutParams. Params of another kind
                // throw ClassCastException, and a view without params throws NullPointerException.
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                if (this.left != null) {
                    // From API 17, left and right are written as start and end, so in
                    // right-to-left layouts the left value lands on the right side.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginStart(this.left);
                    } else {
                        params.leftMargin = this.left;
                    }
                }

                if (this.top != null) {
                    params.topMargin = this.top;
                }

                if (this.right != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginEnd(this.right);
                    } else {
                        params.rightMargin = this.right;
                    }
                }

                if (this.bottom != null) {
                    params.bottomMargin = this.bottom;
                }

                // Setting the params again is what requests a new layout for the changed margins.
                view.setLayoutParams(params);
            }

            /**
             * Passing null clears all four sides, and apply then leaves every margin alone.
             */
            final void setAll(@Nullable Integer integer) {
                this.left = integer;
                this.right = integer;
                this.top = integer;
                this.bottom = integer;
            }

            /**
             * Holds styleable indexes, not pixel values. build resolves each index into pixels
             * against the given reader.
             */
            public static class Builder {

                @Nullable
                private Integer leftMargin;
                @Nullable
                private Integer rightMargin;
                @Nullable
                private Integer topMargin;
                @Nullable
                private Integer bottomMargin;

                @NonNull
                private Builder setLeftMargin(@StyleableRes Integer leftMargin) {
                    this.leftMargin = leftMargin;
                    return this;
                }

                @NonNull
                private Builder setRightMargin(@StyleableRes Integer rightMargin) {
                    this.rightMargin = rightMargin;
                    return this;
                }

                @NonNull
                private Builder setTopMargin(@StyleableRes Integer topMargin) {
                    this.topMargin = topMargin;
                    return this;
                }

                @NonNull
                private Builder setBottomMargin(@StyleableRes Integer bottomMargin) {
                    this.bottomMargin = bottomMargin;
                    return this;
                }

                private Margin build(@Nullable TypedArrayReader attributesHolder) {
                    if (attributesHolder == null) {
                        // Without a reader, every side stays null.
                        return new Margin();
                    }
                    return new Margin(
                        attributesHolder.getDimensionPixelSize2(leftMargin),
                        attributesHolder.getDimensionPixelSize2(rightMargin),
                        attributesHolder.getDimensionPixelSize2(topMargin),
                        attributesHolder.getDimensionPixelSize2(bottomMargin)
                    );
                }
            }
        }
    }
}
