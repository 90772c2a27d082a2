package app.extractor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.eldabex.AppUtils;

/**
 * Routes URL requests to the appropriate resolver based on type.
 * Uses a strategy pattern with registered resolvers.
 */
public class ResolverRouter {

    /**
     * Keys are looked up in the request params, and the matching value is the JSON given to the
     * resolver. HashMap iteration order is unspecified, so when several keys are present, which
     * resolver runs is not determined.
     */
    public static final HashMap<String, Class<?>> RESOLVERS = new HashMap<String, Class<?>>() {{
        put("url", UrlResolver.class);
        put("filmon", FilmonResolver.class);
        put("twitch", TwitchResolver.class);
        put("facebook", FacebookResolver.class);
        put("m3u8server", M3u8ServerResolver.class);
        put("relayer", RelayerResolver.class);
        put("youtube", YoutubeExtractor.class);
        put("rtmpdump", RtmpdumpResolver.class);
        put("m3u8", M3u8Resolver.class);
        put("mpd", MpdResolver.class);
        put("rtmfpplayer", RtmfpResolver.class);
        put("euronews", EuronewsResolver.class);
    }};

    /**
     * Held weakly so the router does not keep the context alive. Once the context is collected,
     * resolve returns null.
     */
    public final WeakReference<Context> contextRef;
    public BaseExtractor activeResolver;

    public ResolverRouter(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Cleanup active resolver resources.
     */
    public void release() {
        if (activeResolver != null) {
            activeResolver.release();
            activeResolver = null;
        }
    }

    /**
     * Resolve the URL using the appropriate resolver.
     * 
     * @param params HashMap containing stream parameters
     * @param useProxy whether the stream is being cast
     * @return HashMap with resolved URL and extras
     */
    public HashMap<String, String> resolve(HashMap<String, String> params, boolean useProxy) {
        if (params == null) return null;

        HashMap<String, String> result = null;

        try {
            // Removes empty values from the caller's map itself, not from a copy.
            AppUtils.removeEmptyValues(params);

            Class<?> resolverClass = null;
            String playpathJson = null;

            // Find which resolver to use based on params
            for (Map.Entry<String, Class<?>> entry : RESOLVERS.entrySet()) {
                if (!TextUtils.isEmpty(params.get(entry.getKey()))) {
                    playpathJson = params.get(entry.getKey());
                    resolverClass = entry.getValue();
                    break;
                }
            }

            // Instantiate and run resolver
            if (resolverClass != null && contextRef.get() != null) {
                // Every registered class needs a constructor taking exactly one Context.
                Class<?>[] constructorArgTypes = new Class<?>[1];
                constructorArgTypes[0] = Context.class;

                // Kept so that release() can free this resolver later.
                activeResolver = (BaseExtractor) resolverClass
                    .getDeclaredConstructor(constructorArgTypes)
                    .newInstance(contextRef.get());

                result = activeResolver.resolve(playpathJson, useProxy);
            }

        } catch (Exception e) {
            Log.e("ResolverRouter", "Resolver failed", e);
        }

        return result;
    }
}
