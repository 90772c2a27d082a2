/*
 * Application subclass that runs SDK initialization and then stores the application context in a
 * static field. Static helpers read that field: files directory, version code and name, first
 * Google account, a television heuristic, and a premium or free version label. appContext is null
 * until onCreate has run, so every helper except getAppContext throws if called earlier.
 */
package com.sydavel.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import unnamed.AppConfig;
import unnamed.SdkInitializer;

public class App extends MultiDexApplication {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before appContext is assigned, so nothing reached during this call can rely on
        // App's static helpers.
        SdkInitializer.initialize(this, new AppConfig());

        App.appContext = getApplicationContext();
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
    }

    public static String getFilesDirectory() {
        return App.appContext.getFilesDir().getAbsolutePath();
    }

    public static Context getAppContext() {
        return App.appContext;
    }

    public static int getVersionCode() {
        try {
            return App.appContext.getPackageManager().getPackageInfo(App.appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Returns 0 when the package cannot be found.
            return 0;
        }
    }

    public static String getVersionName() {
        try {
            return App.appContext.getPackageManager().getPackageInfo(App.appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Returns an empty string instead of null, which getVersionLabel depends on when it
            // calls replace.
            return "";
        }
    }

    /**
     * Returns null when there is no account of type "com.google" or when reading accounts throws
     * SecurityException.
     */
    public static String getAccountName() {
        final Account firstGoogleAccount = findGoogleAccount(AccountManager.get(App.appContext));
        return firstGoogleAccount == null ? null : firstGoogleAccount.name;
    }

    /**
     * The order of checks matters. A device reporting NAVIGATION_NONAV returns false even if its
     * uiMode is television, and a finger touchscreen returns false before the D-pad check. A D-pad
     * device with no touch returns true.
     */
    public static boolean isTelevision() {
        final Configuration configuration = App.appContext.getResources().getConfiguration();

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

        if ((configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }

        return false;
    }

    private static Account findGoogleAccount(final AccountManager accountManager) {
        try {
            final Account[] accountsByType = accountManager.getAccountsByType("com.google");
            if (accountsByType.length > 0) {
                return accountsByType[0];
            }
            return null;
        } catch (SecurityException ignored) {
            return null;
        }
    }

    /**
     * Replaces every occurrence of the freemium string in the version name with the premium
     * string. If the name does not contain it, the name is returned unchanged.
     */
    public static String getVersionLabel(final boolean premium) {
        final String versionName = getVersionName();
        if (premium) {
            return versionName.replace(appContext.getString(R.string.freemium),
                    appContext.getString(R.string.premium));
        }
        return versionName;
    }
}
