/*
 * Wraps a native curl binding in Java methods. A static block loads four native libraries, and if
 * any load throws UnsatisfiedLinkError, the shared nativeUnavailable flag turns every public
 * method into a no-op that returns nothing, null or CURLE_UNSUPPORTED. When the libraries do load,
 * the constructor runs the native global init and init hands the callbacks and the SSL
 * verification switch to native code. The perform methods run auth, GET or POST natively and map
 * the native int results through CurlCode.fromValue. cleanup and globalCleanup call their native
 * counterparts.
 */
package com.sydavel.api;

import app.net.CurlCode;
import app.net.RequestException;

public class Curl {

    public interface WriteCallback {
        int readData(byte[] data);
    }

    public interface ReadCallback {
        int writeData(byte[] data);
    }

    public interface HeaderCallback {
        int headerData(byte[] data);
    }

    public interface ProgressCallback {
        void progressData(long position, long length);
    }

    /**
     * Static and shared by all instances, so one failed load or link disables every Curl object in
     * the process, not just the one that hit the error.
     */
    public static boolean nativeUnavailable = false;

    private long mNativeCurl;

    static {
        // The libraries load in this order and the first failure skips the rest, so a partial load
        // still leaves the flag true.
        try {
            System.loadLibrary("cryptm");
            System.loadLibrary("ssm");
            System.loadLibrary("curl");
            System.loadLibrary("mutils");

            nativeUnavailable = false;
        } catch (UnsatisfiedLinkError err) {
            nativeUnavailable = true;
        }
    }

    /**
     * The native global init runs on every construction, not once per process; a result other than
     * CURLE_OK throws IllegalStateException.
     */
    public Curl() {
        if (nativeUnavailable) {
            return;
        }

        if (!nativeUnavailable) {
            try {
                final CurlCode code = CurlCode.fromValue(curlGlobalInitNative());
                if (code != CurlCode.CURLE_OK) {
                    throw new IllegalStateException("curlGlobalInit fail: " + code);
                }
            } catch (UnsatisfiedLinkError err) {
                // A missing native method found only at this call still disables the class, so
                // later calls return early instead of throwing.
                nativeUnavailable = true;
                return;
            }
        }
    }

    /**
     * When the garbage collector finalizes this static object, it runs globalCleanup, unless
     * native code was never available.
     */
    public static Object finalizerGuard = new Object() {
        @Override
        public void finalize() throws Throwable {
            if (nativeUnavailable) {
                return;
            }

            globalCleanup();
        }
    };

    public static void globalCleanup() {
        if (nativeUnavailable) {
            return;
        }

        curlGlobalCleanupNative();
    }

    public void cleanup() {
        if (nativeUnavailable) {
            return;
        }

        curlCleanupNative();
    }

    public void init(WriteCallback writeCallback, ReadCallback readCallback,
                     HeaderCallback headerCallback, ProgressCallback progressCallback, boolean sslNoVerify) throws RequestException {
        if (nativeUnavailable) {
            return;
        }

        final int init = curlInitNative(writeCallback, null, headerCallback, null, sslNoVerify);
        // Only a negative native result is treated as failure; zero and positive values both count
        // as success.
        if (init < 0) {
            throw new RequestException("curl init native fail");
        }
    }

    /**
     * Returns null when native code is unavailable, so callers must handle null as well as
     * whatever the native call returns.
     */
    public byte[] performAuth() {
        if (nativeUnavailable) {
            return null;
        }
        return curlPerformNativeAuth();
    }

    public CurlCode performGet(String url, String user_agent) {
        if (nativeUnavailable) {
            return CurlCode.CURLE_UNSUPPORTED;
        }
        return CurlCode.fromValue(curlPerformNaviteGet(url, user_agent));
    }

    public CurlCode performPost(String url, String user_agent, String data) {
        if (nativeUnavailable) {
            return CurlCode.CURLE_UNSUPPORTED;
        }
        return CurlCode.fromValue(curlPerformNavitePost(url, user_agent, data));
    }

    /**
     * These declarations must match the native library's exported names exactly, including the
     * spelling of curlPerformNaviteGet and curlPerformNavitePost.
     */
    private static native int curlGlobalInitNative();

    private static native void curlGlobalCleanupNative();

    private native int curlInitNative(WriteCallback requestHeaderFunction,
                                      ReadCallback writeFunction, HeaderCallback headerCallback,
                                      ProgressCallback progressCallback, boolean sslNoVerify);

    private native byte[] curlPerformNativeAuth();

    private native void curlCleanupNative();

    private native int curlPerformNaviteGet(String url, String user_agent);

    private native int curlPerformNavitePost(String url, String user_agent, String data);

}
