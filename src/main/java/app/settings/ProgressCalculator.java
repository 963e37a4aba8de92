package app.settings;

/**
 * Converts playback and programme times to the 0..100 bars the screens show, and formats times.
 */
public class ProgressCalculator {

    /** elapsed / total as a percentage, 0..100; 0 when the total is unknown. */
    public int calculate(long elapsedMs, long totalMs) {
        if (totalMs <= 0) {
            return 0;
        }
        return (int) Math.max(0, Math.min(100, elapsedMs * 100 / totalMs));
    }

    /** The position in ms that a 0..100 bar value stands for. */
    public int progressToPosition(int percent, long totalMs) {
        return (int) (totalMs * percent / 100);
    }

    /** "h:mm:ss", or "m:ss" under an hour. */
    public String formatTime(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
