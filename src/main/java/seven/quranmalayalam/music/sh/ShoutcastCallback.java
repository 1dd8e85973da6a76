package seven.quranmalayalam.music.sh;

/**
 * Shows the track info dialog of a live stream once its listener stats have arrived.
 */
public class ShoutcastCallback {
	private final Podcast9608 activity;
	private final AudioItem audioItem;

	public ShoutcastCallback(Podcast9608 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * stats is ListenerStats.empty() when the server gave none; the dialog then shows the title
	 * alone. May be called from any thread.
	 */
	public void onStatsReceived(ListenerStats stats) {
		// A stream whose stats page gave nothing is not queried again; the activity asks only
		// for another uri.
		if (stats == ListenerStats.empty()) activity.lastHtml = audioItem.uri;
		activity.showTrackInfoDialog(audioItem, stats);
	}
}
