/*
 * Shows each language's name beside a radio button and checks the entry whose code equals the code
 * saved in the "stblanguagepref" preferences; the caller's row layout must contain both
 * language_name and language_selected.
 */
package app.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import app.settings.model.LanguageEntry;

import com.matrix.store4k.R;

import java.util.Vector;

/**
 * The languages to choose from; the one stored under "stblanguageis" is marked.
 */
public class LanguageAdapter extends ArrayAdapter<LanguageEntry> {
    /**
     * This is the same vector handed to ArrayAdapter, and getView reads entries from it by
     * position.
     */
    public Vector<LanguageEntry> languages;
    public int rowLayout;

    public LanguageAdapter(Context context, int rowLayout, Vector<LanguageEntry> languages) {
        super(context, rowLayout, languages);
        this.languages = languages;
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        }
        LanguageEntry language = languages.get(position);
        // The preference is read again for every row, so a choice saved elsewhere shows up the
        // next time the list redraws; when nothing is stored, only the entry whose code is exactly
        // "en" is checked.
        String current = getContext().getSharedPreferences("stblanguagepref", Context.MODE_PRIVATE).getString("stblanguageis", "en");
        ((TextView) convertView.findViewById(R.id.language_name)).setText(language.name);
        ((RadioButton) convertView.findViewById(R.id.language_selected)).setChecked(language.code.equals(current));
        return convertView;
    }
}
