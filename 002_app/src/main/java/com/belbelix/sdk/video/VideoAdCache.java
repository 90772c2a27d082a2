/*
 * Keeps video ads keyed by string through weak references, so entries do not keep ads alive.
 * getDefault backs each new cache with its own empty HashMap.
 */
package com.belbelix.sdk.video;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.belbelix.sdk.base.cache.WeakRefAdCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@Keep
class VideoAdCache extends WeakRefAdCache<VideoAdImpl> {

    VideoAdCache(@NonNull Map<String, WeakReference<VideoAdImpl>> adsMap) {
        super(adsMap);
    }

    @NonNull
    static VideoAdCache getDefault() {
        return new VideoAdCache(new HashMap<String, WeakReference<VideoAdImpl>>());
    }
}
