package seven.quranmalayalam.music.sh;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a remote audio file. Params: the file's url.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
	private final RemoteCallback callback;
	private AudioItem metadata;

	public RemoteTrackInfoTask(RemoteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			metadata = readMetadata(retriever);
		} catch (RuntimeException e) {
			// The file could not be read: the dialog shows what the playlist knows.
			e.printStackTrace();
			metadata = new AudioItem();
		} finally {
			release(retriever);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onMetadataReceived(metadata);
	}

	/**
	 * The retriever's tags in an item's title, artist, album and date (the year tag, else the
	 * date tag); null where a tag is missing.
	 */
	static AudioItem readMetadata(MediaMetadataRetriever retriever) {
		AudioItem metadata = new AudioItem();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (metadata.date == null) {
			metadata.date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		return metadata;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
