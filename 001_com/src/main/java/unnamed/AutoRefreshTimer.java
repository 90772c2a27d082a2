/*
 * Counts down from millisInFuture and then calls the listener's onRefresh, ticking every second so
 * that millisUntilFinished can be read as the remaining time.
 */
package unnamed;

import android.os.CountDownTimer;

public final class AutoRefreshTimer extends CountDownTimer {
    private AdRequest request = null;
    public Listener listener = null;
    public long millisUntilFinished;
    public AutoRefreshTimer(AdRequest request, long millisInFuture) {
        super(millisInFuture, 1000);
        this.request = request;
        this.millisUntilFinished = millisInFuture;
    }
    @Override
    public final void onTick(long _millisUntilFinished) {
        this.millisUntilFinished = _millisUntilFinished;
    }
    @Override
    public final void onFinish() {
        // A failing listener is logged and reported under the request's source instead of escaping
        // the timer callback.
        try {
            this.millisUntilFinished = 0;
            if (this.listener != null) {
                this.listener.onRefresh();
            }
        } catch (Throwable error) {
            Log.error("BannerAutoRefreshTimer.onFinish", error);
            ErrorReporter.report(
                "BannerAutoRefreshTimer.onFinish", ErrorCategory.AD_REQUEST, this.request.source, true, error);
        }
    }

    public interface Listener {
        void onRefresh();
    }
}
