package com.sydavel.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.os.RemoteException;

import com.sydavel.providers.File.Files;
import com.sydavel.providers.Queue.Queues;

import java.util.ArrayList;
import java.util.HashMap;

public class DbDownloadsAdapter
{
    private static final String TAG = "DataDbDownloadsAdapter";

    /**
     * Column order is relied on: getFileDuration reads index 5, which is duration.
     */
    private static final String[] projection_files = new String[] {
        "_id",
        "hash",
        "name",
        "path",
        "size",
        "duration",
        "date",
        "img",
        "language",
        "description"
    };

    private static final String[] projection_queue = new String[] {
            "_id",
            "hash",
            "name",
            "img",
            "duration",
            "progress",
            "language",
            "description"
    };

    private static DbDownloadsAdapter instance;

    public static DbDownloadsAdapter getInstance() {
        if(instance == null)
            instance = new DbDownloadsAdapter();
        return instance;
    }

    // constructor
    private DbDownloadsAdapter() {}

    /**
     * Verify if a hash exists in the db
     * @param cntRs  - contentResolver
     * @param hash   - video hash value
     * @return  true if the hash exists in the db, false if doesn't exist
     */
    public boolean containsFile(ContentResolver cntRs, int hash){
        // The int hash is matched against its text form, so 42 is looked up as "42". An
        // SQLException yields false.
        boolean response=false;
        Cursor cursor = null;
        try {
            cursor = cntRs.query(Files.CONTENT_URI, projection_files, "hash=?", new String[]{String.valueOf(hash)}, null);
            if (cursor != null && cursor.moveToFirst())
                response = true;
        } catch (SQLException e) {

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return response;
    }

    // delete saved files item from db for user provided row id
    public boolean deleteFile(ContentResolver cntRs, int mRowId) {
        return cntRs.delete(Files.CONTENT_URI, "_id=?", new String[] {String.valueOf(mRowId)}) > 0;
    }

    // delete queues item from db for user provided row id
    public boolean deleteQueue(ContentResolver cntRs, int mRowId) {
        return cntRs.delete(Queues.CONTENT_URI, "_id=?", new String[] {String.valueOf(mRowId)}) > 0;
    }

    // delete saved files item from db for user provided hash name
    public boolean deleteFile(ContentResolver cntRs, String hash) {
        return cntRs.delete(Files.CONTENT_URI, "hash=?", new String[] {hash}) > 0;
    }

    // delete queues item from db for user provided hash name
    public boolean deleteQueue(ContentResolver cntRs, String hash) {
        return cntRs.delete(Queues.CONTENT_URI, "hash=?", new String[] {hash}) > 0;
    }

    /**
     * Search for a record, based on its name value
     * @return Cursor
     * @throws SQLException
     */
    public Cursor fetchByNameFiles(ContentResolver cntRs, String search_value) throws SQLException {
        // A null or empty search matches every non-null name. Otherwise it is a substring match,
        // with % and _ acting as wildcards. The caller gets a cursor on its first row and must
        // close it.
        Cursor cursor;
        if (search_value == null || search_value.isEmpty())
            cursor = cntRs.query(Files.CONTENT_URI, projection_files, "name like ?", new String[]{"%%"}, null);
        else
            cursor = cntRs.query(Files.CONTENT_URI, projection_files, "name like ?", new String[]{"%" + search_value + "%"}, null);

        if (cursor != null)
            cursor.moveToFirst();

        return cursor;

    }

    /**
     * Search for a record, based on its name value
     * @return Cursor
     * @throws SQLException
     */
    public Cursor fetchByNameQueue(ContentResolver cntRs, String search_value) throws SQLException {
        // Same rules as fetchByNameFiles, for the queue table.
        Cursor cursor;
        if (search_value == null || search_value.isEmpty())
            cursor = cntRs.query(Queues.CONTENT_URI, projection_queue, "name like ?", new String[]{"%%"}, null);
        else
            cursor = cntRs.query(Queues.CONTENT_URI, projection_queue, "name like ?", new String[]{"%" + search_value + "%"}, null);

        if (cursor != null)
            cursor.moveToFirst();

        return cursor;

    }

    // delete all files entries from db
    public boolean deleteAllFiles(ContentResolver cntRs) {
        // A null where clause removes every row; the result is true only if at least one row was
        // deleted.
        int response = cntRs.delete(Files.CONTENT_URI, null, null);
        Integer.toString(response);
        return response > 0;
    }

    // delete all queues entries from db
    public boolean deleteAllQueues(ContentResolver cntRs) {
        int response = cntRs.delete(Queues.CONTENT_URI, null, null);
        Integer.toString(response);
        return response > 0;
    }

    //inserts a value in the db
    public long createFile(ContentResolver cntRs, HashMap<String, Object> input) {
        // Returns the rows updated, or 1 after the insert. It returns 0 on a constraint or
        // argument error.
        long response = 0;
        try {
            ContentValues initialValues = new ContentValues();
            // Only String, Integer, Boolean, Double and byte[] values are copied. Long, Float,
            // null and any other type are dropped without notice.
            for (String key : input.keySet()) {
                Object value = input.get(key);
                if (value instanceof String) {
                    initialValues.put(key, (String) value);
                } else if (value instanceof Integer) {
                    initialValues.put(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    initialValues.put(key, (Boolean) value);
                } else if (value instanceof Double) {
                    initialValues.put(key, (Double) value);
                } else if (value instanceof byte[]) {
                    initialValues.put(key, (byte[]) value);
                }
            }

            // The lookup key is the text of input's "hash"; without that key it becomes the string
            // "null". The update runs first so a hash keeps one row, and the insert runs only when
            // nothing matched.
            response = cntRs.update(Files.CONTENT_URI, initialValues, "hash=?", new String[]{"" + input.get("hash")});
            if (response > 0)
                return response;

            cntRs.insert(Files.CONTENT_URI, initialValues);
            return 1L;
        } catch (SQLiteConstraintException | IllegalArgumentException e) {
        }

        return response;
    }

    //inserts a value in the db
    public long createQueue(ContentResolver cntRs, HashMap<String, Object> input) {
        // Same as createFile, except byte[] values are also dropped.
        long response = 0;
        try {
            ContentValues initialValues = new ContentValues();
            for (String key : input.keySet()) {
                Object value = input.get(key);
                if (value instanceof String) {
                    initialValues.put(key, (String) value);
                } else if (value instanceof Integer) {
                    initialValues.put(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    initialValues.put(key, (Boolean) value);
                } else if (value instanceof Double) {
                    initialValues.put(key, (Double) value);
                }
            }

            response = cntRs.update(Queues.CONTENT_URI, initialValues, "hash=?", new String[]{"" + input.get("hash")});
            if (response > 0)
                return response;

            cntRs.insert(Queues.CONTENT_URI, initialValues);
            return 1L;
        } catch (SQLiteConstraintException | IllegalArgumentException e) {
        }

        return response;
    }

    /**
     * @param cntRs              - contentResolver
     * @param contentProviderOps - arrayList with contentProviderOperations
     */
    public void applyFilesBatch(ContentResolver cntRs, ArrayList<ContentProviderOperation> contentProviderOps) {
        try {
            // A null list does nothing. The authority string names the provider that receives the
            // operations. Remote and operation failures are swallowed.
            if (contentProviderOps != null)
                cntRs.applyBatch("com.sydavel.providers.DbDownloadsProvider", contentProviderOps);
        } catch (RemoteException | OperationApplicationException e) { }
    }

    /**
     * @param cntRs   - contentResolver
     * @param hash   - video hash value
     * @return video duration that matches the current hash value
     */
    public String getFileDuration(ContentResolver cntRs, int hash){
        // Returns the duration column as text. It returns null when no row matches or the query
        // throws.
        String response = null;
        Cursor cursor = null;
        try {
            cursor = cntRs.query(Files.CONTENT_URI, projection_files, "hash=?", new String[]{String.valueOf(hash)}, null);
            if (cursor != null && cursor.moveToFirst())
                response = cursor.getString(5);
        } catch (SQLException e) {

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return response;
    }

    /**
     * rename downloaded files name from db
     * @param cntRs   - contentResolver
     * @param oldName - old file name
     * @param newName - new file name
     * @param oldPath - old file path
     * */
    public long renameFile(ContentResolver cntRs, String oldName, String newName, String oldPath) {
        long response = 0;
        // Rows are keyed by the String.hashCode of the file name. The old name finds the row, and
        // the new name gives its new hash. oldName, newName and oldPath must be non-null.
        int oldNameHash = oldName.hashCode();
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("hash",  String.valueOf(newName.hashCode()));
            initialValues.put("name",  newName);
            // Only the name at the start of the path's last part is replaced.
            int nameIndex = oldPath.lastIndexOf('/') + 1;
            initialValues.put("path",  !oldPath.startsWith(oldName, nameIndex) ? oldPath
                    : oldPath.substring(0, nameIndex) + newName + oldPath.substring(nameIndex + oldName.length()));
            // Returns the rows changed. This is 0 when no row has the old hash, or when a
            // constraint rejects the new values.
            response = cntRs.update(Files.CONTENT_URI, initialValues, "hash=?", new String[]{String.valueOf(oldNameHash)});

        } catch (SQLiteConstraintException | IllegalArgumentException e) {}
        return response;
    }

    /***
     * @param cntRs && contentResolver
     * @param hash && select to update by hash
     * @param progress && updates the progress in db
     */
    public void updateQueueProgress(ContentResolver cntRs, int hash, int progress) {
        // Only the progress column changes; a hash with no queue row updates nothing and reports
        // nothing.
        try {

            ContentValues initialValues = new ContentValues();
            initialValues.put("progress", progress);
            cntRs.update(Queues.CONTENT_URI, initialValues, "hash=?", new String[]{String.valueOf(hash)});

        } catch (SQLiteConstraintException | IllegalArgumentException e) {}
    }

    /***
     * @param cntRs && the content resolver
     * @return a cursor with all the queues from db
     */
    public Cursor readQueueProgress(ContentResolver cntRs) {
        // A null selection returns every queue row, and the caller must close the cursor. The
        // result is null if the query throws one of the caught exceptions.
        Cursor cursor = null;
        try {
            cursor = cntRs.query(Queues.CONTENT_URI, projection_queue , null, null, null);
        } catch (SQLiteConstraintException | IllegalArgumentException e) {}
        return cursor;
    }

}
