/*
 * Covers the TV player. A live card or ActivityLauncher.launch starts PlayerOverlayActivity for a
 * result, and player() builds it from that intent and waits until the source is loaded and playing
 * without buffering. Tests then drive PlayerControlsFragment through its itemClickedListener and
 * check the player's fields, the favorite repository, the download service, the stream options
 * screen and the "more" row. That row's header comes from R.array.categories_more at the list
 * number given at launch. Media URLs are built from BASE, and local playlists are written to a
 * TemporaryFolder.
 */
package com.sydavel.tv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.sydavel.tv.TvSettingsTest.find;
import static com.sydavel.tv.TvSettingsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ListRow;

import app.channels.list.PhoneListsTest;
import app.data.db.FileEntity;
import app.eldabex.AppUtils;
import app.library.FavoriteRepository;
import app.library.FileRepository;
import app.player.ui.AudioTrackAction;
import app.player.ui.CropAction;
import app.player.ui.DownloadAction;
import app.player.ui.PlayerControlsFragment;
import app.tv.browse.DownloadDurationFragment;
import app.tv.browse.GeoBlockErrorFragment;
import app.tv.browse.MainBrowseFragment;
import app.tv.browse.StreamOptionsFragment;
import app.tv.model.Download;
import app.tv.model.Stream;
import app.util.ActivityLauncher;

