/*
 * Stand-in for androidx.mediarouter's MediaRouter (not served). There are two routes: this device's
 * own (the default) and one plain cast receiver. Selecting a route tells the callbacks, through which
 * the Cast framework stand-in starts or ends its session.
 */
package androidx.mediarouter.media;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {

    private static MediaRouter instance;

    private final RouteInfo defaultRoute = new RouteInfo("DEFAULT_ROUTE", "This device", true);
    private final List<RouteInfo> routes =
            Arrays.asList(defaultRoute, new RouteInfo("CAST_RECEIVER", "Cast receiver", false));
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private RouteInfo selectedRoute = defaultRoute;

    private MediaRouter() {
    }

    /**
     * Ignores the context and skips the main-thread check of androidx MediaRouter, which throws
     * IllegalStateException when called off the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Selecting the route already selected changes nothing. */
    public void selectRoute(RouteInfo route) {
        RouteInfo previous = selectedRoute;
        if (route == previous) {
            return;
        }
        selectedRoute = route;
        for (Callback callback : callbacks) {
            callback.onRouteUnselected(this, previous);
            callback.onRouteSelected(this, route);
        }
    }

    /**
     * Takes no MediaRouteSelector, unlike androidx, whose addCallback needs one to choose the
     * routes a callback hears about.
     */
    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final boolean isDefault;

        RouteInfo(String id, String name, boolean isDefault) {
            this.id = id;
            this.name = name;
            this.isDefault = isDefault;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isDefault() {
            return isDefault;
        }
    }
}
