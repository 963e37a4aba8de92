package app.util;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Small text, logging and time helpers shared by the screens.
 */
public class StringUtils {

    /** Whether a category title marks adult content, in any case. */
    public static boolean isAdultTitle(String title) {
        String t = title.toLowerCase();
        return t.contains("adult") || t.contains("xxx") || t.contains("porn") || t.contains("18+");
    }

    /** An "added" date (MM-dd-yyyy HH:mm:ss) in ms, or null when it is missing or does not parse. */
    public static Long parseAddedDate(String date) {
        if (date == null) return null;
        try {
            return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").parse(date).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    /** A rating as a number, or null when it is missing or not numeric. */
    public static Double parseRating(String rating) {
        if (rating == null) return null;
        try {
            return Double.parseDouble(rating.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** Highest first, with missing values after all others, so a sort stays consistent. */
    public static <T extends Comparable<T>> int compareDescMissingLast(T a, T b) {
        if (a == null && b == null) return 0;
        if (a == null) return 1;
        if (b == null) return -1;
        return b.compareTo(a);
    }

    public static boolean textEquals(EditText editText, String text) {
        return editText.getText().toString().equals(text);
    }

    public static boolean isEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    public static boolean textMatches(EditText editText, String text) {
        return editText.getText().toString().trim().equals(text);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static void logValue(StringBuilder builder, int value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void logEvent(String first, int firstValue, String second, int secondValue, String tag) {
        Log.d(tag, first + firstValue + second + secondValue);
    }

    /** Fills the metrics from the display and starts a log line with them. */
    public static StringBuilder displayLog(Display display, DisplayMetrics metrics, String text) {
        display.getMetrics(metrics);
        return new StringBuilder().append(text).append(metrics.densityDpi).append(" ").append(metrics.widthPixels)
                .append("x").append(metrics.heightPixels).append(" ");
    }

    public static void setNumberedTitle(StringBuilder prefix, String name, TextView view) {
        view.setText(prefix.append(name).toString());
    }

    public static boolean containsEntry(StringBuilder prefix, String id, Vector<String> entries) {
        return entries.contains(prefix.append(id).toString());
    }

    /** (h + m + s) seconds in the given unit. */
    public static long sumMillis(long hours, long minutes, long seconds, long unit) {
        return (hours + minutes + seconds) * unit;
    }

    /** Seconds left of a day after h + m + s seconds. */
    public static long daySpan(long hours, long minutes, long seconds, long day) {
        return day - (hours + minutes + seconds);
    }

    /** h + m + s seconds plus a day, in the given unit. */
    public static long daySpanMillis(long hours, long minutes, long seconds, long day, long unit) {
        return (hours + minutes + seconds + day) * unit;
    }

    public static void logWith(VolleyError error, StringBuilder builder, String tag) {
        Log.d(tag, builder.append(error).toString());
    }

    public static Map<String, String> headerMap(String name, String value) {
        Map<String, String> headers = new HashMap<>();
        headers.put(name, value);
        return headers;
    }

    public static String concatPath(StringBuilder builder, String first, String separator, String last) {
        return builder.append(first).append(separator).append(last).toString();
    }
}