import com.sydavel.android.R;
import com.sydavel.downloader.DownloadService;
import com.sydavel.tv.TVActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The TV player: a card opens it, the item is resolved and played through the native stand-in, and the controls act. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class PlayerOverlayActivityTest {
    /**
     * The sydavel.server system property overrides the server; the asserted data source paths are
     * built from this value.
     */
    private static final String BASE = System.getProperty("sydavel.server", "http://localhost:8642");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;
    TVActivity home;

    @Before
    public void setUp() throws Exception {
        app = PhoneListsTest.acceptedApp();
        home = Robolectric.buildActivity(TVActivity.class).setup().get();
    }

    /** Clicks the home's live card at position and opens the player it starts. */
    PlayerOverlayActivity playLiveCard(int position) throws Exception {
        MainBrowseFragment browse = find(home, MainBrowseFragment.class);
        // Row 2 holds the live cards, so it is polled before a card is taken from it.
        waitFor(() -> browse.indexOfRowById(2) >= 0);
        ListRow live = (ListRow) browse.rowsAdapter.get(browse.indexOfRowById(2));
        browse.getOnItemViewClickedListener().onItemClicked(null, live.getAdapter().get(position), null, live);
        return player();
    }

    PlayerOverlayActivity player() throws Exception {
        // Each call consumes the next for-result intent from the home, so launches and player()
        // calls must alternate one to one.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PlayerOverlayActivity.class.getName(), intent.getComponent().getClassName());
        PlayerOverlayActivity player = Robolectric.buildActivity(PlayerOverlayActivity.class, intent).setup().get();
        // All three flags must hold at once; a player that is still buffering is not returned.
        waitFor(() -> player.isDataSourceLoaded && player.isPlaying && !player.isBuffering);
        return player;
    }

    static void click(PlayerControlsFragment controls, Object item) {
        controls.itemClickedListener.onItemClicked(null, item, null, null);
        // Idling the main looper runs whatever the click posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The controls' secondary action of the given type. */
    static Action action(PlayerControlsFragment controls, Class<? extends Action> type) {
        // Returns the first secondary action of the type; a missing one fails with the type's
        // simple name.
        for (int i = 0; i < controls.secondaryActionsAdapter.size(); i++) {
            if (type.isInstance(controls.secondaryActionsAdapter.get(i))) return (Action) controls.secondaryActionsAdapter.get(i);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void aLiveCardResolvesAndPlaysAndItsControlsPauseCropAndStar() throws Exception {
        // Noticias Ahora: the m3u8 resolver finds the stream in its player page
        PlayerOverlayActivity player = playLiveCard(1);
        assertEquals(BASE + "/media/live.m3u8", player.dataSourcePath);
        PlayerControlsFragment controls = player.controlsFragment;
        // Row 1 is the "more" row; for a live card from the home its header is
        // categories_more[12], and World News 24 is its first card.
        waitFor(() -> controls.rowAdapter.size() == 2);
        ListRow more = (ListRow) controls.rowAdapter.get(1);
        assertEquals(app.getResources().getStringArray(R.array.categories_more)[12], more.getHeaderItem().getName());
        assertEquals("World News 24", ((Stream) more.getAdapter().get(0)).title);

        click(controls, controls.playPauseAction);
        // The icon is compared by identity: once paused, the action must show its playIcon object.
        waitFor(() -> controls.playPauseAction.getIcon() == controls.playPauseAction.playIcon);
        assertFalse(player.isPlaying);
        int mode = player.renderingMode;
        click(controls, action(controls, CropAction.class));
        // Crop cycles through four rendering modes, for example from 3 to (3 + 1) % 4 = 0.
        assertEquals((mode + 1) % 4, player.renderingMode);

        FavoriteRepository favorites = FavoriteRepository.getInstance();
        String id = "07889c2da6cc018f45d68835637cb332";
        // The favorite is toggled twice and compared with its starting state, so the test passes
        // whether or not the item was already a favorite, and it leaves that state as it was.
        boolean was = favorites.containsHash(id);
        click(controls, controls.favoriteAction);
        assertEquals(!was, favorites.containsHash(id));
        assertSame(was ? controls.favoriteAction.starOutlineIcon : controls.favoriteAction.starFilledIcon,
                controls.favoriteAction.getIcon());
        click(controls, controls.favoriteAction);
        assertEquals(was, favorites.containsHash(id));
    }

    @Test
    public void clickingAMoreCardLeavesTheCardAsItWas() throws Exception {
        PlayerControlsFragment controls = playLiveCard(1).controlsFragment;
        waitFor(() -> controls.rowAdapter.size() == 2);
        Stream card = (Stream) ((ListRow) controls.rowAdapter.get(1)).getAdapter().get(0);
        // Clicking a more card must not overwrite the card's category field.
        String category = card.category;
        click(controls, card);
        assertEquals(category, card.category);
    }

    @Test
    public void theDownloadActionRecordsThroughTheService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The download folder is the parent of FILE_PATH_FORMAT; external storage is pointed two
        // levels above it and marked mounted so the service writes there.
        File downloads = new File(DownloadService.FILE_PATH_FORMAT).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(downloads.isDirectory() || downloads.mkdirs());

        PlayerControlsFragment controls = playLiveCard(0).controlsFragment;
        click(controls, action(controls, DownloadAction.class));
        DownloadDurationFragment durations = shown(controls.getActivity(), DownloadDurationFragment.class);
        // The first duration choice must start DownloadService with 60000 as the duration in the
        // item query.
        durations.onGuidedActionClicked(durations.getActions().get(0));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertEquals("60000", AppUtils.parseQuery(start.getStringExtra("item")).get("duration"));

        FileRepository files = FileRepository.getInstance();
        int before = files.fileIds.size();
        // The service is built directly from the captured intent, since Robolectric only records
        // started services and does not run them.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        waitFor(() -> files.fileIds.size() == before + 1);
        // the name's trailing number is bumped ("World News 25.mp4")
        File[] recorded = downloads.listFiles((dir, name) -> name.startsWith("World News"));
        assertEquals(1, recorded.length);
        assertTrue(recorded[0].length() > 0);
    }

    @Test
    public void theAudioTrackChoiceListsTheTracksAndReloadsWithTheChosenOnes() throws Exception {
        // A master playlist with one audio rendition and two video variants; the options list
        // numbers them #0 for audio, then #1 and #2 for the variants in file order, with the first
        // variant checked.
        File master = folder.newFile("master.m3u8");
        Files.write(master.toPath(), ("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"a\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"a\"\nhigh.m3u8\n").getBytes());
        HashMap<String, String> item = new HashMap<>();
        item.put("_id", "0123456789abcdef0123456789abcdef");
        item.put("name", "Tracks");
        item.put("url", master.getPath());
        ActivityLauncher.launch(home, PlayerOverlayActivity.class, item, 12, true);
        PlayerOverlayActivity player = player();

        PlayerControlsFragment controls = player.controlsFragment;
        click(controls, action(controls, AudioTrackAction.class));
        StreamOptionsFragment options = shown(player, StreamOptionsFragment.class);
        GuidedAction video = options.getActions().get(0);
        GuidedAction audio = options.getActions().get(1);
        assertEquals(Arrays.asList("#0: AUDIO English (en)"), titles(audio.getSubActions()));
        assertEquals(Arrays.asList("#1: VIDEO 640x360 800 kb/s", "#2: VIDEO 1280x720 2000 kb/s"), titles(video.getSubActions()));
        assertTrue(video.getSubActions().get(0).isChecked());

        // Picking the second variant and pressing OK reloads the source; the width becomes 1280
        // and the vst option records 2, the variant's # number.
        options.onSubGuidedActionClicked(video.getSubActions().get(1));
        options.onGuidedActionClicked(options.findButtonActionById(GuidedAction.ACTION_ID_OK));
        waitFor(() -> player.player.getVideoWidth() == 1280);
        assertEquals("2", AppUtils.parseQuery(player.dataSourceOptions).get("vst"));
    }

    @Test
    public void theMoreRowFollowsTheListTheItemCameFromAndADownloadCardPlaysItsFile() throws Exception {
        HashMap<String, String> news = new HashMap<>();
        news.put("_id", "b71c838ca70a3e914167c2f15c5e1a02");
        news.put("name", "World News 24");
        news.put("url", BASE + "/media/live.m3u8");
        // Adds the favorite only when missing, since toggleFavorite would otherwise remove it.
        if (!FavoriteRepository.getInstance().containsHash(news.get("_id"))) ActivityLauncher.toggleFavorite(app, news);
        FileEntity file = new FileEntity();
        file.id = 7;
        file.name = "Recorded news";
        file.path = folder.newFile("evening.m3u8").getPath();
        // A single 640x360 variant, so playing the file must report a width of 640.
        Files.write(new File(file.path).toPath(), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n".getBytes());
        FileRepository.getInstance().addFile(file);

        // 0: its category (news), 13: the recents, 14: the favorites, 15: the downloaded files
        String[] categoriesMore = app.getResources().getStringArray(R.array.categories_more);
        String[] expected = {"World News 24", "World News 24", "World News 24", "Recorded news"};
        int[] lists = {0, 13, 14, 15};
        PlayerOverlayActivity player = null;
        Object card = null;
        // For each list number the item is launched, a player is built, the more row's header is
        // checked and the card with the expected title is found. After the loop, player and card
        // belong to list 15, the downloaded files.
        for (int i = 0; i < lists.length; i++) {
            ActivityLauncher.launch(home, PlayerOverlayActivity.class, news, lists[i], true);
            PlayerControlsFragment controls = (player = player()).controlsFragment;
            waitFor(() -> controls.rowAdapter.size() >= 2);
            ListRow more = (ListRow) controls.rowAdapter.get(1);
            assertEquals(categoriesMore[lists[i]], more.getHeaderItem().getName());
            card = null;
            for (int c = 0; c < more.getAdapter().size(); c++) {
                Object next = more.getAdapter().get(c);
                // Cards other than Stream are cast to Download; when several titles match, the
                // last one is kept.
                if (expected[i].equals(next instanceof Stream ? ((Stream) next).title : ((Download) next).title)) card = next;
            }
            assertNotNull(expected[i], card);
        }

        // the file's card plays the file
        PlayerOverlayActivity files = player;
        // Clicking the file's card must switch the player's data source to the file's own path.
        click(files.controlsFragment, card);
        waitFor(() -> file.path.equals(files.dataSourcePath) && files.player.getVideoWidth() == 640);
    }

    @Test
    public void anUnreachableStreamShowsOfflineAndAGeoblockedOneItsHelp() throws Exception {
        HashMap<String, String> gone = new HashMap<>();
        gone.put("_id", "0123456789abcdef0123456789abcdef");
        gone.put("name", "Gone");
        gone.put("url", BASE + "/media/gone.m3u8");
        ActivityLauncher.launch(home, PlayerOverlayActivity.class, gone, 12, true);
        // Built without player(), because that helper would wait for playback that never starts.
        PlayerOverlayActivity offline = Robolectric.buildActivity(PlayerOverlayActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> offline.emptyContainer.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.media_player_offline_stream), offline.emptyText.getText().toString());

        // With a geoblock entry, the same item must bring up GeoBlockErrorFragment and not play.
        gone.put("geoblock", "Spain");
        ActivityLauncher.launch(home, PlayerOverlayActivity.class, gone, 12, true);
        PlayerOverlayActivity geoblocked = Robolectric.buildActivity(PlayerOverlayActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        shown(geoblocked, GeoBlockErrorFragment.class);
        assertFalse(geoblocked.isPlaying);
    }

    static List<String> titles(List<GuidedAction> actions) {
        List<String> titles = new ArrayList<>();
        for (GuidedAction action : actions) titles.add(action.getTitle().toString());
        return titles;
    }

    /** The fragment of that type once the activity shows it. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) throws Exception {
        // Polls until the fragment is attached, then looks it up once more to return it.
        waitFor(() -> find(activity, type) != null);
        return find(activity, type);
    }
}
