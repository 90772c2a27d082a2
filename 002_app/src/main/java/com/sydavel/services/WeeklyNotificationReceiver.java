/*
 * Schedules and shows a weekly reminder notification. scheduleWeekly registers an inexact
 * repeating wake-up alarm, set for a Saturday, that broadcasts to this receiver. onReceive then
 * posts a notification whose tap opens either the TV activity or the mobile dashboard, depending
 * on the device's UI mode.
 */
package com.sydavel.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.sydavel.android.App;
import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.tv.TVActivity;

import java.util.Calendar;

/**
 * Receiver for weekly notifications.
 */

public class WeeklyNotificationReceiver extends BroadcastReceiver {

    /**
     * Method for scheduling weekly notifications.
     */
    public static void scheduleWeekly(Context context) {

        Intent intent = new Intent(context, WeeklyNotificationReceiver.class);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so
        // calling scheduleWeekly again replaces the earlier alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MINUTE, 0);
        trigger.set(Calendar.HOUR, 12);
        trigger.set(Calendar.AM_PM, Calendar.AM);
        trigger.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);

        // When this week's Saturday trigger is not in the future, the trigger is pushed forward by
        // a day count kept in 1..7. With the trigger's day of week as Saturday (7), (7 + 7 - 7) %
        // 7 = 0, which becomes 7, so the first alarm falls on the following Saturday.
        if (calendar.getTimeInMillis() >= trigger.getTimeInMillis()) {
            int days = (trigger.get(Calendar.DAY_OF_WEEK) + 7
                    - trigger.get(Calendar.DAY_OF_WEEK)) % 7;
            if (days == 0) {
                days = 7;
            }
            trigger.add(Calendar.DATE, days);
        }

        if (manager != null) {
            // An inexact repeating alarm lets the system batch deliveries, so they may drift from
            // the trigger time; RTC_WAKEUP wakes the device at the wall-clock time.
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, alarmIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        UiModeManager uiModeManager =
                (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        // The truncated clock value is used as the request code, so each notification gets its own
        // PendingIntent rather than updating an earlier one.
        int notificationId = (int) System.currentTimeMillis();
        boolean isTelevision = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        // The TV screen is chosen when either the platform UI mode or App.isTv reports a
        // television.
        boolean showMobileUi = !(isTelevision || App.isTv());

        Intent mIntent = new Intent(context, showMobileUi ? DashBoardActivity.class
                : TVActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "sydavel_notifications_012");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(context.getString(R.string.weekly_notification_title));
        builder.setContentText(context.getString(R.string.weekly_notification_summary));
        builder.setSmallIcon(R.drawable.ic_notofication_logo);
        builder.setContentIntent(pIntent);

        // The fixed tag and id 101 mean each new weekly notification replaces one that is still
        // shown.
        NotificationManagerCompat.from(context).notify(WeeklyNotificationReceiver.class.getName(),
                101, builder.build());
    }
}
