/*
 * Tests casting from the dashboard: the chosen item goes through CastService to the receiver of a
 * connected cast session, and the MediaPlayerCasting screen controls it. setUp gives the device a
 * Wi-Fi address, launches the dashboard and picks the receiver from the cast menu. cast() then
 * takes the intents the dashboard queued and starts the service and the screen in the order the
 * system would. The tests wait with MediaPlayerStreamTest.await. tearDown returns the router to
 * its default route and destroys any service a test built.
 */
package com.sydavel.videoplayers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.sydavel.videoplayers.MediaPlayerStreamTest.await;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.mediarouter.media.MediaRouter;

import app.dashboard.DashboardFragment;
import app.util.ActivityLauncher;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.cast.CastService;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.host.PhoneStart;

/** Casting from the dashboard: the receiver stand-in plays what CastService serves through HlsServer. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerCastingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DashBoardActivity home;
    /**
     * The connected session from setUp; the tests read the receiver's media and player state and
     * the connection state from it.
     */
    private CastSession session;
    /**
     * Stays null until cast() runs, which is why tearDown checks it before destroying.
     */
    private ServiceController<CastService> service;

    @Before
    public void setUp() throws Exception {
        // the proxy's URLs name the Wi-Fi address: this machine
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        home = PhoneStart.launch(true);
        // the user picks the receiver from the cast menu item
        Menu menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.media_route_menu_item, 0);
        session = home.castSession;
        assertTrue(session.isConnected());
    }

    @After
    public void tearDown() {
        MediaRouter router = MediaRouter.getInstance(app);
        // Selecting the default route drops the receiver chosen in setUp.
        router.selectRoute(router.getDefaultRoute());
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * The dashboard gets the item to play (from a list's tap) and routes it to the cast screen and
     * CastService, which the system starts: the service, then the screen, which binds to it, then
     * the start action.
     */
    private MediaPlayerCasting cast() throws Exception {
        // The tap or ActivityLauncher.play restarts DashBoardActivity with the item. Handing that
        // intent back through onNewIntent makes the dashboard queue the cast screen and then the
        // start-casting service intent, which the next two lines read in that order.
        home.onNewIntent(shadowOf(home).getNextStartedActivity());
        Intent screen = shadowOf(home).getNextStartedActivity();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.sydavel.cast.ACTION_START_CASTING", start.getAction());

        // The service is created and registered as running and as bindable before the screen is
        // built. The screen binds during setup and would otherwise find no service.
        service = Robolectric.buildService(CastService.class, start).create();
        ComponentName component = new ComponentName(app, CastService.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(start));
        MediaPlayerCasting player = Robolectric.buildActivity(MediaPlayerCasting.class, screen).setup().get();
        // The start action arrives only after the screen is bound, with start id 1; later commands
        // in the test use ids 2 and 3.
        service.startCommand(0, 1);
        return player;
    }

    private static String shown(MediaPlayerCasting player) {
        return player.infoText.getText().toString();
    }

    @Test
    public void castsAnItemOfTheLiveRowAndTheReceiverPlaysIt() throws Exception {
        DashboardFragment row = PhoneStart.home(home, 20000);
        // The row's index of "World News 24" is the click position. If the name is missing,
        // indexOf gives -1.
        row.liveItemClickListener.onItemClick(row.liveRecyclerView, PhoneStart.names(row.liveAdapter.items).indexOf("World News 24"), null);
        MediaPlayerCasting player = cast();
        String playing = player.getString(R.string.casting_playing, "Cast receiver");
        await(() -> shown(player).equals(playing));
        assertEquals("WORLD NEWS 24", player.nameText.getText().toString());

        // the receiver read the playlist from the local proxy, not from the stream's host
        RemoteMediaClient receiver = session.getRemoteMediaClient();
        String url = receiver.getMediaInfo().getContentId();
        // The port is the service's HlsServer port, so the receiver's URL points at the local
        // proxy.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + service.get().server.port + "/hls/"));
        assertEquals("video/mpegts", receiver.getMediaInfo().getContentType());

        // The screen's play button pauses the receiver. Sending the pause action to the service
        // afterwards toggles it back to playing.
        player.playView.performClick();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, receiver.getMediaStatus().getPlayerState());
        service.withIntent(new Intent("com.sydavel.cast.ACTION_PAUSE_CASTING")).startCommand(0, 2);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, receiver.getMediaStatus().getPlayerState());

        player.exitView.performClick();
        assertTrue(player.isFinishing());
        // Exiting queues one more service intent. Delivering it ends playback and the session and
        // clears the service's server.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, receiver.getMediaStatus().getPlayerState());
        assertFalse(session.isConnected());
        assertNull(service.get().server);
    }

    @Test
    public void unreadableStreamShowsTheOfflineMessage() throws Exception {
        HashMap<String, String> item = new HashMap<>();
        item.put("_id", "0123456789abcdef0123456789abcdef");
        item.put("name", "Test channel");
        // The server serves nothing readable at this path, so the service reports it offline.
        item.put("url", System.getProperty("sydavel.server", "http://localhost:8642") + "/media/gone.m3u8");
        ActivityLauncher.play(home, DashBoardActivity.class, item);
        MediaPlayerCasting player = cast();
        String offline = player.getString(R.string.casting_offline_stream);
        await(() -> shown(player).equals(offline));
        // The offline path loads no media on the receiver.
        assertNull(session.getRemoteMediaClient().getMediaInfo());
    }
}
