package seven.quranmalayalam.music.sh;

/**
 * Told when the cache status of a file changes.
 */
public interface CacheStatusListener {

	void onStatusChanged(String fileUri, CacheItem.CacheStatus status);
}
