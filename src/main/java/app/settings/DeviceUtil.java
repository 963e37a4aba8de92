package app.settings;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * This device's MAC addresses (Wi-Fi and Ethernet). Android 11+ hides hardware addresses; then a
 * stable address is made from the device's ANDROID_ID.
 */
public class DeviceUtil {

    /** {Wi-Fi MAC, Ethernet MAC}; the Ethernet entry is left out when there is none. */
    public static String[] getMacAddresses(Context context) {
        String ethernet = getEthernetMac();
        String wifi = getMacAddress(context);
        return ethernet.isEmpty() ? new String[]{wifi} : new String[]{wifi, ethernet};
    }

    public static String getMacAddress(Context context) {
        String mac = interfaceMac("wlan0");
        if (!mac.isEmpty()) {
            return mac;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(androidId).getBytes("UTF-8"));
            digest[0] = (byte) ((digest[0] | 0x02) & 0xFE); // locally administered, unicast
            return toMac(digest);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getEthernetMac() {
        return interfaceMac("eth0");
    }

    /** Upper case, ':'-separated. */
    public static String formatMac(String mac) {
        return mac.replace("%3A", ":").replace("-", ":").toUpperCase(Locale.US);
    }

    private static String interfaceMac(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
            return address == null || address.length < 6 ? "" : toMac(address);
        } catch (Exception e) {
            return "";
        }
    }

    private static String toMac(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            builder.append(i == 0 ? "" : ":").append(String.format("%02X", bytes[i]));
        }
        return builder.toString();
    }
}
