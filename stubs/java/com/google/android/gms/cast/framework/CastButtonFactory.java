/*
 * Stand-in for the Google Cast framework (not served); see CastContext. The cast menu item picks the
 * one receiver: choosing it starts a session there, choosing it again while connected ends it.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.mediarouter.media.MediaRouter;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId);
        }
        CastContext.getSharedInstance(context);
        MediaRouter router = MediaRouter.getInstance(context);
        item.setOnMenuItemClickListener(clicked -> {
            MediaRouter.RouteInfo target = router.getDefaultRoute();
            if (router.getSelectedRoute().isDefault()) {
                for (MediaRouter.RouteInfo route : router.getRoutes()) {
                    if (!route.isDefault()) {
                        target = route;
                    }
                }
            }
            router.selectRoute(target);
            return true;
        });
        return item;
    }
}
