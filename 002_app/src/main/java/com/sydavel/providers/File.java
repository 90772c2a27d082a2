package com.sydavel.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class File {

    /**
     * Downloaded files live under DbDownloadsProvider beside the queue and the history.
     */
    public static final class Files implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.sydavel.providers.DbDownloadsProvider/files");
    }
}
