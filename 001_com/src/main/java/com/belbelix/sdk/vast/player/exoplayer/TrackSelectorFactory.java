/*
 * Supplies an ExoPlayer DefaultTrackSelector built by reflection around the TrackSelection.Factory
 * from its supplier, which in PlayerFactory is AdaptiveTrackSelectionFactory. create returns null
 * when the class is unavailable, and ExoPlayerCreator calls createInstance once while creating the
 * player.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import com.belbelix.sdk.vast.util.ReflectionHelper;

final class TrackSelectorFactory implements ReflectiveFactories.TrackSelectorSupplier {

    private final ReflectiveFactories.TrackSelectionSupplier trackSelectionSupplier;

    private TrackSelectorFactory(ReflectiveFactories.TrackSelectionSupplier trackSelectionSupplier) {
        this.trackSelectionSupplier = trackSelectionSupplier;
    }

    static TrackSelectorFactory create(ReflectiveFactories.TrackSelectionSupplier trackSelectionSupplier) {
        if (!isAvailable()) {
            return null;
        }
        return new TrackSelectorFactory(trackSelectionSupplier);
    }

    private static boolean isAvailable() {
        return ReflectionHelper.isClassAvailable("com.google.android.exoplayer2.trackselection.DefaultTrackSelector");
    }

    @Override
    public final Object createInstance()
            throws ReflectiveOperationException {
        // The supplier is invoked after the TrackSelection.Factory class lookup. An unavailable
        // interface therefore fails before any track selection factory or bandwidth meter is
        // created.
        return ReflectionHelper.newInstance("com.google.android.exoplayer2.trackselection.DefaultTrackSelector",
                new Class[]{
                        Class.forName("com.google.android.exoplayer2.trackselection.TrackSelection$Factory")
                },
                new Object[]{
                        trackSelectionSupplier.createInstance()
                });
    }
}
