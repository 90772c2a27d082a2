package com.sydavel.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.sydavel.providers.Favorite.Favorites;
import com.sydavel.providers.Recent.Recents;

import java.util.ArrayList;
import java.util.HashMap;

public class DbAdapter
{
    private static final String TAG = "DataDbAdapter";
    private static final int MAXIMUM_ITEMS = 150; //Max number of rows in Favorites table and Recents table

    /**
     * Column order is relied on: readers use fixed indexes, 1 for hash and 2 to 6 for name through
     * img.
     */
    private static final String[] projection_favorite = new String[] {
        "_id",
        "hash",
        "name",
        "description",
        "category",
        "language",
        "img"
    };

    /**
     * Same columns in the same order as projection_favorite, so insertValues can use either one
     * for both tables.
     */
    private static final String[] projection_recent = new String[] {
            "_id",
            "hash",
            "name",
            "description",
            "category",
            "language",
            "img"
    };

    private static DbAdapter instance;
    /**
     * Stored in place of a missing _id or name by createFavorite and createRecent.
     */
    private static final String empty_hash = "0", empty = "";

    /**
     * Created on the first call and shared afterwards.
     */
    public static DbAdapter getInstance() {
        if(instance == null)
            instance = new DbAdapter();
        return instance;
    }

    // constructor
    private DbAdapter() {}


