/*
 * Guards calls into the native library mutils: a static initializer tries to load it once and
 * records failure in a flag, and each public accessor checks that flag and also catches a link
 * error at call time, returning -1, the array {"-1"} or false instead of throwing.
 */
package com.sydavel.utils;

public class NativeUtils {
    private static final String className = NativeUtils.class.getCanonicalName();
    private static final String[] fallbackArray = {"-1"};
    private static boolean libraryMissing = false;

    static {
        try {
            System.loadLibrary("mutils");
            libraryMissing = false;
        } catch (UnsatisfiedLinkError ex) {
            // Catching only this error keeps class initialization from failing when the library is
            // absent.
            libraryMissing = true;
        }
    }

    // Method names are bound to the symbols exported by libmutils.
    private static native boolean a();

    private static native boolean b();

    private static native String d();

    private static native String j();

    private static native String[] c();

    private static native boolean k();

    private static native long x();

    private static native int l();

    private static native String m();

    private static native boolean y(int parts);

    public static String safeString() {
        try {
            return libraryMissing ? "-1" : j();
        } catch (UnsatisfiedLinkError e) {
            return "-1";
        }
    }

    public static int safeInt() {
        try {
            return libraryMissing ? -1 : l();
        } catch (UnsatisfiedLinkError e) {
            return -1;
        }
    }

    public static String[] safeStringArray() {
        try {
            // The same shared array is returned on every fallback, so a caller writing into it
            // changes what later callers receive.
            return libraryMissing ? fallbackArray : c();
        } catch (UnsatisfiedLinkError e) {
            return fallbackArray;
        }
    }

    public static long safeLong() {
        try {
            return libraryMissing ? -1 : x();
        } catch (UnsatisfiedLinkError e) {
            return -1;
        }
    }

    public static boolean safeBoolean(int id) {
        try {
            // When the flag is set, y is never called and false is returned.
            return !libraryMissing && y(id);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
