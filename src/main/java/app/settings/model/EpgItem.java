package app.settings.model;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

/**
 * One programme of a channel's short EPG (get_short_epg epg_listings), with its start and end as
 * "HH:mm" in the device's time zone.
 */
public class EpgItem {
    public String title;
    public String description;
    public String startTime;
    public String endTime;

    private static final DateTimeFormatter LISTING = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Reads a listing whose times are in the server's zone; null when it can't be read.
     * The calendar, today and date format of the callers are not needed for the conversion.
     */
    public static EpgItem parse(JSONObject listing, ZoneId serverZone, ZoneId deviceZone, Calendar calendar,
                                DateTimeFormatter timeFormat, String today, DateTimeFormatter dateFormat) {
        try {
            EpgItem item = texts(listing);
            item.startTime = LocalDateTime.parse(listing.getString("start"), LISTING).atZone(serverZone)
                    .withZoneSameInstant(deviceZone).format(timeFormat);
            item.endTime = LocalDateTime.parse(listing.getString("end"), LISTING).atZone(serverZone)
                    .withZoneSameInstant(deviceZone).format(timeFormat);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /** For Android before 8: the listing's times as they are, formatted with timeFormat. */
    public static EpgItem parseLegacy(JSONObject listing, SimpleDateFormat timeFormat) {
        try {
            SimpleDateFormat listingFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            EpgItem item = texts(listing);
            item.startTime = timeFormat.format(listingFormat.parse(listing.getString("start")));
            item.endTime = timeFormat.format(listingFormat.parse(listing.getString("end")));
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /** Title and description come Base64-encoded. */
    private static EpgItem texts(JSONObject listing) {
        EpgItem item = new EpgItem();
        item.title = new String(Base64.decode(listing.optString("title"), Base64.DEFAULT), StandardCharsets.UTF_8);
        item.description = new String(Base64.decode(listing.optString("description"), Base64.DEFAULT), StandardCharsets.UTF_8);
        return item;
    }
}
