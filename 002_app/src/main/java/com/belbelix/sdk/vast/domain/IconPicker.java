/*
 * Picks an icon using the same resource filter as the companion picker, then returns the first
 * icon the filter kept, in the input collection's iteration order. No size comparison is done.
 */
package com.belbelix.sdk.vast.domain;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * IconPicker picks an {@link Icon} from an icon list
 */
@Keep
public class IconPicker implements Icon.Picker {

    @Nullable
    @Override
    public Icon pick(@NonNull Collection<Icon> icons) {
        final Collection<Icon> filteredIcons;

        if (icons.isEmpty()) {
            return null;
        } else {
            filteredIcons = filterIcons(icons);
        }

        if (filteredIcons.isEmpty()) {
            return null;
        }

        // Returns the first kept icon, so when two icons both have a static resource, the one
        // earlier in the input wins.
        return filteredIcons.iterator().next();
    }

    /**
     * Icons with a static resource win. Without any, icons with a non-empty IFrameResource are
     * kept if one exists, otherwise those with a non-empty HTMLResource.
     */
    @NonNull
    private static Collection<Icon> filterIcons(@NonNull Collection<Icon> icons) {
        final Collection<Icon> filteredIcons = new ArrayList<>();

        boolean isVpaidCompanionContained = false;

        for (Icon icon : icons) {
            if (icon.resources.staticResource != null) {
                filteredIcons.add(icon);
            } else if (!TextUtils.isEmpty(icon.resources.iFrameResource)) {
                isVpaidCompanionContained = true;
            }
        }

        if (filteredIcons.isEmpty()) {
            for (Icon icon : icons) {

                final String resource;
                if (isVpaidCompanionContained) {
                    resource = icon.resources.iFrameResource;
                } else {
                    resource = icon.resources.htmlResource;
                }

                if (!TextUtils.isEmpty(resource)) {
                    filteredIcons.add(icon);
                }
            }
        }
        return filteredIcons;
    }
}
