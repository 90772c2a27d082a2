/*
 * Lets a SurfaceView act as the player's display. The view registers itself as its holder's
 * callback when it is built. Once setMpegPlayer attaches a player, the view passes the surface to
 * render when it is created and on every size or format change, and calls renderFree when it is
 * destroyed. Surface events that arrive before a player is attached are dropped, so that player
 * gets no surface until the next change.
 */
package com.sydavel.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the player renders into: it hands its surface to the player while it exists.
 */
public class FFmpegSurfaceView extends SurfaceView implements FFmpegDisplay, SurfaceHolder.Callback {
    private FFmpegPlayer mpegPlayer;

    public FFmpegSurfaceView(Context context) {
        this(context, null);
    }

    public FFmpegSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FFmpegSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
    }

    @Override
    public void setMpegPlayer(FFmpegPlayer player) {
        mpegPlayer = player;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mpegPlayer != null) mpegPlayer.render(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mpegPlayer != null) mpegPlayer.render(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mpegPlayer != null) mpegPlayer.renderFree();
    }
}
