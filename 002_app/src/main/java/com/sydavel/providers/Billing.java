package com.sydavel.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Billing {

    /**
     * Column names for the billing table; BaseColumns already supplies _ID, whose value BILLING_ID
     * repeats.
     */
    public static final class Billings implements BaseColumns {

        public static final String BILLING_ID = "_id";
        public static final String PRICE = "price";
        public static final String USER = "user";
        public static final String STATE = "state";
        /**
         * Constant names differ from the stored columns: the dates live in created_at, expires_at
         * and updated_at.
         */
        public static final String PURCHASE_DATE = "created_at";
        public static final String EXPIRE_DATE = "expires_at";
        public static final String UPDATE_DATE = "updated_at";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.sydavel.providers.DbVendingProvider/billing");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of billing records.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sydavel.billing";
        
    }
    
}
