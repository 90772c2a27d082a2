/*
 * Decides which list positions hold ads, using a sorted set of fixed positions plus an optional
 * repeat interval that starts after the last fixed one. It also converts between content indices,
 * which count items only, and adapter indices, which count items and ads. The Builder gathers both
 * inputs, and isAdPosition and the two conversions all rely on positions being ascending.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class AdPositionSchedule {
    /**
     * Sorted by the constructor, because lastPredefined reads the tail as the maximum and the
     * conversion loops stop at the first larger entry.
     */
    List<Integer> positions = new ArrayList<>();

    /**
     * Number of items between repeated ads; 0 turns repeating off.
     */
    int repeatFrequency = 0;

    private AdPositionSchedule(Builder builder) {
        this.repeatFrequency = builder.repeatFrequency;
        this.positions = new ArrayList<>(builder.predefinedPositions);

        Collections.sort(this.positions);
    }

    private Integer lastPredefined() {
        if (this.positions.size() == 0) {
            return null;
        }

        return this.positions.get(this.positions.size() - 1);
    }

    /**
     * Returns the first repeated ad position after the predefined ones,
     * or -1 when no repeat frequency is set.
     */
    public final int nextAdPosition() {
        // With fixed {2} and frequency 3 this gives 2 + 3 + 1 = 6; with no fixed positions it
        // gives 3.
        if (this.repeatFrequency <= 0) {
            return -1;
        } else {
            Integer lastPredefined = this.lastPredefined();
            if (lastPredefined == null) {
                return this.repeatFrequency;
            } else {
                return lastPredefined + this.repeatFrequency + 1;
            }
        }
    }

    public final boolean isAdPosition(int position) {
        if (position < 0) {
            return false;
        }

        if (this.positions.contains(position)) {
            return true;
        }

        if (this.repeatFrequency == 0) {
            return false;
        }

        Integer lastPredefined = this.lastPredefined();
        if (lastPredefined != null) {
            // Counts from just after the last fixed ad. With fixed {2} and frequency 3, position 6
            // becomes 3 and (3 + 1) % 4 == 0, so it is an ad; position 5 becomes 2 and is not.
            position = position - (lastPredefined + 1);
        }
        if (position <= 0) {
            return false;
        }

        return ((position + 1) % (this.repeatFrequency + 1)) == 0;
    }

    public final int toAdapterPosition(int position) {
        int offset = 0;
        Iterator<Integer> it1 = this.positions.iterator();
        while (it1.hasNext()) {
            // Each fixed ad at or before the growing adapter index pushes the item one slot
            // further along.
            if (it1.next() <= position + offset) {
                offset++;
            } else {
                break;
            }
        }

        if (this.repeatFrequency > 0) {
            Integer lastPredefined = lastPredefined();
            int repeatedPosition = position + offset;
            if (lastPredefined != null) {
                repeatedPosition = repeatedPosition - (lastPredefined + 1);
            }

            if (repeatedPosition > 0) {
                // Example with fixed {2} and frequency 3: content 5 passes the ad at 2 (offset 1)
                // and lies 6 - 3 = 3 past it. Then 3 / 3 adds one repeated ad, giving adapter
                // position 7.
                offset = offset + (repeatedPosition/this.repeatFrequency);
            }
        }

        return position + offset;
    }

    public final int toContentPosition(int position) {
        if (isAdPosition(position)) {
            return -1;
        }

        int offset = 0;
        Iterator<Integer> it1 = this.positions.iterator();
        while (it1.hasNext()) {
            if (it1.next() < position) {
                offset++;
            } else {
                break;
            }
        }

        Integer lastPredefined = lastPredefined();
        int repeatedPosition = position;
        if (lastPredefined != null) {
            repeatedPosition = position - (lastPredefined + 1);
        }

        if (this.repeatFrequency > 0 && repeatedPosition > 0) {
            // Reverse of the conversion above: adapter 7 lies 4 past the fixed ad, so (4 + 1) / 4
            // = 1 repeated ad plus the fixed one gives content 7 - 2 = 5.
            offset = offset + ((repeatedPosition + 1)/(this.repeatFrequency + 1));
        }

        return position - offset;
    }

    /**
     * Builds an [AdPositionSchedule].
     */
    public static final class Builder {

        /**
         * A set, so duplicate positions collapse to one.
         */
        Set<Integer> predefinedPositions = new HashSet<>();

        public int repeatFrequency = 0;

        /**
         * Adds fixed positions where ads are shown.
         */
        public final Builder addPositions(int... positions) {
            for (int i = 0; i < positions.length; i++) {
                int position = positions[i];
                this.predefinedPositions.add(position);
            }
            return this;
        }

        /**
         * Builds an [AdPositionSchedule]; at least one predefined position or a
         * repeat frequency is required.
         */
        public final AdPositionSchedule build() {
            if (this.predefinedPositions.size() == 0 && this.repeatFrequency == 0) {
                throw new IllegalStateException(
                    "No predefined position or repeat frequency provided. At least one of the two must be provided."
                );
            }

            return new AdPositionSchedule(this);
        }
    }
}
