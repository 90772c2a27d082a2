/*
 * Stand-in for the Google Cast framework (play-services-cast-framework, not served). No device is
 * reached: the MediaRouter stand-in offers one plain receiver, and picking it (the cast menu item set
 * up by CastButtonFactory) starts a session. Cast states: 2 not connected, 3 connecting, 4 connected.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CastContext {

    private static CastContext instance;

    private final SessionManager sessionManager;
    private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();

    private CastContext(Context context) {
        sessionManager = new SessionManager(this, MediaRouter.getInstance(context));
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext(context.getApplicationContext());
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    void notifyCastState(int state) {
        for (CastStateListener listener : castStateListeners) {
            listener.onCastStateChanged(state);
        }
    }
}
