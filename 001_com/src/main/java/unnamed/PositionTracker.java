/*
 * Turns each tracked adapter position into a content range passed to mapping.notifyRangeChanged.
 * It looks three items forward when the position is at or after lastPosition and three items back
 * otherwise, and ignores negative positions.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

/**
 * Tracks the bound adapter positions in order to request native ads
 * 3 items ahead in the current scrolling direction.
 */
public final class PositionTracker<T extends RecyclerView.ViewHolder> {
    private AdPositionMapping mapping = null;
    public int lastPosition = 0;

    public PositionTracker(AdPositionMapping mapping) {
        this.mapping = mapping;
    }

    public final void track(int adapterPosition) {
        if (adapterPosition >= lastPosition) {
            if (adapterPosition >= 0) {
                int contentPosition = this.mapping.contentPositionFor(adapterPosition);
                this.mapping.notifyRangeChanged(contentPosition, contentPosition + 3);
            }
        } else {
            if (adapterPosition >= 0) {
                // Backward example: content 5 gives the range 3 to 6, and content 1 gives 0 to 2
                // after clamping at zero.
                int contentPosition = this.mapping.contentPositionFor(adapterPosition) + 1;
                int min = contentPosition - 3;
                if (min < 0) {
                    min = 0;
                }
                this.mapping.notifyRangeChanged(min, contentPosition);
            }
        }
    }
}
