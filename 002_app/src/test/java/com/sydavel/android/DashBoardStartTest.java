/*
 * Starts the phone app through PhoneStart with the licence accepted or declined and checks what
 * follows. Accepting stores the licence preference as true and leads to the home fragment, whose
 * category and live adapters are filled from the server. Error results fed to StateObserver set
 * the home screen's empty text, and the latest error must win. Declining finishes the launcher
 * activity.
 */
package com.sydavel.android;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.TextView;

import app.dashboard.DashboardFragment;
import app.dashboard.StateObserver;
import app.viewmodel.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.PhoneStart;

/** The phone start: App, the launcher activity, the licence agreement and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class DashBoardStartTest {

    @Test
    public void acceptedEulaShowsHomeWithTheServersLiveChannels() throws Exception {
        DashBoardActivity activity = PhoneStart.launch(true);
        assertFalse(activity.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("com.sydavel.android.preferences.system.eula", false));
        DashboardFragment home = PhoneStart.home(activity, 20000);
        // The home screen's category adapter must hold 12 entries, and its live adapter must
        // include World News 24.
        assertEquals(12, home.categoryAdapter.getCount());
        assertTrue(PhoneStart.names(home.liveAdapter.items).contains("World News 24"));
    }

    @Test
    public void aSecondLiveErrorShowsItsOwnMessage() throws Exception {
        DashboardFragment home = PhoneStart.home(PhoneStart.launch(true), 20000);
        // Two observers deliver two errors in turn; the empty text must show the second message
        // rather than keep the first.
        new StateObserver(home).onChanged(Resource.error(R.string.error_connection, null));
        new StateObserver(home).onChanged(Resource.error(R.string.error_unsupported, null));
        TextView text = home.getView().findViewById(R.id.empty_text);
        assertEquals(home.getString(R.string.error_unsupported), text.getText().toString());
    }

    @Test
    public void declinedEulaEndsTheApp() throws Exception {
        // Launching with false declines the licence, and the activity is left finishing.
        assertTrue(PhoneStart.launch(false).isFinishing());
    }
}
