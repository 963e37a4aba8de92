/*
 * Holds three one-column tables in "categoryblock.db", one per content kind; every call names its
 * table, and the stored key is whatever string the caller passes. add, remove and clear change a
 * table, and getBlocked returns all of its keys.
 */
package app.settings.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * The blocked (hidden) categories: tables catptable (live), movieptable (movies) and
 * seriesptable (series), keyed by AppConfig.contactEmail + category name.
 */
public class CategoryBlockStore extends SQLiteOpenHelper {

    public CategoryBlockStore(Context context) {
        super(context, "categoryblock.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        for (String table : new String[]{"catptable", "movieptable", "seriesptable"}) {
            // name is the primary key, so any key appears at most once in each table.
            database.execSQL("CREATE TABLE " + table + " (name TEXT PRIMARY KEY)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void add(String key, String table) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        // CONFLICT_IGNORE makes adding a key that is already stored a silent no-op rather than an
        // error.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void remove(String key, String table) {
        getWritableDatabase().delete(table, "name = ?", new String[]{key});
    }

    /**
     * Deletes every key in the given table at once.
     */
    public void clear(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    public Vector<String> getBlocked(String table) {
        Vector<String> keys = new Vector<>();
        // There is no ordering clause, so keys come back in whatever order SQLite returns them.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"name"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return keys;
    }
}
