package seven.quranmalayalam.music.sh;

/**
 * What a SHOUTcast server tells of a live stream.
 */
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats();

	/**
	 * Non-zero while the stream has a source (online).
	 */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/**
	 * In kbit/s.
	 */
	public int bitrate;
	public String currentSong;

	/**
	 * The song now playing; "" when unknown.
	 */
	public String getCurrentSong() {
		return currentSong != null ? currentSong : "";
	}

	/**
	 * The one instance meaning "no stats"; callers compare it by reference.
	 */
	public static ListenerStats empty() {
		return EMPTY;
	}
}
