package seven.quranmalayalam.music.sh;

import android.widget.Toast;

/**
 * Ends a track info lookup whose file could not be opened: closes the waiting dialog and says
 * so.
 */
public class FileErrorHandler implements Runnable {
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private final Podcast9608 activity;
	private final AudioItem audioItem;

	public FileErrorHandler(Podcast9608 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, activity.getString(R.string.error_could_not_open_file, audioItem.title), Toast.LENGTH_LONG).show();
	}
}
