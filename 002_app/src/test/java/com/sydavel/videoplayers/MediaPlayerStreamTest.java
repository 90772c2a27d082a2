/*
 * Tests MediaPlayerStream against the stub server, which startServer starts once for the class.
 * play() builds the activity from an intent shaped like ActivityLauncher's, with the item encoded
 * as a query string. await() runs the main looper while background work completes, and playing()
 * treats the player as started once it reports playing and its progress view is gone. The cases
 * cover a live list item, an unreachable URL, a geoblocked item, a shared deep link, a local
 * master playlist with its tracks, and the sleep timer.
 */
package com.sydavel.videoplayers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import app.config.ApiConfig;
import app.eldabex.AppUtils;
import app.eldabex.ContentPrefs;
import app.net.HttpClient;
import app.ui.dialog.TimePickerDialog;

import com.sydavel.android.HelpActivity;
import com.sydavel.android.R;
import com.sydavel.android.URIHandlerActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The phone player resolves an item against the stand-in server and plays it through the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerStreamTest {
    /**
     * Resolved stream URLs are compared against this base, so the property must match the address
     * the server answers on.
     */
    private static final String BASE = System.getProperty("sydavel.server", "http://localhost:8642");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** Starts the player as ActivityLauncher.launch does. */
    private static MediaPlayerStream play(Map<String, String> item, boolean live) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerStream.class);
        // The item map is passed as one query-string extra and is read back with
        // AppUtils.parseQuery.
        intent.putExtra("item", AppUtils.buildQuery(item));
        intent.putExtra("_id", 12);
        intent.putExtra("islive", live);
        return Robolectric.buildActivity(MediaPlayerStream.class, intent).setup().get();
    }

    /** Runs the main looper until done holds, while the loaders and player tasks run on their executor. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of idling the main looper and sleeping 25 ms, about ten seconds. The
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean playing(MediaPlayerStream player) {
        // The progress container being gone means loading has ended, not just that playback was
        // requested.
        return player.isPlaying && player.progressContainer.getVisibility() == View.GONE;
    }

    private static HashMap<String, String> item(String url) {
        HashMap<String, String> item = new HashMap<>();
        item.put("_id", "0123456789abcdef0123456789abcdef");
        item.put("name", "Test channel");
        item.put("url", url);
        return item;
    }

    @Test
    public void playsAnItemOfTheLiveList() throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("data", "live");
        HashMap<String, String> item = null;
        // Posts data=live to the list endpoint and scans the parsed channels. If several have the
        // name, the last one wins. If none do, item stays null and the next assert throws a
        // NullPointerException.
        for (HashMap<String, String> channel : new ContentPrefs().parseList(
                HttpClient.createWithToken().performPost(new String(ApiConfig.listEndpoint), form).body)) {
            if ("Noticias Ahora".equals(channel.get("name"))) {
                item = channel;
            }
        }
        // The item's m3u8 value is a player page rather than a playlist. The player must resolve
        // it, ending on the live.m3u8 URL checked below.
        assertTrue(item.get("m3u8").contains("player.html"));

        MediaPlayerStream player = play(item, true);
        await(() -> playing(player));
        assertEquals(BASE + "/media/live.m3u8", player.stream);
        assertTrue(player.isLive);
        assertEquals(View.GONE, player.emptyContainer.getVisibility());
        // The title shows the item's name upper-cased.
        assertEquals("NOTICIAS AHORA", player.getSupportActionBar().getTitle());
    }

    @Test
    public void unreachableStreamShowsTheOfflineMessage() throws Exception {
        MediaPlayerStream player = play(item(BASE + "/media/gone.m3u8"), true);
        await(() -> player.emptyContainer.getVisibility() == View.VISIBLE);
        assertEquals(player.getString(R.string.media_player_offline_stream), player.emptyText.getText().toString());
        assertFalse(player.isPlaying);
    }

    @Test
    public void geoblockedItemLinksToTheHelp() throws Exception {
        HashMap<String, String> item = item(BASE + "/media/gone.m3u8");
        // A geoblock value makes the empty view show the formatted geoblock message with the
        // country, followed by a link.
        item.put("geoblock", "Spain");
        MediaPlayerStream player = play(item, true);
        await(() -> player.emptyContainer.getVisibility() == View.VISIBLE);
        Spanned text = (Spanned) player.emptyText.getText();
        assertTrue(text.toString().startsWith(String.format(player.getString(R.string.geoblock_stream_mediaplayer), "Spain")));

        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span runs from its start to the end of the text and holds exactly
        // the learn_more string.
        assertEquals(player.getString(R.string.learn_more), text.subSequence(text.getSpanStart(links[0]), text.length()).toString());
        links[0].onClick(player.emptyText);
        Intent help = shadowOf(player).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("com.sydavel.help.SCROLL_TO_ONLY_AVAILABLE", help.getAction());
    }

    @Test
    public void deepLinkOpensThePlayerOnTheSharedItem() throws Exception {
        String shared = RuntimeEnvironment.getApplication().getString(R.string.share_stream,
                "World News 24", "news", "b71c838ca70a3e914167c2f15c5e1a02");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(shared.substring(shared.indexOf("https://"))));
        URIHandlerActivity handler = Robolectric.buildActivity(URIHandlerActivity.class, view).create().get();
        // The handler only forwards: it finishes after starting the player with the shared
        // category and id.
        assertTrue(handler.isFinishing());
        Intent intent = shadowOf(handler).getNextStartedActivity();
        assertEquals(MediaPlayerStream.class.getName(), intent.getComponent().getClassName());

        // the link carries only the category and id: the player finds the item in its category's list
        MediaPlayerStream player = Robolectric.buildActivity(MediaPlayerStream.class, intent).setup().get();
        await(() -> playing(player));
        assertEquals(BASE + "/media/live.m3u8", player.stream);
        assertEquals("WORLD NEWS 24", player.getSupportActionBar().getTitle());
    }

    @Test
    public void localFileListsItsTracksAndPlaysTheChosenOne() throws Exception {
        File file = folder.newFile("master.m3u8");
        // A master playlist with one audio rendition and two video variants. The track list below
        // numbers audio first, then the variants in file order, and shows bandwidth divided by
        // 1000: 800000 gives 800 kb/s and 2000000 gives 2000 kb/s.
        Files.write(file.toPath(), ("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"a\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"a\"\nhigh.m3u8\n").getBytes());
        MediaPlayerStream player = play(item(file.getPath()), false);
        await(() -> playing(player));
        Map<String, String> tracks = new TreeMap<>();
        tracks.put("0", "#0: AUDIO English (en)");
        tracks.put("1", "#1: VIDEO 640x360 800 kb/s");
        tracks.put("2", "#2: VIDEO 1280x720 2000 kb/s");
        assertEquals(tracks, new TreeMap<>(player.streams));
        // Playback starts on the audio track 0 and the first variant, track 1 (640x360).
        assertEquals(0, player.audioSelected);
        assertEquals(1, player.videoSelected);
        // For this non-live local item, the player asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());

        // The render menu item makes the play screen as tall as the screen.
        shadowOf(player).clickMenuItem(R.id.render);
        assertEquals(player.screenHeight, player.playScreen.getLayoutParams().height);

        // Choosing video track 2 with audio track 0 restarts playback on the 1280x720 variant. The
        // options query then carries ast=0, matching the audio argument.
        player.onStreamsSelected(2, 0);
        await(() -> player.player.getVideoWidth() == 1280 && playing(player));
        assertEquals("0", AppUtils.parseQuery(player.options).get("ast"));
    }

    @Test
    public void sleepTimerClosesThePlayerAfterTheChosenTime() {
        MediaPlayerStream player = play(item(BASE + "/media/live.m3u8"), true);
        shadowOf(player).clickMenuItem(R.id.sleep);
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) player.getSupportFragmentManager().findFragmentByTag(TimePickerDialog.class.getName());
        // The picker is found by its class-name tag only after the looper has idled, since the
        // menu click shows it asynchronously. Its first entry is checked before pressing start.
        picker.listView.setItemChecked(0, true);
        picker.getDialog().findViewById(R.id.start).performClick();
        // After 59 seconds the player is still open, and one more second closes it, so the first
        // entry is a one-minute timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(player.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.isFinishing());
    }
}
