package seven.quranmalayalam.music.sh;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times and download sizes.
 */
public class TimeFormatter {

	/**
	 * A time in ms as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String formatTime(int ms) {
		return formatSeconds(ms / 1000L);
	}

	/**
	 * A duration in seconds, in the same form as formatTime.
	 */
	public static String formatDuration(int seconds) {
		return formatSeconds(seconds);
	}

	/**
	 * Fills format's two %s with the short sizes of bytes and total, e.g. "1.2 MB" and "5.0 MB".
	 */
	public static String formatProgress(Context context, long bytes, long total, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
	}

	/**
	 * Fills format's %s with the short size of bytes.
	 */
	public static String formatSize(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * A byte count in KiB, as an int for a ProgressBar. Two counts converted alike keep their
	 * ratio.
	 */
	public static int toProgressValue(long bytes) {
		return (int) Math.min(bytes / 1024L, Integer.MAX_VALUE);
	}

	private static String formatSeconds(long totalSeconds) {
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
