package seven.quranmalayalam.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of an audio file in the app's assets. Params: the
 * asset's descriptor, which the task closes.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final RemoteCallback callback;
	private AudioItem metadata;

	public LocalTrackInfoTask(RemoteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor fd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			metadata = RemoteTrackInfoTask.readMetadata(retriever);
		} catch (RuntimeException e) {
			// The file could not be read: the dialog shows what the playlist knows.
			e.printStackTrace();
			metadata = new AudioItem();
		} finally {
			RemoteTrackInfoTask.release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onMetadataReceived(metadata);
	}
}
