/*
 * Main TV browse screen. On a fresh start it sends users who have not accepted the EULA to
 * TVWelcomeActivity, replaces any update-check fragment with a new one, adds the MainFragment and
 * schedules a repeating StatusService alarm. A Messenger pair links it to a bound service: on
 * connection it registers replyMessenger, and ActivityHandler reacts to the service's replies by
 * unbinding, releasing the interstitial or clearing isAdFree. unbindBillingService, which
 * onDestroy also runs, messages the service before it unbinds. playItem and showUpdate hand their
 * work to PlayerOverlayActivity and UpdateActivity.
 */
package com.sydavel.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.sydavel.android.R;
import com.sydavel.services.BillingService;
import com.sydavel.services.StatusService;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.ContentFragment;
import unnamed.MainFragment;
import unnamed.UpdateCheckFragment2;
import unnamed.WatchHistoryStore;

public class TVActivity extends LeanbackActivity implements UpdateCheckFragment2.UpdateCheckListener {

    private static final String TAG = TVActivity.class.getName();

    /**
     * Set only while connected; it is null before the first connection and after
     * onServiceDisconnected.
     */
    private Messenger serviceMessenger = null;

    /**
     * Sent as replyTo in each message to the service, so the service's replies arrive in
     * ActivityHandler on the main thread.
     */
    private final Messenger replyMessenger = new Messenger(new ActivityHandler(this));

    /**
     * Guards unbindBillingService so that its unbind steps run at most once per connection.
     */
    private boolean serviceBound;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_search:
                    Intent searchIntent = new Intent(TVActivity.this, SearchActivity.class);
                    startActivity(searchIntent);
                    break;

                case R.id.action_thankyou:
                    Intent settingsIntent = new Intent(TVActivity.this, SettingsActivity.class);
                    settingsIntent.putExtra("id", 11);
                    startActivity(settingsIntent);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {

        setTheme(R.style.Theme_Leanback_Browse);
        super.onCreate(icicle);

        setContentView(R.layout.tv_main_layout);
        // After recreation the fragment manager has already restored the fragments, so only the
        // click listeners need to be attached again.
        if (icicle != null) {
            findViewById(R.id.action_search).setOnClickListener(clickListener);
            findViewById(R.id.action_thankyou).setOnClickListener(clickListener);
            return;
        }

        // This is the same preference key that TVWelcomeActivity sets to true when the user
        // accepts.
        boolean eulaAgreed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.sydavel.android.preferences.system.eula", false);
        if (!eulaAgreed) {

            final Intent welcome = new Intent(this, TVWelcomeActivity.class);
            try {
                // onActivityResult matches request code 99, and a cancelled welcome closes this
                // activity.
                startActivityForResult(welcome, 99);
            } catch (RuntimeException ignored) {

            }

        }
        final FragmentManager fm = getSupportFragmentManager();
        // Any update-check fragment already registered under this tag is removed first, so only
        // the new instance runs.
        final UpdateCheckFragment2 updatecheck = (UpdateCheckFragment2) fm.findFragmentByTag(UpdateCheckFragment2.class.getName());

        if (updatecheck != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(updatecheck).commit();
        }
        final UpdateCheckFragment2 updatecheckFragment = new UpdateCheckFragment2();
        // It is added without a container, so this fragment has no view.
        fm.beginTransaction().add(updatecheckFragment, UpdateCheckFragment2.class.getName()).commit();
        MainFragment mainFragment = new MainFragment();
        // It is tagged with ContentFragment's class name rather than MainFragment's, so lookups by
        // that tag find this fragment.
        fm.beginTransaction().add(R.id.fragment_container, mainFragment, ContentFragment.class.getName()).commit();

        final ImageButton search = findViewById(R.id.action_search);
        final ImageButton info = findViewById(R.id.action_thankyou);

        search.setOnClickListener(clickListener);
        info.setOnClickListener(clickListener);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Context context = this;
        Intent alarm = new Intent(context, StatusService.class);
        final long defaultstime = 240;
        // The interval is in minutes. It defaults to 240 when unset, and any value of zero or less
        // also falls back to 240.
        int interval = settings.getInt("com.sydavel.android.preferences.update.interval", (int) defaultstime);

        interval = interval > 0 ? interval : (int) defaultstime;
        int requestCode = 893346;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        AlarmManager scheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code, the intent and FLAG_UPDATE_CURRENT are the same on each run, so this
        // PendingIntent matches earlier ones and the cancel below clears the old schedule before
        // the new one is set.
        PendingIntent pending = PendingIntent.getService(context, requestCode, alarm, flags);
        if(scheduler != null) {
            scheduler.cancel(pending);
            int clockout = 2;

            long elapsedTime = SystemClock.elapsedRealtime();

            final int minutes = 60 * 1000;

            // Type 2 is ELAPSED_REALTIME_WAKEUP, which matches the elapsedRealtime base. With 240
            // minutes, the first delay and the repeat are both 240 × 60000 = 14,400,000 ms, and
            // the inexact alarm lets the system shift deliveries.
            scheduler.setInexactRepeating(clockout, elapsedTime + (interval * minutes), (interval * minutes), pending);
        }
    }

