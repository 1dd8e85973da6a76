package seven.quranmalayalam.music.sh;

/**
 * How the episode screen plays a remote episode: streamed, or downloaded into the cache first.
 * The default play mode preference stores these names.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
