/*
 * Holds process-wide settings as public static fields: session state such as credentials, login
 * flags and tokens, API path suffixes, service endpoint URLs, remote key codes and the parent
 * password. No field is final, so any code may read or reassign any of them at any time, and
 * values last only as long as the process because nothing here saves them. For example,
 * ParentPasswordClickListener compares its input against parentPassword and then overwrites it,
 * while saving the new value to shared preferences itself.
 */
package app.settings;

/**
 * Global static settings and service endpoints shared across the app.
 */
public class AppConfig {
    public  static String appVersion           = "1.0";
    /**
     * Parsed as base 16 when the class initializes; a malformed string here would make class
     * initialization fail with an exception.
     */
    public  static int appCode            =  Integer.parseInt("1D", 16);
    public  static String username             = "";
    /**
     * Has no initializer, so it starts as null; isActive likewise starts false, and retryCount and
     * maxRetries start at 0.
     */
    public  static String password;
    /**
     * All four API paths hold the same suffix; they are separate fields so each can be reassigned
     * on its own.
     */
    public  static String playerApiPath        = "/player_api.php";
    public  static String liveApiPath          = "/player_api.php";
    public  static String vodApiPath           = "/player_api.php";
    public  static String seriesApiPath        = "/player_api.php";
    public  static boolean isLoggedIn            = false;
    public  static boolean isActive;
    public  static String loginToken           = null;
    public  static String macAddress;
    public  static int streamPort           = 16555;
    public  static int retryCount;
    public  static int maxRetries;
    /**
     * 168 hours is seven days (7 × 24); nothing in this class applies the limit.
     */
    public  static int cacheLifetimeHours  = 168;
    public  static long lastSyncTime       = 0;
    public  static int pageIndex        = 0;
    public  static int selectedCategoryId  = -1;

    public  static String timeZone             = "Europe/Luxembourg";
    public  static String portalName           = "";
    public  static String portalBaseUrl        = "";
    public  static String selectedPortal           = "";
    public  static String contactEmail         = "";
    public  static String serverMessage        = "";

    public  static String apiToken             = "";
    public  static String deviceKey            = "";

    public  static String iboDomain            = "";

    public  static int httpRedirectCode    = 301;

    /**
     * Default value that ParentPasswordClickListener checks the old-password field against, until
     * a successful change replaces it.
     */
    public  static String parentPassword       = "0000";

    // Device/Remote Key Codes
    public static int   keyCodeCapsLock       =     Integer.parseInt("73", 16);
    /**
     * Like the key code above, parsed from a base-16 string when the class initializes.
     */
    public  static int keyCodeEquals        =     Integer.parseInt("46", 16);

    /**
     * Plain decimal ints that any code can reassign at runtime.
     */
    public  static int keyCodeMediaPlayPause = 126;
    public  static int keyCodeMediaPause      =     127;
    public  static int keyCodeMediaStop       =     86;
    public  static int keyCodeMediaFastForward  =    90;
    public  static int keyCodeMediaRewind     =     89;
    public  static int keyCodeMediaNext      =        87;
    public static int keyCodeMediaPrevious  =       88;

    // API Endpoints
    public  static String defaultPanelUrl = "https://portal.example";
    public  static String matrixApiPath        = "/api/matrix.php";
    public  static String platformName         = "android";
    public  static String pendingUpdateUrl      = "";
    public  static String secretKey       = "YOUR_SECRET_KEY";
    public static String contactDetailUrl         = "https://player-api.example/api/media/contact_detail";
    public  static String apkVersionUrl = "https://player-api.example/api/media/apk/version/";
    public  static String domainUrl = "https://player-api.example/api/media/domain_Url";
    public  static String updateRequestUrl = "http://updates.example/iptv/update/updaterequest2/";

    public  static String pendingMessage = "";

    static {
        // These parsed values are not kept.
        Integer.parseInt("DA", 16);
        // Each of these calls runs once, when the class first initializes, and could only affect
        // startup by throwing on a malformed string.
        Integer.parseInt("70", 16);
        Integer.parseInt("40", 16);
    }

}
