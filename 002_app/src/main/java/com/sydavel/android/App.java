/*
 * Sets up the process at start and offers static helpers that read package, device and stored data
 * through a shared application context. onCreate loads or creates a per-install id and passes it
 * to the api class before initialising it. It gives WebView a per-process data directory on
 * Android P and later, starts the AppLovin SDK, and only then stores appContext. It then touches
 * both repository singletons, creates three notification channels, schedules updates and asks Play
 * services to install a current security provider.
 */
package com.sydavel.android;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import app.library.FavoriteRepository;
import app.library.FileRepository;
import app.update.UpdateScheduler;
import app.eldabex.AppUtils;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import io.lum.sdk.api;

import java.util.Iterator;
import java.util.UUID;

public class App extends MultiDexApplication {
    /**
     * Null until onCreate assigns it. getFilesDirectory, getVersionName, getVersionLabel and isTv
     * throw a NullPointerException before then, while getVersionCode falls back to its constant.
     */
    public static Context appContext = null;
    public static boolean initialized = false;
    /**
     * Cache for getUniqueId; once set it is never cleared, so the id stays fixed for the life of
     * the process.
     */
    public static String uniqueId = null;

    public final void createDownloadsChannel(Context context) {
        NotificationChannel notificationChannel;
        if (AppUtils.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The importance is the default level, and the sound is removed, so posts on this
                // channel make no sound. Recreating a channel with an existing id does not change
                // settings the user has set.
                notificationChannel = new NotificationChannel("sydavel_notifications_013", context.getString(R.string.downloads), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public final void createMessagesChannel(Context context) {
        NotificationChannel notificationChannel;
        if (AppUtils.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationChannel = new NotificationChannel("sydavel_notifications_012", context.getString(R.string.messages_channel), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public final void createUpdateChannel(Context context) {
        NotificationChannel notificationChannel;
        if (AppUtils.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Unlike the messages and downloads channels, this one keeps the default
                // notification sound.
                notificationChannel = new NotificationChannel("sydavel_notifications_01", context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getFilesDirectory() {
        return appContext.getFilesDir().getAbsolutePath();
    }

    public static int getVersionCode() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // Returned whenever the lookup throws, including a NullPointerException while
            // appContext is still null.
            return 21412705;
        }
    }

    public static String getVersionLabel(boolean z) {
        String versionName = getVersionName();
        // With true, every occurrence of the freemium string is replaced by the premium string: if
        // those resources were X and Y, a name 1.0-X would become 1.0-Y.
        return z ? versionName.replace(appContext.getString(R.string.freemium), appContext.getString(R.string.premium)) : versionName;
    }

    public static String getVersionName() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The method lock and the inner block both lock App.class, so concurrent callers cannot both
     * fill the cache. A stored id is reused. Otherwise a random UUID is saved with apply, which
     * writes asynchronously, so later starts read the same id back.
     */
    public static synchronized String getUniqueId(Context context) {
        synchronized (App.class) {
            if (uniqueId == null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
                uniqueId = sharedPreferences.getString("PREF_UNIQUE_ID", null);
                if (uniqueId == null) {
                    uniqueId = UUID.randomUUID().toString();
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("PREF_UNIQUE_ID", uniqueId);
                    edit.apply();
                }
            }
        }
        return uniqueId;
    }

    public static boolean isTv() {
        Configuration configuration = appContext.getResources().getConfiguration();
        // The checks run in order and the first match decides. A device with no navigation or with
        // a finger touchscreen is not a TV even if its uiMode type is television. A D-pad, no
        // touch, undefined touch or hidden navigation makes it a TV before uiMode is checked.
        if (configuration.navigation == Configuration.NAVIGATION_NONAV) {
            return false;
        }
        if (configuration.touchscreen == Configuration.TOUCHSCREEN_FINGER) {
            return false;
        }
        if (configuration.navigation == Configuration.NAVIGATION_DPAD) {
            return true;
        }
        if (configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) {
            return true;
        }
        if (configuration.touchscreen == Configuration.TOUCHSCREEN_UNDEFINED) {
            return true;
        }
        if (configuration.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES) {
            return true;
        }
        // The type bits of uiMode are compared with the television type.
        return (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The first call loads or creates the id and fills the cache, so the second call returns
        // the same value.
        getUniqueId(this);
        api.set_tracking_id(getUniqueId(this));
        api.init(this);
        // From Android P several processes cannot share one WebView data directory. Each process
        // therefore finds its own name by matching its pid and uses that name as the suffix; with
        // no match the suffix is left unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = null;
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                Iterator<ActivityManager.RunningAppProcessInfo> it = activityManager.getRunningAppProcesses().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ActivityManager.RunningAppProcessInfo next = it.next();
                    if (next.pid == Process.myPid()) {
                        processName = next.processName;
                        break;
                    }
                }
            }
            if (processName != null) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        AppLovinSdk.getInstance(this).initializeSdk();
        // Anything above this line that reaches the static helpers still sees a null context.
        appContext = getApplicationContext();
        FavoriteRepository.getInstance();
        FileRepository.getInstance();
        createUpdateChannel(this);
        createMessagesChannel(this);
        createDownloadsChannel(this);
        UpdateScheduler.schedule(this);
        try {
            // Failures to update the security provider are caught and ignored, so startup carries
            // on.
            ProviderInstaller.installIfNeeded(appContext);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
        }
    }
}
