package seven.quranmalayalam.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map from the app's files and registers it with
 * {@link AudioCacheService#registerMap(String, AudioCacheMap)} under its file name.
 */
public class AudioCacheLoader extends IntentService {

	// BROADCAST ACTIONS

	public static final String BROADCAST_LOADED = "seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.ERROR";

	// EXTRAS (as in AudioCacheService)

	private static final String EXTRA_FILENAME = "seven.quranmalayalam.music.sh.extra.FILENAME";

	// CONSTRUCTORS

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	// STATIC METHODS

	/**
	 * Reads the map saved in the app's file of that name.
	 */
	static AudioCacheMap loadMap(Context context, String filename) throws IOException {
		File file = context.getFileStreamPath(filename);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(in);
			return map;
		} finally {
			in.close();
		}
	}

	// LIFE CYCLE EVENTS

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
		String result;
		if (!getFileStreamPath(filename).exists()) {
			result = BROADCAST_FILE_NOT_FOUND;
		} else {
			try {
				AudioCacheService.registerMap(filename, loadMap(this, filename));
				result = BROADCAST_LOADED;
			} catch (IOException e) {
				result = BROADCAST_ERROR;
			}
		}

		// BROADCAST RESULT.

		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