    /**
     * Returns the first recents row in query order as name, description, category, language and
     * img. The map is empty when there are no rows or the query returns null. "hash like '%%'"
     * matches every row whose hash is not NULL.
     */
    public HashMap<String, String> getLastRecent(ContentResolver cntRsRemoveExtraItems){
        HashMap<String, String> elementive = new HashMap<>();
        Cursor cursor = cntRsRemoveExtraItems.query(Recents.CONTENT_URI, projection_recent, "hash like ?", new String[]{"%%"}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                elementive.put("name",        cursor.getString(2));
                elementive.put("description", cursor.getString(3));
                elementive.put("category",    cursor.getString(4));
                elementive.put("language",    cursor.getString(5));
                elementive.put("img",         cursor.getString(6));
            }
            cursor.close();
        }
        return elementive;
    }

    // looks for all database entries in favorite table (favorites table)
    // and returns their hash values as an array list
    public ArrayList<String> getAllFavorites(ContentResolver cntRs) {
        // moveToFirst, then moveToNext, visits every row; an empty table gives an empty list.
        ArrayList<String> hash_names = new ArrayList<>();
        Cursor cursor = cntRs.query(Favorites.CONTENT_URI, projection_favorite, "hash like ?"    ,new String[]{"%%"}, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                hash_names.add(cursor.getString(1));

            while (cursor.moveToNext())
                hash_names.add(cursor.getString(1));

            cursor.close();
        }
        return hash_names;
    }

    /**
     * Search for a record, based on its name value
     * @return Cursor
     * @throws SQLException
     */
    public Cursor fetchByNameFavorite(ContentResolver cntRs, String search_value) throws SQLException {

        Cursor cursor;

        // A null or empty search matches every non-null name. Otherwise it is a substring match,
        // and any % or _ inside search_value acts as a LIKE wildcard. The cursor comes back on its
        // first row and the caller must close it.
        if (search_value == null || search_value.isEmpty())
            cursor = cntRs.query(Favorites.CONTENT_URI, projection_favorite, "name like ?", new String[]{"%%"}, null);
        else
            cursor = cntRs.query(Favorites.CONTENT_URI, projection_favorite, "name like ?", new String[]{"%" + search_value + "%"}, null);

        if (cursor != null)
            cursor.moveToFirst();

        return cursor;

    }

    /**
     * Search for a record, based on its name value
     * @return Cursor
     * @throws SQLException
     */
    public Cursor fetchByNameRecent(ContentResolver cntRs, String search_value) throws SQLException {

        Cursor cursor;

        // Same rules as fetchByNameFavorite, for the recents table.
        if (search_value == null || search_value.isEmpty())
            cursor = cntRs.query(Recents.CONTENT_URI, projection_recent, "name like ?", new String[]{"%%"}, null);
        else
            cursor = cntRs.query(Recents.CONTENT_URI, projection_recent, "name like ?", new String[]{"%" + search_value + "%"}, null);

        if (cursor != null)
            cursor.moveToFirst();

        return cursor;

    }

    /**
     * Verify if a hash exists in the db
     * @param cntRs  - contentResolver
     * @param hash   - favorite hash
     * @return  true if the hash exists in the db, false if doesn't exist
     */
    public boolean containsFavorite(ContentResolver cntRs, String hash){
        boolean response=false;
        Cursor cursor = cntRs.query(Favorites.CONTENT_URI, projection_favorite, "hash=?", new String[]{hash}, null);
        if (cursor != null){
            // A fresh cursor sits before the first row, so moveToNext is true exactly when some
            // row matches.
            response = cursor.moveToNext();
            cursor.close();
        }
        return response;
    }

    // delete favorite item from db for user provided hash name
    public boolean deleteFavorite(ContentResolver cntRs, String hash_name) {
        // True only when at least one row was removed.
        return cntRs.delete(Favorites.CONTENT_URI, "hash=?", new String[] {hash_name}) > 0;
    }

    public boolean deleteFavorite(ContentResolver cntRs, int mRowId) {
        return cntRs.delete(Favorites.CONTENT_URI, "_id=?", new String[] {String.valueOf(mRowId)}) > 0;
    }

    // delete recents item from db for user provided hash name
    public boolean deleteRecent(ContentResolver cntRs, String hash_name) {
        return cntRs.delete(Recents.CONTENT_URI, "hash=?", new String[] {hash_name}) > 0;
    }

    public boolean deleteRecent(ContentResolver cntRs, int mRowId) {
        return cntRs.delete(Recents.CONTENT_URI, "_id=?", new String[] {String.valueOf(mRowId)}) > 0;
    }

    //inserts or updates a value in the db favorites table
    public long createFavorite(ContentResolver cntRs, HashMap<String, String> input) {
        // Returns the rows updated, or 1 after the insert path. It returns 0 when category, img or
        // language is missing, or when a SQLite or argument error is thrown.
        long response = 0;
        try {
            ContentValues initialValues = new ContentValues();
            String desc = input.get("description");
            String name = input.get("name");
            String hash = input.get("_id");
            String lang = input.get("language");
            String logo = input.get("img");
            String cat = input.get("category");

            initialValues.put("hash",    (hash == null)             ? empty_hash : hash);
            initialValues.put("name",    (name == null)             ? empty      : name);
            // A null or empty description falls back to the category.
            initialValues.put("description", (TextUtils.isEmpty(desc) ? input.get("category") : desc));
            initialValues.put("category", cat);
            initialValues.put("img", logo);
            initialValues.put("language", lang);


            // Nothing is written unless category, img and language are all present.
            if (cat == null || logo == null || lang == null) return response;

            // The update runs first so an existing hash keeps a single row; the insert runs only
            // when no row matched.
            response = cntRs.update(Favorites.CONTENT_URI, initialValues, "hash=?", new String[]{hash});
            if (response > 0L)
                return response;

            insertValues(cntRs, Favorites.CONTENT_URI, hash, initialValues);
            return 1L;

        } catch (SQLiteException | IllegalArgumentException e) {}
        return response;
    }

    //inserts or updates a value in the db recents table
    public long createRecent(ContentResolver cntRs, HashMap<String, String> input) {
        // Same rules as createFavorite, applied to the recents table.
        long response = 0;
        try {
            ContentValues initialValues = new ContentValues();
            String desc = input.get("description");
            String name = input.get("name");
            String hash = input.get("_id");
            String lang = input.get("language");
            String logo = input.get("img");
            String cat = input.get("category");

            initialValues.put("hash",    (hash == null)             ? empty_hash : hash);
            initialValues.put("name",    (name == null)             ? empty : name);
            initialValues.put("description", (TextUtils.isEmpty(desc) ? input.get("category") : desc));
            initialValues.put("category", cat);
            initialValues.put("img", logo);
            initialValues.put("language", lang);

            if (cat == null || logo == null || lang == null) return response;

            response = cntRs.update(Recents.CONTENT_URI, initialValues, "hash=?", new String[]{hash});
            if (response > 0L)
                return response;

            insertValues(cntRs, Recents.CONTENT_URI, hash, initialValues);
            return 1L;

        } catch (SQLiteException | IllegalArgumentException e) {}

        return response;
    }

    //inserts a value in the db recents or favorites table, removing the oldest rows beyond MAXIMUM_ITEMS
    private void insertValues(ContentResolver cntRs, Uri uri, String hash, ContentValues initialValues) {
        // Walks every current row before inserting. Each position at or beyond MAXIMUM_ITEMS (150)
        // deletes, by its hash, the row MAXIMUM_ITEMS positions earlier in query order. With 152
        // rows, positions 150 and 151 delete rows 0 and 1. Caught exceptions skip the insert and
        // are passed on to the caller, and the cursor is always closed.
        Cursor cursor = null;
        try {
            if (uri.equals(Recents.CONTENT_URI))
                cursor = cntRs.query(Recents.CONTENT_URI, projection_recent, "hash like ?",   new String[]{"%%"}, null);

            else if (uri.equals(Favorites.CONTENT_URI))
                cursor = cntRs.query(Favorites.CONTENT_URI, projection_recent, "hash like ?", new String[]{"%%"}, null);

            else
                return; // Unknown table, nothing is inserted

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int pos = cursor.getPosition();
                    if (pos >= MAXIMUM_ITEMS) { // Remove oldest row
                        if(cursor.moveToPosition(pos - MAXIMUM_ITEMS))
                            if (uri.equals(Recents.CONTENT_URI))
                                deleteRecent(cntRs, cursor.getString(1)); // Remove row by its hash column
                            else if (uri.equals(Favorites.CONTENT_URI))
                                deleteFavorite(cntRs, cursor.getString(1)); // Remove row by its hash column

                        // Restores the position that moveToPosition changed, so the while loop
                        // continues past pos.
                        cursor.moveToPosition(pos);
                    }
                }
            }
            // Runs even when the query returned a null cursor.
            cntRs.insert(uri, initialValues); // Insert new row
        } catch (SQLiteException | IllegalArgumentException e) {
            throw e;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }



}
