/*
 * Contract constants for the download queue behind the DbDownloadsProvider authority: URI, MIME
 * type and columns, which add progress and duration but no category. Queues, unlike the other
 * contracts, keeps its default constructor.
 */
package com.sydavel.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Queue {

    public static final class Queues implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.sydavel.providers.DbDownloadsProvider/queue");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sydavel.downloads";
        public static final String QUEUE_ID = "_id";
        public static final String HASH = "hash";
        public static final String NAME = "name";
        public static final String IMG = "img";
        public static final String LANGUAGE = "language";
        public static final String DESCRIPTION = "description";
        public static final String PROGRESS = "progress";
        public static final String DURATION = "duration";
    }
}
