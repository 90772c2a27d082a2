/*
 * A Runnable posted onto a live row's description view to set the expand controls once that text
 * has a layout. If the layout is still null or has no lines, it returns without touching the
 * controls; otherwise both controls follow the ellipsis count of the last line.
 */
package app.channels.list;

import android.text.Layout;
import android.view.View;

// Shows the expand controls only when the last line of the description is ellipsized
public class EllipsisVisibilityUpdater implements Runnable {
    public final LiveChannelAdapter.ViewHolder holder;

    public EllipsisVisibilityUpdater(LiveChannelAdapter adapter, LiveChannelAdapter.ViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        Layout l = holder.description.getLayout();
        if (l != null) {
            int lines = l.getLineCount();
            if (lines > 0) {
                if (l.getEllipsisCount(lines - 1) > 0) {
                    holder.moreInfoButton.setVisibility(View.VISIBLE);
                    holder.moreInfoDelegate.setVisibility(View.VISIBLE);
                } else {
                    holder.moreInfoButton.setVisibility(View.GONE);
                    holder.moreInfoDelegate.setVisibility(View.GONE);
                }
            }
        }
    }
}
