/*
 * Stores per-account category names in the live_categories table of "categorycache.db":
 * saveCategories deletes an account's rows and inserts the new names with their list index as
 * sort_order, getCategories reads them back in that order, and clean empties the table for all
 * accounts.
 */
package app.settings.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

import app.settings.model.Category;

/**
 * The cached live category names of each account, as the loader last saw them.
 */
public class CacheCleaner extends SQLiteOpenHelper {

    public CacheCleaner(Context context) {
        super(context, "categorycache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The table has no key, so an account's rows are found only by the account column, and a
        // duplicate name is stored as a second row.
        database.execSQL("CREATE TABLE live_categories (account TEXT, name TEXT, sort_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /** Never null; empty when nothing is cached for the account. */
    public Vector<Category> getCategories(String account) {
        Vector<Category> categories = new Vector<>();
        // Sorting on sort_order returns names in saved order; for example, saving ["News",
        // "Sports"] stores News with 0 and Sports with 1.
        Cursor cursor = getReadableDatabase().query("live_categories", new String[]{"name", "sort_order"},
                "account = ?", new String[]{account}, null, null, "sort_order");
        try {
            while (cursor.moveToNext()) {
                Category category = new Category();
                category.categoryName = cursor.getString(0);
                category.sortOrder = cursor.getInt(1);
                categories.add(category);
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            cursor.close();
        }
        return categories;
    }

    /** Replaces the account's cached names; their order is their place in the list. */
    public void saveCategories(String account, Vector<String> names) {
        SQLiteDatabase database = getWritableDatabase();
        // The old rows are deleted first so that names dropped from the new list do not linger
        // alongside it.
        database.delete("live_categories", "account = ?", new String[]{account});
        for (int i = 0; i < names.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("account", account);
            values.put("name", names.get(i));
            values.put("sort_order", i);
            database.insert("live_categories", null, values);
        }
    }

    public void clean() {
        getWritableDatabase().delete("live_categories", null, null);
    }
}
