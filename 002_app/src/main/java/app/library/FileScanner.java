/*
 * Brings the files table in line with the mp4 files in the Sydavel/Downloads folder on external
 * storage. It first reads all existing rows and records their ids in the repository's fileIds,
 * then creates the folder if needed, lists it, and inserts a new row for each mp4 whose computed
 * id is not among those ids. Rows are never removed here, so entries for files deleted from the
 * folder remain.
 */
package app.library;

import android.database.Cursor;
import android.os.Environment;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.data.dao.FileDaoImpl;
import app.data.db.FileEntity;
import app.eldabex.AppUtils;

import com.sydavel.android.App;
import com.sydavel.android.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class FileScanner implements Runnable {

    public final FileRepository owner;

    public FileScanner(FileRepository owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        FileRepository repository = this.owner;
        FileDaoImpl dao = (FileDaoImpl) repository.filesDatabase.getFileDao();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM files", 0);
        dao.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(dao.database, query, false, null);
        ArrayList<FileEntity> list;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            int imgIndex = CursorUtil.getColumnIndexOrThrow(cursor, "img");
            int languageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "language");
            int categoryIndex = CursorUtil.getColumnIndexOrThrow(cursor, "category");
            int hashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
            int durationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            int sizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "size");
            int pathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "path");
            int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                FileEntity entity = new FileEntity();
                entity.id = cursor.getInt(idIndex);
                entity.name = cursor.getString(nameIndex);
                entity.description = cursor.getString(descriptionIndex);
                entity.img = cursor.getString(imgIndex);
                entity.language = cursor.getString(languageIndex);
                entity.category = cursor.getString(categoryIndex);
                entity.hash = cursor.getString(hashIndex);
                entity.duration = cursor.getString(durationIndex);
                entity.size = cursor.getString(sizeIndex);
                entity.path = cursor.getString(pathIndex);
                entity.date = cursor.getString(dateIndex);
                list.add(entity);
            }
        } finally {
            cursor.close();
            query.release();
        }

        // Ids are collected before the folder scan so files that already have rows are skipped
        // below; the contains check keeps fileIds free of duplicates.
        for (FileEntity f : list) {
            if (f != null && !repository.fileIds.contains(f.id)) {
                repository.fileIds.add(f.id);
            }
        }


        // Default-locale date format; the row's date is stored as this formatted text, not as a
        // timestamp.
        DateFormat dateFormat = DateFormat.getDateInstance();
        File sydavelDownloads = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sydavel/Downloads");
        // If the folder cannot be created, listFiles returns null and the null check below skips
        // the scan.
        if (!sydavelDownloads.exists() && !sydavelDownloads.mkdirs()) {
            sydavelDownloads.getAbsolutePath();
        }
        File[] foundFiles = sydavelDownloads.listFiles();
        if (foundFiles != null) {
            for (File file : foundFiles) {
                // The suffix test has no dot and is case-sensitive: clip.mp4 and clipmp4 match,
                // clip.MP4 does not.
                if (file.getPath().endsWith("mp4")) {
                    String filePath = file.getPath();
                    // hash is the decimal text of the base name's String.hashCode, so it can be
                    // negative; id is a separate value computed from the full path.
                    String hash = String.valueOf(AppUtils.fileBaseName(filePath).hashCode());
                    int id = AppUtils.fileNameHash(filePath);

                    // fileIds is not updated on insert, so within one scan this check covers only
                    // rows that existed before it.
                    if (!repository.fileIds.contains(id)) {
                        // Fields not set here, such as description, img, category and duration,
                        // keep FileEntity's defaults.
                        FileEntity entry = new FileEntity();
                        entry.hash = hash;
                        entry.id = id;
                        entry.path = filePath;
                        // Bytes are divided by 1048576 and shown with two decimals, e.g. 5,242,880
                        // bytes gives "5.00 MB".
                        entry.size = String.format(Locale.US, "%.2f", (float) file.length() / 1048576.0F) + " MB";
                        entry.name = AppUtils.fileBaseName(filePath);
                        // lastModified is in milliseconds since the epoch, which Date takes
                        // directly.
                        entry.date = dateFormat.format(new Date(file.lastModified()));
                        entry.language = App.getAppContext().getString(R.string.default_language);
                        ((FileDaoImpl) repository.filesDatabase.getFileDao()).insert(entry);
                    }
                }
            }
        }

    }
}
