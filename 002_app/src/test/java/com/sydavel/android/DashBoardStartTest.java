package com.sydavel.android;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import app.dashboard.DashboardFragment;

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
        assertEquals(12, home.categoryAdapter.getCount());
        assertTrue(PhoneStart.names(home.liveAdapter.items).contains("World News 24"));
    }

    @Test
    public void declinedEulaEndsTheApp() throws Exception {
        assertTrue(PhoneStart.launch(false).isFinishing());
    }
}
