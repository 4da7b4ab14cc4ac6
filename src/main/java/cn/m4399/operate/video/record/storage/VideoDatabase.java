/*
 * Keeps the video records in one SQLite table, in which the path column is unique. save writes a
 * row with the current time, and every query goes through query(), which reads the columns by
 * their position in COLUMNS. Results are sorted by edit time, newest first. queryLatest and
 * queryByType filter on the current user's uid; findByPath and the deletes do not.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The recordings' records in SQLite: one table, one row per video path. Queries return the current
 * player's records, newest first.
 */
class VideoDatabase extends SQLiteOpenHelper {
    /**
     * query() reads these by index (0 is id, 6 is edit_time), so their order must match it.
     */
    private static final String[] COLUMNS = {"id", "path", "thumb", "duration", "type", "uid", "edit_time"};
    private final String table;

    VideoDatabase(String dbName, String table) {
        // Version 1 with an empty onUpgrade: the table is made once in onCreate and never changed.
        super(AppContext.getContext(), dbName, null, 1);
        this.table = table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE path is what lets save replace a record instead of adding a second one.
        db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE,"
                + " thumb TEXT, duration INTEGER, type INTEGER, uid TEXT, edit_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the record, or replaces the one of the same path; the edit time is now. */
    void save(VideoRecord record) {
        ContentValues values = new ContentValues();
        values.put("path", record.videoPath);
        values.put("thumb", record.thumbPath);
        values.put("duration", record.duration);
        values.put("type", record.type);
        values.put("uid", record.uid);
        values.put("edit_time", System.currentTimeMillis());
        // REPLACE deletes the row with the same path and inserts a new one, so the record gets a
        // new id and the old key no longer finds it.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    VideoRecord[] queryLatest() {
        // Returns all of the current user's records, with no limit.
        return query("uid = ?", uid());
    }

    VideoRecord[] queryByType(int type) {
        return query("uid = ? AND type = ?", uid(), String.valueOf(type));
    }

    VideoRecord findByPath(String path) {
        // Not filtered by uid; on duplicate paths, which the UNIQUE column prevents, the newest
        // row would win.
        VideoRecord[] records = query("path = ?", path);
        return records.length > 0 ? records[0] : null;
    }

    void deleteByPath(String path) {
        getWritableDatabase().delete(table, "path = ?", new String[]{path});
    }

    void deleteById(long key) {
        getWritableDatabase().delete(table, "id = ?", new String[]{String.valueOf(key)});
    }

    private static String uid() {
        // Needs a logged-in user: getUser() must not be null.
        return String.valueOf(AccountProvider.getInstance().getUser().uid);
    }

    private VideoRecord[] query(String selection, String... args) {
        List<VideoRecord> records = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(table, COLUMNS, selection, args, null, null,
                "edit_time DESC, id DESC");
        try {
            while (cursor.moveToNext()) {
                VideoRecord record = new VideoRecord(cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getInt(4), cursor.getString(5));
                record.key = cursor.getLong(0);
                record.editTime = cursor.getLong(6);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records.toArray(new VideoRecord[0]);
    }
}
