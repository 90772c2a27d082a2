/*
 * Collects size, margins and layout rules through chained setters and turns them into a
 * RelativeLayout.LayoutParams; nothing is checked until build.
 */
package com.belbelix.sdk.vast.player.ui;

import android.annotation.SuppressLint;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelativeLayoutParams {

    @Nullable
    private Integer width;

    @Nullable
    private Integer height;

    @Nullable
    private Integer leftMargin;

    @Nullable
    private Integer rightMargin;

    @Nullable
    private Integer topMargin;

    @Nullable
    private Integer bottomMargin;

    /**
     * Rules without a subject. Because this is a set, adding the same verb twice keeps only one.
     */
    @Nullable
    private Set<Integer> rules;

    /**
     * Rules with a subject, keyed by verb, so a second call for the same verb replaces the first
     * subject.
     */
    @Nullable
    private Map<Integer, Integer> ruleValues;

    @NonNull
    public RelativeLayoutParams addRule(@Nullable Integer verb) {
        // Created lazily on first use, so a builder without such rules holds null here and build
        // skips it.
        if (rules == null) {
            rules = new HashSet<>();
        }
        rules.add(verb);
        return this;
    }

    @SuppressLint("UseSparseArrays")
    @NonNull
    public RelativeLayoutParams addRule(@Nullable Integer verb, int subject) {
        if (ruleValues == null) {
            ruleValues = new HashMap<>();
        }
        ruleValues.put(verb, subject);
        return this;
    }

    /**
     * Requires width and height, throwing IllegalArgumentException named after whichever one is
     * missing.
     */
    @NonNull
    public RelativeLayout.LayoutParams build() {
        if (width == null) {
            throw new IllegalArgumentException("width");
        }
        if (height == null) {
            throw new IllegalArgumentException("height");
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        // Hash ordering applies the rules in no fixed order. Each verb has a single slot, so order
        // only matters when a verb appears in both collections.
        if (rules != null && !rules.isEmpty()) {
            for (Integer verb : rules) {
                layoutParams.addRule(verb);
            }
        }
        // Applied after the rules without a subject, so a verb added both ways ends up with the
        // subject given here.
        if (ruleValues != null && !ruleValues.isEmpty()) {
            for (Integer verb : ruleValues.keySet()) {
                layoutParams.addRule(verb, ruleValues.get(verb));
            }
        }

        // Margins left null keep the value the LayoutParams constructor gave them.
        if (leftMargin != null) {
            layoutParams.leftMargin = leftMargin;
        }
        if (rightMargin != null) {
            layoutParams.rightMargin = rightMargin;
        }
        if (topMargin != null) {
            layoutParams.topMargin = topMargin;
        }
        if (bottomMargin != null) {
            layoutParams.bottomMargin = bottomMargin;
        }

        return layoutParams;
    }

    @NonNull
    public RelativeLayoutParams setBottomMargin(@Nullable Integer bottomMargin) {
        this.bottomMargin = bottomMargin;
        return this;
    }

    @NonNull
    public RelativeLayoutParams setHeight(@Nullable Integer height) {
        this.height = height;
        return this;
    }

    @NonNull
    public RelativeLayoutParams setLeftMargin(@Nullable Integer leftMargin) {
        this.leftMargin = leftMargin;
        return this;
    }

    @NonNull
    public RelativeLayoutParams setRightMargin(@Nullable Integer rightMargin) {
        this.rightMargin = rightMargin;
        return this;
    }

    @NonNull
    public RelativeLayoutParams setTopMargin(@Nullable Integer topMargin) {
        this.topMargin = topMargin;
        return this;
    }

    @NonNull
    public RelativeLayoutParams setWidth(@Nullable Integer width) {
        this.width = width;
        return this;
    }

}
