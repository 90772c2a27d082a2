/*
 * Finds which native-ad mediation adapters are present and builds native adapters for them by
 * name. A static block creates a MediationConfig for each of eight known adapter class names,
 * keeps those that succeed and registers them with MediationAdapterRegistry. getAvailableAdapters
 * reports the names of configs that say they are available. build looks a config up by name,
 * creates its native adapter builder class and lets that builder create the
 * NativeMediationAdapter.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapterRegistry;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.nativead.NativeAdConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class responsible for managing adapters of Native.
 */
public final class NativeMediationAdapterRegistry {

    /**
     * Fixed numeric ids for native adapter kinds, numbered 1 to 9 with no gaps.
     */
    public static final int ADMOB_APP_INSTALL_NATIVE_UNIQUE_ID = 1;
    public static final int ADMOB_CONTENT_NATIVE_UNIQUE_ID = 2;
    public static final int BELBELIX_NATIVE_UNIQUE_ID = 3;
    public static final int APPLOVIN_NATIVE_UNIQUE_ID = 4;
    public static final int BAIDU_NATIVE_UNIQUE_ID = 5;
    public static final int FACEBOOK_NATIVE_UNIQUE_ID = 6;
    public static final int MOPUB_NATIVE_UNIQUE_ID = 7;
    public static final int INLOCO_NATIVE_UNIQUE_ID = 8;
    public static final int NATIVE_EXPRESS_NATIVE_UNIQUE_ID = 9;

    /**
     * Matches the count of ids above, 1 through 9.
     */
    public static final int NATIVE_ADAPTERS_NUMBER = 9;

    /**
     * Fully qualified class names that are created by name when the class initialises; the list is
     * unmodifiable, so the set of candidates is fixed.
     */
    @NonNull
    private static final List<String> ADAPTER_CLASS_NAMES = Collections.unmodifiableList(Arrays.asList(
            "com.belbelix.sdk.mediation.admob.AdMobMediation",
            "com.belbelix.sdk.mediation.applovin.ApplovinMediation",
            "com.belbelix.sdk.mediation.baidu.BaiduMediation",
            "com.belbelix.sdk.mediation.admob.DoubleClickAdxMediation",
            "com.belbelix.sdk.mediation.facebook.FacebookMediation",
            "com.belbelix.sdk.mediation.inlocomedia.InLocoMediaMediation",
            "com.belbelix.sdk.mediation.mopub.MopubMediation",
            "com.belbelix.sdk.mediation.admob.NativeExpressMediation"
    ));

    @NonNull
    private static final Set<MediationConfig> REGISTERED_CONFIGS;

    static {
        // Sized for the eight candidate names.
        REGISTERED_CONFIGS = new HashSet<>(8);

        for (String className : ADAPTER_CLASS_NAMES) {
            MediationConfig mediationConfig;

            // Any exception while creating a config skips that name, so only adapters whose config
            // can be created end up registered.
            try {
                mediationConfig = MediationAdapterRegistry.create(className, MediationConfig.class);
            } catch (Exception e) {
                continue;
            }

            REGISTERED_CONFIGS.add(mediationConfig);
            // Registering with the shared registry lets build find the config later by adapter
            // name.
            MediationAdapterRegistry.add(mediationConfig);
        }
    }

    private NativeMediationAdapterRegistry() {
        // no-op
    }

    @NonNull
    public static Set<String> getAvailableAdapters() {
        // A fresh set is built on each call, so availability is checked again every time; the
        // returned view cannot be modified.
        Set<String> availableMediationAdapters = new HashSet<>(REGISTERED_CONFIGS.size());

        for (MediationConfig mediationConfig : REGISTERED_CONFIGS) {
            if (mediationConfig == null) {
                continue;
            }

            if (mediationConfig.available()) {
                availableMediationAdapters.add(mediationConfig.name());
            }
        }

        return Collections.unmodifiableSet(availableMediationAdapters);
    }

    @NonNull
    @UiThread
    public static NativeMediationAdapter build(@NonNull String adapterName,
                                               @NonNull Context context,
                                               @NonNull AdRequestData adRequestData,
                                               boolean isPrecache,
                                               @NonNull NativeMediationListener mediationListener,
                                               @NonNull MediationLogger mediationLogger,
                                               @Nullable NativeAdConfig adConfig) throws InvalidConfigurationException {

        final MediationConfig mediationConfig = MediationAdapterRegistry.get(adapterName);
        final String builderClassName = mediationConfig.getNativeAdapterBuilder();
        // An unavailable adapter, or one whose config names no native builder class, is rejected
        // before the builder is created.
        if (!mediationConfig.available() || TextUtils.isEmpty(builderClassName)) {
            throw new InvalidConfigurationException("[NativeAd] not supported on [" + adapterName + "]");
        }

        final NativeMediationAdapterBuilder adapterBuilder;

        // Any failure to create the builder is reported as the same InvalidConfigurationException,
        // and the original exception is not kept.
        try {
            adapterBuilder = MediationAdapterRegistry.create(builderClassName, NativeMediationAdapterBuilder.class);
        } catch (Exception e) {
            throw new InvalidConfigurationException("[NativeAd] not supported on [" + adapterName + "]");
        }

        return adapterBuilder
                .build(context,
                        adapterName,
                        mediationConfig,
                        adRequestData,
                        isPrecache,
                        mediationListener,
                        mediationLogger,
                        adConfig
                );
    }
}
