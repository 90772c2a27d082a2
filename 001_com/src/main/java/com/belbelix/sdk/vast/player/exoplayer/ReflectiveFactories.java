/*
 * Groups the supplier interfaces that every reflective factory in this package implements. Each
 * supplier's createInstance returns an untyped ExoPlayer object. The empty sub-interfaces only
 * mark which constructor parameter a supplier can fill, so the wiring in PlayerFactory stays typed
 * even though the products are Object.
 */
package com.belbelix.sdk.vast.player.exoplayer;

final class ReflectiveFactories {

    /*  ============================================================
        ===========                  Commons                =========
        ============================================================ */

    interface ReflectiveFactory {

        /**
         * May be called more than once. Most implementations here build a new object per call,
         * while BandwidthMeterFactory returns one cached meter.
         */
        Object createInstance() throws ReflectiveOperationException;

    }

    /*  ===========================================================
        ===============    Data Source creation helpers   =========
        =========================================================== */

    interface TransferListenerSupplier extends ReflectiveFactory {
    }

    interface DataSourceSupplier extends ReflectiveFactory {
    }

    /*  ============================================================
        ===============    ExtractorMediaSource creation   =========
        ============================================================ */

    interface ExtractorsSupplier extends ReflectiveFactory {
    }

    interface MediaSourceSupplier extends ReflectiveFactory {
    }

    /*  ============================================================
        ===============          Player creation           =========
        ============================================================ */

    interface BandwidthMeterSupplier extends ReflectiveFactory {
    }

    interface TrackSelectionSupplier extends ReflectiveFactory {
    }

    interface TrackSelectorSupplier extends ReflectiveFactory {
    }
}
