package seven.quranmalayalam.music.sh;

import android.content.Context;

/**
 * One entry of the audio cache: whether the file of a uri is downloaded, the name of that file,
 * its status and the saved play position.
 */
public class CacheItem {

	/**
	 * The status of a cache entry, shown in the list rows and on the episode screen.
	 */
	public enum CacheStatus {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR;

		/**
		 * The text shown for this status; empty for NONE.
		 */
		public String getLabel(Context context) {

			int resId;
			switch (this) {
				case QUEUED: resId = R.string.status_queued; break;
				case DOWNLOADING: resId = R.string.status_downloading; break;
				case DOWNLOADED: resId = R.string.status_downloaded; break;
				case READY: resId = R.string.status_ready; break;
				case PLAYING: resId = R.string.status_playing; break;
				case STREAMING: resId = R.string.status_streaming; break;
				case PAUSED: resId = R.string.status_paused; break;
				case STOPPED: resId = R.string.status_stopped; break;
				case CANCELLED: resId = R.string.status_cancelled; break;
				case ERROR: resId = R.string.status_error; break;
				default: return "";
			}
			return context.getString(resId);
		}
	}

	// FIELDS

	/** True when the file is completely downloaded. */
	public boolean cached;
	/** Name of the file in the cache directory; null when none was given. */
	public String fileName;
	public CacheStatus status = CacheStatus.NONE;
	/** Saved play position in milliseconds, -1 when none. */
	public int position = -1;

	// STATIC METHODS

	/**
	 * An entry for a uri the cache does not hold.
	 */
	public static CacheItem empty() {

		return new CacheItem();
	}
}
