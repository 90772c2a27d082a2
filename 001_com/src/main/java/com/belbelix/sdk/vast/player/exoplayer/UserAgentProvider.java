/*
 * Obtains the user agent string from ExoPlayer's static Util.getUserAgent(Context, String) through
 * reflection. It returns null if the Util class is unavailable or the call fails in any way.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import android.content.Context;

import com.belbelix.sdk.vast.util.ReflectionHelper;

final class UserAgentProvider {

    static String getUserAgent(Context context, String sdkName) {
        if (!isAvailable()) {
            return null;
        }

        try {
            final ReflectionHelper.MethodCall methodCall = new ReflectionHelper.MethodCall(null, "getUserAgent")
                    .inClass(Class.forName("com.google.android.exoplayer2.util.Util"))
                    .withArgument(Context.class, context)
                    .withArgument(String.class, sdkName);

            // The cast to String is inside the try, so an unexpected return type also ends in
            // null.
            return (String) methodCall.invoke();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isAvailable() {
        return ReflectionHelper.isClassAvailable("com.google.android.exoplayer2.util.Util");
    }
}