    @Override
    public void onDestroy() {
        // Returns at once when nothing is bound.
        unbindBillingService();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result for request 99 (welcome) or 291 finishes this activity. For the
        // welcome screen this includes pressing back, which also returns RESULT_CANCELED.
        if (requestCode == 99) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 291) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    public final void playItem(HashMap<String, String> item, int id, boolean islive) {
        final Intent load = new Intent(this, PlayerOverlayActivity.class);
        // The map is passed to the player as one encoded string in the "item" extra.
        final String data = AppUtils.encodeItem(item);
        load.putExtra("item", data);
        load.putExtra("id", id);
        load.putExtra("islive", islive);
        // Only live items are written to watch history here; other items play without a history
        // entry.
        if (islive) {
            WatchHistoryStore.open();
            WatchHistoryStore.save(getContentResolver(), item);
        }
        preloadInterstitial();
        // Request code 83 is the same one that StreamsActivity.playStream uses.
        startActivityForResult(load, 83);
    }

    private void unbindBillingService() {
        final boolean boundState = serviceBound;
        new StringBuilder().append("doUnBindBillingService ").append(boundState ? "true" : "false");

        if (!boundState) {
            return;
        }
        try {
            // Sends message code 2 with replyMessenger. If the send fails, the unbind below still
            // runs, so the connection is still released.
            final Message msg = Message.obtain(null, 2);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (RemoteException re) {
            // nothing
        }
        unbindService(serviceConnection);
        // Clearing the flag makes later calls return early, for example when the handler's case 2
        // arrives after unbinding has already happened.
        serviceBound = false;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The flag is set before any message is sent, so a failed send can still take the
            // unbind path.
            serviceBound = true;
            serviceMessenger = new Messenger(iBinder);

            try {
                // Register our messenger to get notifications
                final Message regmsg = Message.obtain(null, 1);
                regmsg.replyTo = replyMessenger;
                serviceMessenger.send(regmsg);

                // Start billing service
                final Intent billingService = new Intent(TVActivity.this, BillingService.class);
                // The service is started only after registration succeeded; a RemoteException
                // skips the start and unbinds instead.
                startService(billingService);
            } catch (RemoteException e) {
                unbindBillingService();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Clears local state only. Because serviceBound becomes false, a later
            // unbindBillingService returns without calling unbindService.
            serviceMessenger = null;
            serviceBound = false;
        }
    };


    /**
     * Receives the service's replies through replyMessenger. It holds the activity weakly, so
     * queued messages do not keep a destroyed activity in memory.
     */
    static final class ActivityHandler extends Handler {

        private final WeakReference<TVActivity> activityRef;

        ActivityHandler(TVActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {

            final TVActivity activity = activityRef.get();

            // Once the activity has been collected, messages fall through to the default Handler
            // behaviour.
            if (activity == null) {

                super.handleMessage(msg);
                return;
            }

            final int msgWhat = msg.what;

            // Messages sent back by the billing service
            switch (msgWhat) {
                // Codes 4 and 5 both clear isAdFree, and any other code goes to the base class.
                case 2:
                    activity.unbindBillingService();
                    break;

                case 3:
                    activity.releaseInterstitial();
                    break;

                case 4:
                    activity.isAdFree = false;
                    break;

                case 5:
                    activity.isAdFree = false;
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }


    public final void showUpdate(boolean bool, String versionName, String versionchangelog) {
        // Nothing opens when bool is false. Otherwise the version extras let UpdateActivity show
        // the version without fetching it again.
        if (bool) {
            final Intent settingsIntent = new Intent(this, UpdateActivity.class);
            settingsIntent.putExtra("versionName", versionName);
            settingsIntent.putExtra("versionChangelog", versionchangelog);
            startActivity(settingsIntent);
        }
    }

    public final void onResultCode(int resultCode) {

    }

    public final void onStopped() {

    }

    public final void onUpdateCheckDone() {

    }
}
