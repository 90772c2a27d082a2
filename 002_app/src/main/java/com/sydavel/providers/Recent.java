/*
 * Contract constants for the recent table behind the DbProvider authority, with the same MIME type
 * and column names as favorites but a different URI path. The private constructor keeps Recents
 * from being instantiated.
 */
package com.sydavel.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Recent {
    public static final class Recents implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.sydavel.providers.DbProvider/recent");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sydavel.data";
        public static final String RECENT_ID = "_id";
        public static final String HASH = "hash";
        public static final String CATEGORY = "category";
        public static final String NAME = "name";
        public static final String IMG = "img";
        public static final String LANGUAGE = "language";
        public static final String DESCRIPTION = "description";

        private Recents() {

        }
    }
}
