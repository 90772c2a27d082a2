/*
 * Stores and reads one billing record through a ContentResolver, always the row whose _id is "1".
 * createBilling turns each field value into bytes, passes them through djx.b and writes the
 * results, first by updating that row and then by inserting if no row was updated. Each getter
 * queries the same row with projection_billing, picks one column by position, runs it through
 * djx.a and rebuilds a String, or a long for the update date. Database errors the methods catch
 * are not rethrown, so callers get 0 or null instead.
 */
package com.sydavel.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;

import java.util.HashMap;

import unnamed.djx;

/**
 * A lazily created singleton that keeps no per-call state, so every method depends only on the
 * resolver passed in.
 */
public class DbVendingAdapter {
    private final static String TAG = "DataDbVendingAdapter";
    /**
     * Created on the first getInstance call and returned by each later call.
     */
    private static DbVendingAdapter instance;
    /**
     * The getters read by position, so order matters: index 1 is user, 2 state, 3 created_at, 4
     * updated_at, 5 expires_at and 6 price, and reordering this array changes what each getter
     * returns.
     */
    private static final String[] projection_billing = {
            "_id",
            "user",
            "state",
            "created_at",
            "updated_at",
            "expires_at",
            "price"
    };

    public static DbVendingAdapter getInstance() {
        if (instance == null)
            instance = new DbVendingAdapter();
        return instance;
    }

    private DbVendingAdapter() {

    }

	/*
     * Public Methods
	 */

    public long createBilling(ContentResolver cr, HashMap<String, String> fields) {
        // Holds the update count, or 1 after a successful insert, and stays 0 if both attempts
        // fail.
        long rows = 0;
        try {
            ContentValues values = new ContentValues();
            // Every key becomes a column; a null value, or one for which djx.b returns null, is
            // written as SQL NULL rather than skipped, so an update clears that column.
            for (String field : fields.keySet()) {
                if (fields.get(field) != null) {
                    // getBytes uses the platform default charset, and the getters rebuild text
                    // with new String(byte[]), which uses the same default.
                    String encoded = djx.b(fields.get(field).getBytes());
                    if (encoded != null)
                        values.put(field, encoded);
                    else
                        values.putNull(field);
                } else
                    values.putNull(field);
            }

            // Tries the existing record first, matching _id "1" exactly.
            rows = cr.update(Billing.Billings.CONTENT_URI, values, "_id=?",
                    new String[]{"1"});
            // Zero rows updated means nothing matched, so the values are inserted instead; a
            // constraint or argument error on insert leaves the result at 0. For example, a first
            // call updates 0 rows, the insert succeeds and 1 is returned.
            if (rows <= 0) {
                rows = 0;
                try {
                    cr.insert(Billing.Billings.CONTENT_URI, values);
                    rows++;
                } catch (SQLiteConstraintException e) {

                } catch (IllegalArgumentException e) {

                }
            }
        } catch (SQLiteConstraintException e) {

        } catch (IllegalArgumentException e) {

        }

        return rows;
    }

    public String getUser(ContentResolver cr) {
        String result = null;
        byte[] decoded;
        Cursor cursor = null;
        try {
            // With no wildcard in the argument, like "1" matches the same _id the update targets,
            // and only the first row is read.
            cursor = cr.query(Billing.Billings.CONTENT_URI, projection_billing, "_id like ?",
                    new String[]{"1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 1 of projection_billing is user.
                String field = cursor.getString(1);
                if (field != null) {
                    decoded = djx.a(field.getBytes());
                    if (decoded != null)
                        result = new String(decoded);
                }
            }
        } catch (SQLException e) {

        } finally {
            // Closing in finally releases the cursor on both the normal and the SQLException path.
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    public String getState(ContentResolver cr) {
        String result = null;
        byte[] decoded;
        Cursor cursor = null;
        try {
            cursor = cr.query(Billing.Billings.CONTENT_URI, projection_billing, "_id like ?",
                    new String[]{"1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 2 is state; null comes back when the row is missing, the column is null
                // or djx.a returns null.
                String field = cursor.getString(2);
                if (field != null) {
                    decoded = djx.a(field.getBytes());
                    if (decoded != null)
                        result = new String(decoded);
                }
            }
        } catch (SQLException e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    public String getPurchaseDate(ContentResolver cr) {
        String result = null;
        byte[] decoded;
        Cursor cursor = null;
        try {
            cursor = cr.query(Billing.Billings.CONTENT_URI, projection_billing, "_id like ?",
                    new String[]{"1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 3 is created_at, returned as decoded text.
                String field = cursor.getString(3);
                if (field != null) {
                    decoded = djx.a(field.getBytes());
                    if (decoded != null)
                        result = new String(decoded);
                }
            }
        } catch (SQLException e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Unlike the other getters, the decoded updated_at text is parsed as a decimal long, with 0
     * for a missing row or value; decoded text "42" yields 42L.
     */
    public long getUpdateDate(ContentResolver cr) {
        long result = 0;
        byte[] decoded;
        Cursor cursor = null;
        try {
            cursor = cr.query(Billing.Billings.CONTENT_URI, projection_billing, "_id like ?",
                    new String[]{"1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                String field = cursor.getString(4);
                if (field != null) {
                    decoded = djx.a(field.getBytes());
                    if (decoded != null)
                        result = Long.parseLong(new String(decoded));
                }
                cursor.close();
            }
        } catch (SQLException e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    public String getExpireDate(ContentResolver cr) {
        String result = null;
        byte[] decoded;
        Cursor cursor = null;
        try {
            cursor = cr.query(Billing.Billings.CONTENT_URI, projection_billing, "_id like ?",
                    new String[]{"1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 5 is expires_at, returned as decoded text.
                String field = cursor.getString(5);
                if (field != null) {
                    decoded = djx.a(field.getBytes());
                    if (decoded != null)
                        result = new String(decoded);
                }
            }
        } catch (SQLException e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    public String getPrice(ContentResolver cr) {
        String result = null;
        byte[] decoded;
        Cursor cursor = null;
        try {
            cursor = cr.query(Billing.Billings.CONTENT_URI, projection_billing, "_id like ?",
                    new String[]{"1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 6 is price, returned as decoded text with no numeric parsing.
                String field = cursor.getString(6);
                if (field != null) {
                    decoded = djx.a(field.getBytes());
                    if (decoded != null)
                        result = new String(decoded);
                }
            }
        } catch (SQLException e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }
}
