package seven.quranmalayalam.music.sh;

/**
 * Shows the track info dialog of a live stream once its listener stats have arrived.
 */
public class ShoutcastCallback {
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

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
	public void onStatsReceived(final ListenerStats stats) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showStats(stats);
			}
		});
	}

	private void showStats(ListenerStats stats) {
		String newLine = System.getProperty("line.separator");

		if (stats != ListenerStats.empty()) {
			String song = stats.getCurrentSong();
			activity.trackInfoTitle = song.length() > 0 ? audioItem.title + newLine + newLine + song : audioItem.title;

			// A non-zero status is shown as online.
			String s = activity.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
			s += activity.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine;
			s += activity.getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine;
			s += activity.getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine;
			s += activity.getString(R.string.metadata_bitrate, stats.bitrate);
			activity.trackInfoShoutcast = s;
		}
		else {
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;

		// The stream has now been queried; the activity asks again only for another uri.
		activity.lastHtml = audioItem.uri;
		activity.infoTask = null;
		activity.trackInfoItem = null;

		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		activity.showingTrackInfo = true;
		activity.showDialog(DIALOG_TRACK_INFO);
	}
}
