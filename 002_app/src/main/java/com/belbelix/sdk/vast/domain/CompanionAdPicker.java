/*
 * Chooses one companion for display. It first keeps only companions whose resources pass the
 * filter, then takes the one whose width times height is closest to the screen's pixel area, which
 * is measured once at construction.
 */
package com.belbelix.sdk.vast.domain;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * CompanionAdPicker decides which companion ad is best for the device
 * using some heuristics.
 */
@Keep
public class CompanionAdPicker implements Companion.Picker {

    private final int deviceArea;

    /**
     * The screen area is fixed from the display metrics at construction; a 1080 by 1920 display
     * gives 2,073,600.
     */
    public CompanionAdPicker(@NonNull Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;
        this.deviceArea = width * height;
    }

    @Nullable
    @Override
    public Companion pick(@NonNull Collection<Companion> companions) {

        // Both an empty input and a filter that keeps nothing yield null.
        if (companions.isEmpty()) {
            return null;
        }

        final Collection<Companion> filteredCompanions = filterCompanions(companions);
        if (filteredCompanions.isEmpty()) {
            return null;
        }

        // the companion whose area is closest to the device area wins
        return Collections.max(filteredCompanions, new Comparator<Companion>() {
            @Override
            public int compare(@NonNull Companion companion1, @NonNull Companion companion2) {
                final int area1 = companion1.width * companion1.height;
                final int area2 = companion2.width * companion2.height;

                final int sizeDifference1 = Math.abs(area1 - deviceArea);
                final int sizeDifference2 = Math.abs(area2 - deviceArea);

                // The comparator ranks a smaller distance as greater, so max yields the closest
                // companion. Against 2,073,600, a 300 by 250 companion (distance 1,998,600) beats
                // a 728 by 90 one (distance 2,008,080).
                return sizeDifference2 - sizeDifference1;
            }
        });
    }

    /**
     * Every companion with a StaticResource is kept. Only when none has one does the filter fall
     * back: it keeps companions with a non-empty IFrameResource if any companion had one,
     * otherwise those with a non-empty HTMLResource. HTML-only companions are therefore dropped
     * whenever an iframe companion exists.
     */
    @NonNull
    private static Collection<Companion> filterCompanions(@NonNull Collection<Companion> companions) {
        final Collection<Companion> filteredCompanions = new ArrayList<>();

        boolean isVpaidCompanionContained = false;

        for (Companion companion : companions) {
            if (companion.resources.staticResource != null) {
                filteredCompanions.add(companion);
            } else if (!TextUtils.isEmpty(companion.resources.iFrameResource)) {
                isVpaidCompanionContained = true;
            }
        }

        if (filteredCompanions.isEmpty()) {
            for (Companion companion : companions) {

                final String resource;
                if (isVpaidCompanionContained) {
                    resource = companion.resources.iFrameResource;
                } else {
                    resource = companion.resources.htmlResource;
                }

                if (!TextUtils.isEmpty(resource)) {
                    filteredCompanions.add(companion);
                }
            }
        }
        return filteredCompanions;
    }
}
