/*
 * Keeps a list of stream items per account as a JSON array string stored under the account key in
 * one SharedPreferences file. Every change reads the whole list through getFavorites, edits it and
 * writes it all back through write. Subclasses pass their own file name to the protected
 * constructor to keep a separate list.
 */
package iptv.common.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

import iptv.common.core.StreamItem;

/**
 * Favourite playlist items (stalker portal) per account, kept as JSON in SharedPreferences.
 */
public class FavoritesManager {
    public SharedPreferences prefs;

    public FavoritesManager(Context context) {
        this(context, "item_favourites");
    }

    protected FavoritesManager(Context context, String file) {
        prefs = context.getApplicationContext().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public void add(StreamItem item, String account) {
        Vector<StreamItem> items = getFavorites(account);
        // Membership is checked by id, so adding an item whose id is already listed leaves the
        // list unchanged.
        if (!isFavorite(item.id, account)) {
            items.add(item);
            write(items, account);
        }
    }

    public void remove(StreamItem item, String account) {
        Vector<StreamItem> items = getFavorites(account);
        // Walking backwards keeps indices valid while removing, so every entry with that id is
        // removed, not just the first.
        for (int i = items.size() - 1; i >= 0; i--) {
            // String.valueOf makes two null ids compare equal, since both become "null".
            if (String.valueOf(items.get(i).id).equals(String.valueOf(item.id))) {
                items.remove(i);
            }
        }
        // The list is written back even when nothing matched.
        write(items, account);
    }

    public boolean isFavorite(String id, String account) {
        for (StreamItem item : getFavorites(account)) {
            if (String.valueOf(item.id).equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    public Vector<StreamItem> getFavorites(String account) {
        Vector<StreamItem> items = new Vector<>();
        try {
            // An account with nothing stored reads as "[]", giving an empty list.
            JSONArray array = new JSONArray(prefs.getString(account, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                StreamItem item = new StreamItem();
                // Fields missing from the JSON come back as null. JSONObject.put with a null value
                // stores no key, so null fields survive the write and read round trip as null.
                item.id = o.optString("id", null);
                item.name = o.optString("name", null);
                item.url = o.optString("url", null);
                item.description = o.optString("description", null);
                item.logo = o.optString("logo", null);
                item.year = o.optString("year", null);
                item.genre = o.optString("genre", null);
                item.extension = o.optString("extension", null);
                item.mediaId = o.optString("mediaId", null);
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    private void write(Vector<StreamItem> items, String account) {
        JSONArray array = new JSONArray();
        try {
            for (StreamItem item : items) {
                JSONObject o = new JSONObject();
                o.put("id", item.id);
                o.put("name", item.name);
                o.put("url", item.url);
                o.put("description", item.description);
                o.put("logo", item.logo);
                o.put("year", item.year);
                o.put("genre", item.genre);
                o.put("extension", item.extension);
                o.put("mediaId", item.mediaId);
                array.put(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // apply() commits the edit in memory at once and writes it to disk in the background.
        prefs.edit().putString(account, array.toString()).apply();
    }
}
