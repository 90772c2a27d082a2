/*
 * Contract constants for the favorites table behind the DbProvider authority: its content URI,
 * directory MIME type and column names, with _id from BaseColumns. The private constructor keeps
 * Favorites from being instantiated.
 */
package com.sydavel.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Favorite {

    public static final class Favorites implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.sydavel.providers.DbProvider/favorites");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sydavel.data";
        public static final String FAVORITE_ID = "_id";
        public static final String HASH = "hash";
        public static final String CATEGORY = "category";
        public static final String NAME = "name";
        public static final String IMG = "img";
        public static final String LANGUAGE = "language";
        public static final String DESCRIPTION = "description";

        private Favorites() {
        }
    }
}
