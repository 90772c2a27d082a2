package app.extractor;

import android.content.Context;

import java.util.HashMap;

/**
 * Abstract base class for URL extraction/resolution.
 * Defines the template method pattern for resolver implementations.
 */
public abstract class BaseExtractor {
    
    /**
     * Created once per instance, and subclasses return this same map. A second resolve call on one
     * instance therefore still sees keys left by the first call.
     */
    protected final Context context;
    protected final HashMap<String, String> results;

    public BaseExtractor(Context context) {
        this.context = context;
        this.results = new HashMap<>();
    }

    /**
     * Main resolution method - must be implemented by subclasses.
     * 
     * @param playpathJson JSON string containing playpath data
     * @param useProxy whether the stream is being cast
     * @return HashMap with resolved URL (result) and optional options/headers
     */
    public abstract HashMap<String, String> resolve(String playpathJson, boolean useProxy);

    /**
     * Clean up resources. Override if needed.
     */
    public void release() {
        // Default no-op
    }
}
