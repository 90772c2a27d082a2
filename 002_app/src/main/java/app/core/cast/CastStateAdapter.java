package app.core.cast;

import com.google.android.gms.cast.framework.CastStateListener;
import com.sydavel.videoplayers.MediaPlayerCasting;

/**
 * Cast state listener of the cast remote screen: once the cast state is 2 (not connected), there
 * is nothing left to control, so casting ends and the screen closes.
 */
public class CastStateAdapter implements CastStateListener {
    public final MediaPlayerCasting activity;

    public CastStateAdapter(MediaPlayerCasting activity) {
        this.activity = activity;
    }

    @Override
    public void onCastStateChanged(int state) {
        if (state == 2) {
            activity.stopCasting();
        }
    }
}
