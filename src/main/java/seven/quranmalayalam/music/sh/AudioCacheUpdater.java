package seven.quranmalayalam.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the active one: the uri becomes
 * cached and DOWNLOADED with the downloaded file's name, and the file is saved. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	// ACTIONS

	public static final String ACTION_SET_DOWNLOADED = "seven.quranmalayalam.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED";

	// BROADCAST ACTIONS

	public static final String BROADCAST_SAVED = "seven.quranmalayalam.music.sh.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "seven.quranmalayalam.music.sh.AudioCacheUpdater.broadcast.ERROR";

	// EXTRAS (as in AudioCacheService)

	private static final String EXTRA_KEY = "seven.quranmalayalam.music.sh.extra.KEY";
	private static final String EXTRA_PATH = "seven.quranmalayalam.music.sh.extra.PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "seven.quranmalayalam.music.sh.extra.AUDIO_CACHE_FILENAME";

	// NOTIFICATION

	private static final int NOTIFICATION_ID = 0x41435532;

	// CONSTRUCTORS

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	// LIFE CYCLE EVENTS

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService: go foreground at once.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		final String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		final String fromUri = intent.getStringExtra(EXTRA_KEY);
		final String toPath = intent.getStringExtra(EXTRA_PATH);
		String result;
		try {

			// THE MAP OF THAT CACHE FILE: REGISTERED, ELSE SAVED, ELSE NEW.

			AudioCacheMap map = AudioCacheService.getMap(cacheFilename);
			if (map == null) {
				if (getFileStreamPath(cacheFilename).exists()) {
					map = AudioCacheLoader.loadMap(this, cacheFilename);
				} else {
					map = new AudioCacheMap(null);
				}
			}

			// RECORD THE DOWNLOAD AND SAVE.

			map.setFileName(fromUri, new File(toPath).getName());
			map.setCompleted(fromUri, true);
			map.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.saveMap(this, cacheFilename, map);
			result = BROADCAST_SAVED;
		} catch (IOException e) {
			result = BROADCAST_ERROR;
		}

		// BROADCAST RESULT.

		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
		broadcast.putExtra(EXTRA_KEY, fromUri);
		broadcast.putExtra(EXTRA_PATH, toPath);
		broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		Parcelable autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
