package seven.quranmalayalam.music.sh;

/**
 * The state of the playlist work done by Podcast9608_PlaylistManager (load, expand, save). The
 * manager keeps its name in its shared preferences and sends it with its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
