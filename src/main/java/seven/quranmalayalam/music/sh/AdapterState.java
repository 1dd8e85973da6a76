package seven.quranmalayalam.music.sh;

/**
 * The cache state a list adapter shows for each file.
 */
public interface AdapterState {

	/**
	 * @return the saved play position of the file in ms, -1 when there is none.
	 */
	int getIndex(String fileUri);

	CacheItem.CacheStatus getStatus(String fileUri);
}
