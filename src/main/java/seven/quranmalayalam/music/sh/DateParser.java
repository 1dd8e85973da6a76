package seven.quranmalayalam.music.sh;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates found in feeds and audio files.
 */
public class DateParser {

	/**
	 * Tried in order; the first that reads the whole text wins. A form without a zone is read in
	 * the local zone. "yyyy" comes last, as it would also read "20240115" as a year.
	 */
	private static final String[] PATTERNS = {
		// RFC 822 (RSS pubDate), e.g. "Tue, 10 Jun 2003 04:00:00 GMT" or "... +0200".
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy",
		"d MMM yyyy",
		// ISO 8601, e.g. "2024-01-15T10:00:00Z" (the Z is rewritten to +0000 first).
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mmZ",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy-MM",
		// MediaMetadataRetriever's date, e.g. "20240115T100000.000Z".
		"yyyyMMdd'T'HHmmss.SSSZ",
		"yyyyMMdd'T'HHmmssZ",
		"yyyyMMdd'T'HHmmss",
		"yyyyMMdd",
		// A plain year, e.g. "2003".
		"yyyy"
	};

	/**
	 * The date in text, or null when no known form reads it.
	 */
	public static Date parse(String text) {
		if (text == null) return null;
		String s = text.trim();
		// ISO zones: "Z" becomes "+0000" and "+01:00" becomes "+0100", the forms Z reads.
		if (s.matches(".*\\d[Zz]")) {
			s = s.substring(0, s.length() - 1) + "+0000";
		}
		else if (s.matches(".*T.*[+-]\\d\\d:\\d\\d")) {
			s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
		}

		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		return null;
	}
}
