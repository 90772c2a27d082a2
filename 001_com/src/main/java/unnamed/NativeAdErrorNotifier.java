/*
 * Binds a holder and a message so that each object passed to accept is cast to NativeAdListener
 * and receives onAdError with them, for use with CollectionUtils.forEach over a listener set.
 */
package unnamed;

final class NativeAdErrorNotifier implements Consumer {
    final NativeAdHolder holder;
    final String message;

    NativeAdErrorNotifier(NativeAdHolder holder, String message) {
        this.holder = holder;
        this.message = message;
    }

    @Override
    public void accept(Object nativeAdListener) {
        ((NativeAdHolder.NativeAdListener) nativeAdListener).onAdError(this.holder, this.message);
    }
}
