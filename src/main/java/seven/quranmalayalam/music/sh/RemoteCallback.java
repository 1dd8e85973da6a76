package seven.quranmalayalam.music.sh;

import android.text.format.DateUtils;

import java.util.Date;

/**
 * Shows the track info dialog of a file once its tags have been read.
 */
public class RemoteCallback {
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private final Podcast9608 activity;
	private final AudioItem audioItem;

	public RemoteCallback(Podcast9608 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * metadata holds the file's title, artist, album and date tags, null where missing. May be
	 * called from any thread.
	 */
	public void onMetadataReceived(final AudioItem metadata) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMetadata(metadata);
			}
		});
	}

	private void showMetadata(AudioItem metadata) {
		// The playlist's title stands in for a file without a title tag.
		activity.trackInfoTitle = isEmpty(metadata.title) ? audioItem.title : metadata.title;
		activity.trackInfoArtist = isEmpty(metadata.artist) ? "" : metadata.artist;
		activity.trackInfoAlbum = isEmpty(metadata.album) ? "" : metadata.album;
		activity.trackInfoYear = formatYear(metadata.date);
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;

		activity.infoTask = null;
		activity.trackInfoItem = null;

		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		activity.showingTrackInfo = true;
		activity.showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * A year tag ("2003") as it is; a full date tag (e.g. "20240115T100000.000Z") as a readable
	 * date; text that is no date as it is.
	 */
	private String formatYear(String date) {
		if (isEmpty(date)) return "";
		if (date.matches("\\d{4}")) return date;
		Date parsed = DateParser.parse(date);
		if (parsed == null) return date;
		return DateUtils.formatDateTime(activity, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
