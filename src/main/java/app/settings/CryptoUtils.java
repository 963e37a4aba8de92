package app.settings;

/**
 * Stands where the app's concealed-string decoder was. The address SettingActivity asks for
 * stays concealed: nothing is decoded, the text is handed back as it is, and the request that
 * uses it fails into its error listener.
 */
public class CryptoUtils {

    public static String decrypt(String concealed, byte[] key) {
        return concealed;
    }
}
