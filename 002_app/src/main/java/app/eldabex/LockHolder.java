/*
 * Holds a partial wake lock and a full Wi-Fi lock as a pair; acquireLocks releases any earlier
 * pair first, so repeated calls do not stack locks, and releaseLocks can be called any number of
 * times.
 */
package app.eldabex;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

public class LockHolder {

  public PowerManager.WakeLock wakeLock;

  public WifiManager.WifiLock wifiLock;

  public LockHolder() {}

  public void acquireLocks(Context context) {
    releaseLocks();
    Context appContext = context.getApplicationContext();
    PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
    if(powerManager != null) {
      // The partial wake lock keeps the CPU running with the screen off; the timed acquire lets it
      // lapse after 30 minutes even if never released.
      wakeLock = powerManager.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, "MediaApp");
    // Acquires the wake lock
      wakeLock.acquire(TimeUnit.MINUTES.toMillis(30));
    }
    WifiManager wifiManager =
        ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE));
    if(wifiManager != null) {
      wifiLock = wifiManager.createWifiLock(
          WifiManager.WIFI_MODE_FULL, "MediaApp");
      // Acquires the wifi lock
      wifiLock.acquire();
    }
  }

  public void releaseLocks() {
    // release the wake lock
    try {
      // Each lock is released only if held, then nulled; a RuntimeException is swallowed per lock
      // so the other lock is still handled.
      if (wakeLock != null) {
        if (wakeLock.isHeld()) {
          wakeLock.release();
        }
        wakeLock = null;
      }
    } catch (RuntimeException ignored) {}
    // release the wifi lock
    try {
      if (wifiLock != null) {
        if (wifiLock.isHeld()) {
          wifiLock.release();
        }
        wifiLock = null;
      }
    } catch (RuntimeException ignored) {}
  }
}
