/*
 * Builds a context whose resources use a chosen language: wrap reads the saved code and hands it
 * to setLocale, which also makes that locale the JVM default.
 */
package app.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the language chosen in settings (prefs "stblanguagepref"/"stblanguageis") to a context.
 */
public class LocaleHelper {

    public static Context wrap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("stblanguagepref", Context.MODE_PRIVATE);
        // Falls back to "en" when no language has been saved yet.
        return setLocale(context, prefs.getString("stblanguageis", "en"));
    }

    public static Context setLocale(Context context, String code) {
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        // Works on a copy, so the passed context's own configuration stays as it was.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Layout direction follows the locale, so right-to-left languages mirror the layout.
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }
}
