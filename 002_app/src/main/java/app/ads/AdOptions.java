package app.ads;

/**
 * Options for a NativeAdAdapter. The callers pass null and the adapter reads none, so it holds
 * nothing.
 */
public class AdOptions {
}
