package com.belbelix.sdk.nativead.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.belbelix.sdk.utils.FileUtils;
import com.belbelix.sdk.utils.HashUtils;
import com.belbelix.sdk.utils.IOUtils;
import com.belbelix.sdk.vast.util.VASTLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class for storing big media content in the app's cache directory.
 */
public class MediaStorage {

    @NonNull
    private final Context context;
    @NonNull
    private final File cacheDir;
    @NonNull
    private final SharedPreferences preferences;

    private final long maxAgeMillis;

    /**
     * Constructs a MediaStorage
     *
     * @param context     instance of {@link Context}
     * @param maxAgeMillis specifies a maximum cache duration in milliseconds
     *                    (expired files are removed from storage)
     */
    public MediaStorage(@NonNull Context context, long maxAgeMillis) {
        this.context = context;
        // Every cached file lives under the "mediaCache" subdirectory of the app cache dir, and
        // the expiry sweep walks only this tree.
        cacheDir = new File(this.context.getCacheDir(), "mediaCache");
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.maxAgeMillis = maxAgeMillis;
    }

    @VisibleForTesting
    private static void putModifiedTime(@NonNull SharedPreferences preferences,
                                        @NonNull String absoluteFilePath
    ) {
        final SharedPreferences.Editor editor = preferences.edit();
        // The key is built from the absolute path, and it must use the same prefix that
        // deleteExpiredFiles reads.
        editor.putLong(
                "avo_core_cache_last_modified_" + absoluteFilePath,
                System.currentTimeMillis()
        );
        // apply() writes to disk in the background, but the new value can be read back from these
        // preferences at once. This is why the sweep that follows sees it.
        editor.apply();
    }

    private void deleteExpiredFiles(@NonNull File dir) {
        if (!dir.exists()) {
            return;
        }

        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                deleteExpiredFiles(file);
            } else {
                // A file with no recorded timestamp reads as 0, so in practice it is removed on
                // the next sweep.
                final long modified = preferences.getLong(
                        "avo_core_cache_last_modified_" + file.getAbsolutePath(),
                        0
                );
                // For example, with maxAgeMillis 86400000 (one day), a file last touched 25 hours
                // ago is deleted. An age of exactly maxAgeMillis is kept.
                if (System.currentTimeMillis() - modified > maxAgeMillis) {
                    if (!file.delete()) {
                        VASTLog.d("Failed to delete file: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Returns the absolute file path for a given key
     *
     * @param urlCacheKey the key for searching on storage
     * @return the absolute path of the file, or null if is not found
     */
    @Nullable
    public String getCacheUrl(@NonNull String urlCacheKey) {
        // The file name is the MD5 of the key, which is how save() names it, so the same key finds
        // the same file.
        final File file = new File(cacheDir, HashUtils.asMD5(urlCacheKey));
        if (file.exists()) {
            // The timestamp is refreshed before the sweep, so the file about to be returned is not
            // expired by it.
            putModifiedTime(preferences, file.getAbsolutePath());
            deleteExpiredFiles(cacheDir);
            return file.getAbsolutePath();
        }

        return null;
    }

    /**
     * Stores an entity on the device
     *
     * @param inputStream source data
     * @param key         the key for saving the data on storage
     * @return the absolute path of the file
     * @throws IOException when the operation cannot start
     */
    @Nullable
    public String save(@NonNull InputStream inputStream, @NonNull String key) throws IOException {
        if (cacheDir.exists()) {
            if (!cacheDir.isDirectory()) {
                throw new IOException("[" + cacheDir + "] is not a directory");
            }
        } else if (!cacheDir.mkdirs() && !cacheDir.isDirectory()) {
            throw new IOException("[" + cacheDir + "] is not a directory");
        }

        final String hashKey = HashUtils.asMD5(key);
        // The stream is written to a temp file first, so getCacheUrl never finds a partly written
        // file under the final name.
        final File tmpFile = FileUtils.createTempFile(cacheDir, hashKey + ".temp");

        IOUtils.writeTo(tmpFile, inputStream);

        final File dstFile = FileUtils.createFile(cacheDir, hashKey);

        FileUtils.renameFile(dstFile, tmpFile);

        // The timestamp is recorded before the sweep, so the newly saved file survives it.
        putModifiedTime(preferences, dstFile.getAbsolutePath());
        deleteExpiredFiles(cacheDir);

        return dstFile.getAbsolutePath();
    }
}
