/*
 * Stand-in for the consent SDK's entry point (io.lum.sdk, not served; its internals in 002_app stay out
 * of the build). popup() asks the user a plain question and hands the answer to the selection listener:
 * 1 accepts, 4 declines. No peer service is run.
 */
package io.lum.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class api {

    public enum BTN_NOT_PEER_TXT { ADS }

    public interface on_selection_listener {
        void on_user_selection(int choice);
    }

    public static final int CHOICE_ACCEPT = 1;
    public static final int CHOICE_DECLINE = 4;

    private static on_selection_listener selectionListener;
    private static String tosLink;

    private api() {
    }

    public static void init(Context context) {
    }

    public static void set_tracking_id(String id) {
    }

    public static void set_selection_listener(on_selection_listener listener) {
        selectionListener = listener;
    }

    public static void opt_out(Context context) {
    }

    public static void set_tos_link(String link) {
        tosLink = link;
    }

    public static void set_btn_not_peer_txt(BTN_NOT_PEER_TXT text) {
    }

    public static void set_btn_color(String color) {
    }

    public static void popup(Activity activity, boolean always) {
        new AlertDialog.Builder(activity)
                .setMessage("Use idle resources of this device instead of showing ads? Terms: " + tosLink)
                .setPositiveButton("Accept", (dialog, which) -> select(CHOICE_ACCEPT))
                .setNegativeButton("Ads", (dialog, which) -> select(CHOICE_DECLINE))
                .setCancelable(false)
                .show();
    }

    private static void select(int choice) {
        if (selectionListener != null) {
            selectionListener.on_user_selection(choice);
        }
    }
}
