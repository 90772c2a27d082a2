package app.controls;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Hides the system UI (and, through the listener, a screen's own controls) a while after it was
 * last shown, for full-screen players and TV screens. When the user brings the system bars back,
 * the listener hears that the controls are visible again.
 */
public class ControlsHideTimer {

    public interface ControlsListener {
        void onControlsVisibilityChanged(boolean visible);
    }

    /** Whether the controls are hidden by this timer. */
    public class HideState {
        public boolean active;

        /** Shows the system UI again, without telling the listener. */
        public void cancel() {
            active = false;
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public final HideState hideState = new HideState();

    private final View decorView;
    private final long delayMillis;
    private final int hideFlags;
    private final ControlsListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean stopped;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideState.active = true;
            decorView.setSystemUiVisibility(hideFlags);
            notifyListener(false);
        }
    };

    /**
     * @param delaySeconds the delay start() waits before hiding
     * @param navigationFlags system UI flags added when hiding (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION is 2)
     * @param listener told when the controls are hidden or shown again; may be null
     */
    public ControlsHideTimer(Activity activity, int delaySeconds, int navigationFlags, ControlsListener listener) {
        this.decorView = activity.getWindow().getDecorView();
        this.delayMillis = delaySeconds * 1000L;
        this.hideFlags = navigationFlags | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        this.listener = listener;
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (hideState.active && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideState.active = false;
                    notifyListener(true);
                }
            }
        });
    }

    /** Hides after the given delay, replacing a pending hide. */
    public void schedule(long millis) {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, millis);
    }

    /** Drops a pending hide. */
    public void cancel() {
        handler.removeCallbacks(hideRunnable);
    }

    /** Shows the hidden controls again; the listener decides when to hide them next. */
    public void pause() {
        cancel();
        hideState.cancel();
        notifyListener(true);
    }

    /** Hides after the constructor's delay. */
    public void start() {
        stopped = false;
        schedule(delayMillis);
    }

    /** Drops a pending hide; the listener hears nothing more until start(). */
    public void stop() {
        stopped = true;
        cancel();
    }

    private void notifyListener(boolean visible) {
        if (listener != null && !stopped) {
            listener.onControlsVisibilityChanged(visible);
        }
    }
}
