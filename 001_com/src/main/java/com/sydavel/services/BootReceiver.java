/*
 * On receiving a broadcast, replaces the repeating alarm that starts StatusService with one that
 * first fires one interval from now and then repeats at that interval. The interval comes from
 * shared preferences in minutes, defaulting to 240.
 */
package com.sydavel.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    final int updateInterval = sharedPrefs.getInt("com.sydavel.android.preferences.update.interval", 240);
    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // FLAG_UPDATE_CURRENT with the same request code and target yields a PendingIntent that
    // matches the previously scheduled one, so the cancel below clears it.
    final PendingIntent curUpdatePendingIntent = PendingIntent.getService(context, 893346,
        new Intent(context, StatusService.class),
        PendingIntent.FLAG_UPDATE_CURRENT);

    if (alarmManager != null) {
      alarmManager.cancel(curUpdatePendingIntent);

      // Example: the default 240 minutes gives 240 * 60 * 1000 = 14,400,000 ms for both the first
      // delay and the repeat period.
      final long elapsedRealtime = SystemClock.elapsedRealtime();

      // Interval is stored in minutes
      alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          elapsedRealtime + (updateInterval * 60 * 1000), updateInterval * 60 * 1000,
          curUpdatePendingIntent);
    }
  }
}
