package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import app.config.UrlPatterns;
import app.data.db.FavoriteEntity;
import app.data.db.RecentEntity;
import app.eldabex.AppUtils;
import app.library.FavoriteDeleter;
import app.library.FavoriteInserter;
import app.library.FavoriteRepository;
import app.library.LibraryRepository;
import app.library.RecentInsertTask;

import com.sydavel.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app's screens for an item (a channel's key/value map) and holds the small helpers the
 * players, resolvers and update code share. An item travels as the query string of the "item"
 * extra (AppUtils.buildQuery).
 */
public final class ActivityLauncher {

    /** The request code the hosts' onActivityResult expects from a player. */
    public static final int REQUEST_MEDIA_PLAYER = 83;

    public static final String ACTION_PLAY_STREAM = "com.sydavel.player.ACTION_PLAY_STREAM";
    public static final String ACTION_START_DOWNLOAD = "com.sydavel.download.ACTION_START_DOWNLOAD";

    private ActivityLauncher() {
    }

    /** Hands the item to cls (a host activity) to play; the item becomes a recent. */
    public static void play(Context context, Class<?> cls, HashMap<String, String> item) {
        addRecent(item);
        context.startActivity(hostIntent(context, cls, item, ACTION_PLAY_STREAM));
    }

    /** Hands the item to cls (a host activity) to record. */
    public static void download(Context context, Class<?> cls, HashMap<String, String> item) {
        context.startActivity(hostIntent(context, cls, item, ACTION_START_DOWNLOAD));
    }

    /** Opens the player cls on the item; id is the list it comes from. A live item becomes a recent. */
    public static void launch(Activity activity, Class<?> cls, HashMap<String, String> item, int id, boolean live) {
        if (live) {
            addRecent(item);
        }
        Intent intent = new Intent(activity, cls);
        intent.putExtra("item", AppUtils.buildQuery(item));
        intent.putExtra("_id", id);
        intent.putExtra("islive", live);
        activity.startActivityForResult(intent, REQUEST_MEDIA_PLAYER);
    }

    public static void share(Context context, HashMap<String, String> item) {
        String text = context.getString(R.string.share_stream, item.get("name"), item.get("category"), item.get("_id"));
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(sendIntent, context.getString(R.string.share_using));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** Adds the item to the favorites, or removes it when it is one. */
    public static void toggleFavorite(Context context, HashMap<String, String> item) {
        String hash = item.get("_id");
        if (hash == null) {
            return;
        }
        FavoriteRepository repository = FavoriteRepository.getInstance();
        int id = hash.hashCode();
        if (repository.containsHash(hash)) {
            repository.favoriteIds.remove(Integer.valueOf(id));
            repository.executors.diskIo.execute(new FavoriteDeleter(repository, id));
        } else {
            repository.favoriteIds.add(id);
            FavoriteEntity favorite = new FavoriteEntity();
            favorite.id = id;
            favorite.hash = hash;
            favorite.name = item.get("name");
            favorite.description = item.get("description");
            favorite.img = item.get("img");
            favorite.language = item.get("language");
            favorite.category = item.get("category");
            favorite.date = System.currentTimeMillis();
            repository.executors.diskIo.execute(new FavoriteInserter(repository, favorite));
        }
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String base64Encode(String text) {
        return text == null ? null : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The first media URL in the page (playlists first), else the page itself. */
    public static String extractMatch(String html) {
        if (html == null) {
            return null;
        }
        for (Pattern[] patterns : new Pattern[][] {UrlPatterns.PRIMARY_PATTERNS, UrlPatterns.FALLBACK_PATTERNS}) {
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(html);
                if (matcher.find()) {
                    return matcher.group();
                }
            }
        }
        return html;
    }

    /** True when the file's MD5 is the given hex digest; a missing digest is not checked. */
    public static boolean checkMd5(String md5, File file) {
        if (md5 == null || md5.isEmpty()) {
            return true;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString().equalsIgnoreCase(md5.trim());
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    private static Intent hostIntent(Context context, Class<?> cls, HashMap<String, String> item, String action) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        intent.putExtra("item", AppUtils.buildQuery(item));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** Stores the item as the newest recent. RecentEntity keeps the category in its language field. */
    private static void addRecent(HashMap<String, String> item) {
        String hash = item.get("_id");
        if (hash == null) {
            return;
        }
        RecentEntity recent = new RecentEntity();
        recent.id = hash.hashCode();
        recent.hash = hash;
        recent.name = item.get("name");
        recent.description = item.get("description");
        recent.img = item.get("img");
        recent.language = item.get("category");
        recent.category = item.get("language");
        recent.date = System.currentTimeMillis();
        LibraryRepository repository = LibraryRepository.getInstance();
        repository.executors.diskIo.execute(new RecentInsertTask(repository, recent));
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
