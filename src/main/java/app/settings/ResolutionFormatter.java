package app.settings;

/**
 * The quality label of a video width.
 */
public class ResolutionFormatter {

    public static String format(int width) {
        if (width >= 3840) {
            return "4K";
        } else if (width >= 1920) {
            return "FHD";
        } else if (width >= 1280) {
            return "HD";
        }
        return "SD";
    }
}
