/*
 * Keeps favourite keys per section in SharedPreferences, as one JSON array string stored under the
 * current AppData.section. add and remove read the whole array, change it and write it back, which
 * keeps the order of addition and each key once. getAll filters the array to keys that start with
 * AppConfig.serverMessage, so each server sees only its own entries.
 */
package app.settings.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.Vector;

import app.settings.AppConfig;
import app.settings.AppData;

/**
 * The favourites of the open section (AppData.section): keys are serverMessage + id or name, in
 * the order they were added.
 */
public class FavouritesStore {
    public SharedPreferences prefs;

    public FavouritesStore(Context context) {
        this(context, "favourites_store");
    }

    /**
     * The file name lets HistoryStore reuse this logic in a separate preferences file.
     */
    protected FavouritesStore(Context context, String file) {
        prefs = context.getApplicationContext().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /** The keys of the current server, oldest first. */
    public Vector<String> getAll() {
        Vector<String> keys = new Vector<>();
        for (String key : read()) {
            if (key.startsWith(AppConfig.serverMessage)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public void add(String key) {
        Vector<String> keys = read();
        // A duplicate key is ignored and nothing is written.
        if (!keys.contains(key)) {
            keys.add(key);
            write(keys);
        }
    }

    public void remove(String key) {
        Vector<String> keys = read();
        if (keys.remove(key)) {
            write(keys);
        }
    }

    private Vector<String> read() {
        Vector<String> keys = new Vector<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(AppData.section, "[]"));
            for (int i = 0; i < array.length(); i++) {
                keys.add(array.getString(i));
            }
        } catch (Exception e) {
            // A stored value that is not a JSON array of strings yields only the keys read before
            // the error, possibly none.
            e.printStackTrace();
        }
        return keys;
    }

    private void write(Vector<String> keys) {
        prefs.edit().putString(AppData.section, new JSONArray(keys).toString()).apply();
    }
}
