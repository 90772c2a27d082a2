/*
 * Stand-in for the Google Cast framework (not served); see CastContext. Selecting the receiver route
 * starts a session, selecting this device's route again ends it; the listeners hear each step.
 */
package com.google.android.gms.cast.framework;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {

    private final CastContext castContext;
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;

    SessionManager(CastContext castContext, MediaRouter router) {
        this.castContext = castContext;
        router.addCallback(new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (!route.isDefault()) {
                    startSession(new CastDevice(route.getName()));
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (!route.isDefault()) {
                    endSession();
                }
            }
        });
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Skips the null and main-thread checks that the Cast framework makes here, which raise
     * exceptions there.
     */
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add(new Registration(listener, sessionClass));
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        for (Registration registration : listeners) {
            if (registration.listener == listener && registration.sessionClass == sessionClass) {
                listeners.remove(registration);
            }
        }
    }

    /**
     * Sessions only start and end here; unlike the Cast framework, this stub never reports a
     * failed start, a resume or a suspension.
     */
    private void startSession(CastDevice device) {
        CastSession session = new CastSession(device);
        for (SessionManagerListener<CastSession> listener : listenersFor(session)) {
            listener.onSessionStarting(session);
        }
        castContext.notifyCastState(3);
        session.connected = true;
        currentSession = session;
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> listener : listenersFor(session)) {
            listener.onSessionStarted(session, sessionId);
        }
        castContext.notifyCastState(4);
    }

    private void endSession() {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : listenersFor(session)) {
            listener.onSessionEnding(session);
        }
        session.getRemoteMediaClient().stop();
        session.connected = false;
        currentSession = null;
        for (SessionManagerListener<CastSession> listener : listenersFor(session)) {
            listener.onSessionEnded(session, 0);
        }
        castContext.notifyCastState(2);
    }

    @SuppressWarnings("unchecked")
    private List<SessionManagerListener<CastSession>> listenersFor(CastSession session) {
        List<SessionManagerListener<CastSession>> result = new java.util.ArrayList<>();
        for (Registration registration : listeners) {
            if (registration.sessionClass.isInstance(session)) {
                result.add((SessionManagerListener<CastSession>) registration.listener);
            }
        }
        return result;
    }

    private static final class Registration {
        final SessionManagerListener<?> listener;
        final Class<?> sessionClass;

        Registration(SessionManagerListener<?> listener, Class<?> sessionClass) {
            this.listener = listener;
            this.sessionClass = sessionClass;
        }
    }
}
