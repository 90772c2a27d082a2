/*
 * Wraps a RecyclerView adapter and inserts AppLovin native ad rows between its items, but only
 * once the NativeAdLoader holds at least one ad. getItemCount, getItemViewType and toAdIndex all
 * follow the spacing set by firstAdPosition and interval, and view type 1 marks an ad row. Other
 * rows are passed to the wrapped adapter at an index shifted back past the ads. Ad rows get an ad
 * from the loader by row position and send clicks to that ad's target. AdAdapterBuilder.create
 * fills a config with defaults and gives the loader the wrapped adapter, which it notifies when
 * ads arrive.
 */
package app.ads;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.sydavel.android.App;
import com.sydavel.android.R;

public class NativeAdAdapter extends WrapperAdapter {
    @NonNull
    public final int[] adPositions = new int[2000];
    public final AdAdapterConfig config;
    public final int imageWidth;
    public int lastBoundPosition;

    public NativeAdAdapter(AdAdapterConfig config, AdOptions options) {
        super(config.adapter);
        this.config = config;
        // Pixel width used when the ad image is loaded.
        this.imageWidth = (int) App.getAppContext().getResources().getDimension(R.dimen.list_image_width);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the ad set during binding, so a click on any of the four views opens the
            // same ad.
            AppLovinNativeAd ad = (AppLovinNativeAd) v.getTag();
            Activity activity = config.adLoader.activityRef.get();
            // clearAds clears this reference, and after that clicks do nothing.
            if (activity != null) {
                ad.launchClickTarget(activity);
            }
        }
    };

    /**
     * With the ads list empty, hasAds is false, so row count and types fall back to the wrapped
     * adapter's own.
     */
    public void clearAds() {
        NativeAdLoader adLoader = config.adLoader;
        adLoader.activityRef.clear();
        adLoader.ads.clear();
    }

    @Override
    public int getItemCount() {
        int adapterCount = adapter.getItemCount();

        if (!config.adLoader.hasAds()) {
            return adapterCount;
        }

        if (config.firstAdPosition != -1) {
            if (adapterCount < config.firstAdPosition) {
                return adapterCount;
            }

            adapterCount -= config.firstAdPosition;

            // Example with firstAdPosition 2, interval 10 and 25 items: 25-2=23, 23/9=2, 2+23+2+1
            // gives 28 rows.
            return (adapterCount / (config.interval - 1)) + adapterCount + config.firstAdPosition + 1;
        } else {
            // One ad after every interval items. Example with interval 10 and 25 items: 25/10=2,
            // so 27 rows, with ads at rows 10 and 21.
            return (adapterCount / config.interval) + adapterCount;
        }
    }

    @Override
    public int getItemViewType(int position) {
        boolean isAdPosition = false;

        if (config.adLoader.hasAds()) {
            if (config.firstAdPosition > -1) {
                // With a first position, rows before interval can only be an ad at firstAdPosition
                // itself; later ads fall every interval rows from there. Example with first 2 and
                // interval 10: rows 2, 12, 22.
                if (position < config.interval) {
                    isAdPosition = position == config.firstAdPosition;
                } else {
                    isAdPosition = ((position - config.firstAdPosition) % config.interval) == 0;
                }

            } else {
                // Without a first position, every (interval+1)th row is an ad: 10, 21, 32 for
                // interval 10.
                isAdPosition = (position + 1) % (config.interval + 1) == 0;
            }
        }

        // Only 0 or 1 is returned, so the wrapped adapter's own view types are never used and its
        // onCreateViewHolder always receives 0.
        return isAdPosition ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Rows at multiples of interval (0, 10, 20…) ask for another batch, but only after a first
        // batch has arrived.
        if (position % config.interval == 0) {
            NativeAdLoader adLoader = config.adLoader;
            if (!adLoader.ads.isEmpty()) {
                adLoader.adService.loadNextAd(adLoader.loadListener);
            }
        }

        if (holder.getItemViewType() == 0) {
            int adapterPosition = toAdIndex(position);
            adapter.onBindViewHolder(holder, adapterPosition);
        } else {
            AdViewHolder adHolder = (AdViewHolder) holder;
            // null when the loader has no ads; the row then stays as inflated, with no ad bound.
            AppLovinNativeAd ad = config.adLoader.getAd(position);

            if (ad != null) {
                lastBoundPosition = position;
                adHolder.titleView.setTag(ad);
                adHolder.bodyView.setTag(ad);
                adHolder.imageView.setTag(ad);
                adHolder.ctaView.setTag(ad);
                adHolder.titleView.setOnClickListener(clickListener);
                adHolder.bodyView.setOnClickListener(clickListener);
                adHolder.imageView.setOnClickListener(clickListener);
                adHolder.ctaView.setOnClickListener(clickListener);

                adHolder.titleView.setText(ad.getTitle());
                adHolder.bodyView.setText(ad.getDescriptionText());
                adHolder.ctaView.setText(ad.getCtaText());
                AppLovinSdkUtils.safePopulateImageView(adHolder.imageView, Uri.parse(ad.getImageUrl()), imageWidth);
                // Counted each time the row is bound, including rebinds after scrolling back.
                ad.trackImpression();
            }
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 1) {
            View view;
            // darkTheme picks which of the two configured layouts is inflated.
            int layoutRes = config.darkTheme ? config.darkLayoutRes : config.layoutRes;
            view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

            holder = new AdViewHolder(view);
        } else {
            holder = adapter.onCreateViewHolder(parent, viewType);
        }

        return holder;
    }

    @Override
    public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        // A RecyclerView adapter throws IllegalStateException when asked to remove an observer it
        // does not have; that case is ignored here.
        try {
            if (observer != null) {
                adapter.unregisterAdapterDataObserver(observer);
            }
        } catch (IllegalStateException e) {
            // observer was not registered with the wrapped adapter
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView bodyView;
        public Button ctaView;
        public ImageView imageView;

        public AdViewHolder(View view) {
            super(view);
            view.findViewById(R.id.native_outer_view);
            titleView = view.findViewById(R.id.native_title);
            bodyView = view.findViewById(R.id.native_text);
            ctaView = view.findViewById(R.id.native_cta);
            imageView = view.findViewById(R.id.native_main_image);
        }
    }

    public static class AdAdapterConfig {
        public RecyclerView.Adapter adapter;
        public NativeAdLoader adLoader;
        public int firstAdPosition;
        public int interval;
        @LayoutRes
        public int layoutRes;
        @LayoutRes
        public int darkLayoutRes;
        public boolean darkTheme;
    }

    public static class AdAdapterBuilder {
        public final AdAdapterConfig config;

        public AdAdapterBuilder(AdAdapterConfig config) {
            this.config = config;
        }

        public static AdAdapterBuilder create(RecyclerView.Adapter adapter, NativeAdLoader loader) {
            AdAdapterConfig config = new AdAdapterConfig();
            config.adapter = adapter;
            config.adLoader = loader;
            // The loader keeps the wrapped adapter, not this wrapper, and calls
            // notifyDataSetChanged on it when ads load.
            loader.adapter = adapter;
            config.firstAdPosition = -1;
            // Defaults: no first position, and one ad row after every 10 items.
            config.interval = 10;
            config.layoutRes = R.layout.native_ad_list_item;
            config.darkLayoutRes = R.layout.native_ad_list_item_dark;
            return new AdAdapterBuilder(config);
        }
    }

    /**
     * Converts a list row to its wrapped-adapter index by subtracting the ads above it. Example
     * with interval 10 and no first position: row 12 gives 12-13/11 = 11. With first 2: row 5
     * gives 5-(3/10+1) = 4.
     */
    public int toAdIndex(int indexInAdapter) {
        int adapterIndex = indexInAdapter;

        if (config.adLoader.hasAds()) {
            if (config.firstAdPosition > -1) {
                if (adapterIndex < config.firstAdPosition) {
                    recordPosition(indexInAdapter, adapterIndex);
                    return adapterIndex;
                }

                adapterIndex -= ((adapterIndex - config.firstAdPosition) / config.interval + 1);

            } else {
                adapterIndex -= (adapterIndex + 1) / (config.interval + 1);
            }
        }

        // The arguments are swapped relative to the early return, so adPositions is indexed by
        // wrapped-adapter index and holds the list row.
        recordPosition(adapterIndex, indexInAdapter);
        return adapterIndex;
    }

    public final void recordPosition(int indexInAdapter, int adPosition) {
        // Indexes of 2000 or more are not recorded.
        if (indexInAdapter < 2000) {
            adPositions[indexInAdapter] = adPosition;
        }
    }
}
