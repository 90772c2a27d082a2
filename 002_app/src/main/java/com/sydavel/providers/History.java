package com.sydavel.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class History {
	
	public static final class Histories implements BaseColumns {		
        /**
         * The content:// style URL for history table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.sydavel.providers.DbDownloadsProvider/history");
                
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of history entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sydavel.downloads";

		/**
		 * Table Columns
		 */		
		public static final String NAME = "name";
		/**
		 * Named "_id" to match the inherited BaseColumns._ID, because Android's CursorAdapter
		 * needs a column with exactly this name in any cursor it is given.
		 */
		public static final String HISTORY_ID = "_id";
		public static final String DATE = "date";
		public static final String DATE_EPOCH = "date_epoch";
		public static final String IMG = "img";
		public static final String HASH = "hash";
		public static final String SIZE = "size";
		public static final String SIZE_BYTES = "size_bytes";		
	}	
}
