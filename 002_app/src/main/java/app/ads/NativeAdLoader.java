package app.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.nativeAds.AppLovinNativeAdService;
import com.applovin.sdk.AppLovinSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Holds the native ads received so far and gives each list row a randomly chosen ad that stays the
 * same across rebinds.
 */
public class NativeAdLoader {
    public final AppLovinNativeAdService adService;
    public final List<AppLovinNativeAd> ads;
    public final Random random;
    @NonNull
    public final int[] positions = new int[500];
    public static final String tag = "c.e.a.d";
    public final WeakReference<Activity> activityRef;
    // The wrapped list adapter, which holds the list's observers
    public RecyclerView.Adapter adapter;

    public NativeAdLoader(Activity activity) {
        activityRef = new WeakReference<>(activity);
        random = new Random();
        ads = new ArrayList<>();
        Arrays.fill(positions, -1);
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        adService = sdk.getNativeAdService();
        // The first batch is requested here. The adapter requests later batches while binding.
        adService.loadNextAd(loadListener);
    }

    public final AppLovinNativeAdLoadListener loadListener = new AppLovinNativeAdLoadListener() {
        @Override
        public void onNativeAdsLoaded(List<AppLovinNativeAd> appLovinNativeAds) {
            // Batches are appended, so indexes already assigned stay valid. The list is told on
            // its own thread, since the first batch changes its row count and types.
            ads.addAll(appLovinNativeAds);
            Activity activity = activityRef.get();
            if (activity != null && adapter != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onNativeAdsFailedToLoad(int errorCode) {
            // failures are ignored
        }
    };

    public boolean hasAds() {
        return !ads.isEmpty();
    }

    public AppLovinNativeAd getAd(int forPosition) {
        if (ads.isEmpty()) {
            return null;
        }

        // Assigned once per slot (row modulo the slot count), so rows that far apart share an ad.
        // Later batches never reassign it, so a row keeps the same ad.
        int slot = forPosition % positions.length;
        if (positions[slot] == -1) {
            positions[slot] = random.nextInt(ads.size());
        }

        return ads.get(positions[slot]);
    }
}
