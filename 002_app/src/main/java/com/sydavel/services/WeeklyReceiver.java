/*
 * Answers any broadcast by passing its context to showDashboard, which builds a PendingIntent
 * aimed at the dashboard activity.
 */
package com.sydavel.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydavel.android.DashBoardActivity;

public class WeeklyReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        showDashboard(context);
    }

    public void showDashboard(Context context) {
    	
    	// 43 serves as the PendingIntent request code, so a later getActivity call with this code
    	// and an equal intent gets the same pending intent.
    	final int WEEKLY_REMINDER_NOTIFICATION_ID = 43;
        Intent intentDash = new Intent(context, DashBoardActivity.class);
        PendingIntent svc = PendingIntent.getActivity(context, WEEKLY_REMINDER_NOTIFICATION_ID, intentDash, 0);
        // Always ends in a NullPointerException
        throw null;
    }
}
