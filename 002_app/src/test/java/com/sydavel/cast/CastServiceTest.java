package com.sydavel.cast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.mediarouter.media.MediaRouter;

import app.cast.proxy.ProxyConfig;
import app.config.ApiConfig;
import app.eldabex.ContentPrefs;
import app.net.HttpClient;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.server.StubServer;

/** CastService resolves the item, serves it through HlsServer and loads it on the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastServiceTest {
    private static final String BASE = System.getProperty("sydavel.server", "http://localhost:8642");

    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private MediaRouter router;
    private CastService service;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the proxy's URLs name the Wi-Fi address: this machine
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // the receiver is picked, as the cast menu item does
        CastContext.getSharedInstance(app);
        router = MediaRouter.getInstance(app);
        router.selectRoute(router.getRoutes().get(1));

        service = Robolectric.buildService(CastService.class).create().get();
        // the system lists the service as running (Ion checks it before each request)
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CastService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // a client registers, as the cast screen does
        Message hello = Message.obtain(null, 1);
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
        new Messenger(service.onBind(null)).send(hello);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        router.selectRoute(router.getDefaultRoute());
        service.onDestroy();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
    }

    /** Starts casting the item as BaseActivity.playStream does. */
    private void cast(HashMap<String, String> item) {
        ProxyConfig.getInstance().setConfig(item, true);
        send("com.sydavel.cast.ACTION_START_CASTING");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int state(RemoteMediaClient receiver) {
        return receiver.getMediaStatus() == null ? -1 : receiver.getMediaStatus().getPlayerState();
    }

    @Test
    public void castsAnItemOfTheListAndTheReceiverPlaysIt() throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("data", "news");
        HashMap<String, String> item = null;
        for (HashMap<String, String> channel : new ContentPrefs().parseList(
                HttpClient.createWithToken().performPost(new String(ApiConfig.listEndpoint), form).body)) {
            if ("World News 24".equals(channel.get("name"))) {
                item = channel;
            }
        }
        cast(item);
        CastSession session = CastContext.getSharedInstance(service).getSessionManager().getCurrentCastSession();
        RemoteMediaClient receiver = session.getRemoteMediaClient();
        await(() -> state(receiver) == MediaStatus.PLAYER_STATE_PLAYING);

        // the receiver read the playlist from the local proxy, not from the stream's host
        MediaInfo media = receiver.getMediaInfo();
        assertTrue(media.getContentId(), media.getContentId().startsWith("http://127.0.0.1:" + service.server.port + "/hls/"));
        assertEquals("video/mpegts", media.getContentType());
        assertEquals("World News 24", media.getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));

        send("com.sydavel.cast.ACTION_PAUSE_CASTING");
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, state(receiver));
        send("com.sydavel.cast.ACTION_PAUSE_CASTING");
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, state(receiver));

        send("com.sydavel.cast.ACTION_STOP_CASTING");
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, state(receiver));
        assertFalse(session.isConnected());
        assertNull(service.server);
    }

    @Test
    public void unreadableStreamEndsOffline() throws Exception {
        HashMap<String, String> item = new HashMap<>();
        item.put("_id", "0123456789abcdef0123456789abcdef");
        item.put("name", "Test channel");
        item.put("url", BASE + "/media/gone.m3u8");
        cast(item);
        await(() -> messages.contains(11));
        assertFalse(messages.contains(12));
    }
}
