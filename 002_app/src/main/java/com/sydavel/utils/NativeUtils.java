/*
 * Loads the native library "mutils" once, at class initialisation. It exposes three getters that
 * call into the library. Each getter returns a fixed fallback when loading failed or the native
 * call throws UnsatisfiedLinkError: "-1", -1L or null.
 */
package com.sydavel.utils;

public class NativeUtils {
    /**
     * Set once by the static block; when true, the getters return fallbacks without calling native
     * code.
     */
    private static boolean libraryUnavailable;

    private static final String CLASS_NAME = "com.sydavel.utils.NativeUtils";

    static {
        try {
            System.loadLibrary("mutils");
            libraryUnavailable = false;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            libraryUnavailable = true;
        }
    }

    private static native String a();
    private static native void b();
    private static native String d();
    private static native String e();
    private static native String f();
    private static native String g();
    private static native String h();
    private static native String i();
    private static native String j();
    private static native boolean k();
    private static native String m();
    private static native long x();
    private static native long z();

    public static String getStringOrDefault() {
        try {
            return libraryUnavailable ? "-1" : j();
        } catch (UnsatisfiedLinkError e) {
            return "-1";
        }
    }

    public static long getLongOrDefault() {
        try {
            return libraryUnavailable ? -1L : x();
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            return -1L;
        }
    }
    /**
     * Unlike the other two getters, this one signals failure with null.
     */
    public static String getStringOrNull() {
        try {
            return libraryUnavailable ? null : a();
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            return null;
        }
    }

}
