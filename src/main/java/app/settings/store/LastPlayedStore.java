/*
 * Keeps the last played live channel in a SQLite table, always under pk_id 1. save replaces that
 * row, and each getter queries one column of it. The database is opened writable in the
 * constructor and kept in db, which a caller closes itself, as StorageCleaner does.
 */
package app.settings.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The channel last played on the live screens (one row), restored when the screen starts again.
 */
public class LastPlayedStore extends SQLiteOpenHelper {
    public SQLiteDatabase db;

    public LastPlayedStore(Context context) {
        super(context, "lastplayed.db", null, 1);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE recentChannel (pk_id INTEGER PRIMARY KEY, category_id TEXT, category_name TEXT, channel_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void save(String categoryId, String categoryName, String channelName) {
        ContentValues values = new ContentValues();
        values.put("pk_id", 1);
        values.put("category_id", categoryId);
        values.put("category_name", categoryName);
        values.put("channel_name", channelName);
        // With CONFLICT_REPLACE and the fixed pk_id 1, a save overwrites the earlier row instead
        // of adding a second one.
        db.insertWithOnConflict("recentChannel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isAvailable() {
        // Before the first save, or after the table is cleared, column finds no row and returns
        // null, so this is false.
        return getCategoryId() != null;
    }

    public String getCategoryId() {
        return column("category_id");
    }

    public String getCategoryName() {
        return column("category_name");
    }

    public String getChannelName() {
        return column("channel_name");
    }

    private String column(String name) {
        // The query selects the single column asked for, by name, from the pk_id 1 row; each
        // getter opens and closes its own cursor.
        Cursor cursor = db.query("recentChannel", new String[]{name}, "pk_id = ?", new String[]{"1"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
