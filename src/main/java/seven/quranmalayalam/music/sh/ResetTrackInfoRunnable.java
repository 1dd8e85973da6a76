package seven.quranmalayalam.music.sh;

/**
 * Ends a track info lookup that has no item: closes the waiting dialog and forgets the lookup.
 */
public class ResetTrackInfoRunnable implements Runnable {
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private final Podcast9608 activity;

	public ResetTrackInfoRunnable(Podcast9608 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.showingTrackInfo = false;
	}
}
