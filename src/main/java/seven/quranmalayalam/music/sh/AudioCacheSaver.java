package seven.quranmalayalam.music.sh;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name to the app's file of that name. Started
 * as a foreground service, so it shows a small notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

	// BROADCAST ACTIONS

	public static final String BROADCAST_SAVED = "seven.quranmalayalam.music.sh.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "seven.quranmalayalam.music.sh.AudioCacheSaver.broadcast.ERROR";

	// EXTRAS (as in AudioCacheService)

	private static final String EXTRA_FILENAME = "seven.quranmalayalam.music.sh.extra.FILENAME";

	// NOTIFICATION

	/**
	 * The channel AudioCacheService creates.
	 */
	static final String CHANNEL_ID = "audio_cache";
	private static final int NOTIFICATION_ID = 0x41435331;

	// CONSTRUCTORS

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// STATIC METHODS

	/**
	 * Writes the map to the app's file of that name through a temporary file in the same folder,
	 * so a failed write leaves the old file whole.
	 */
	static void saveMap(Context context, String filename, AudioCacheMap map) throws IOException {
		File target = context.getFileStreamPath(filename);
		File temp = File.createTempFile(filename + ".save", ".tmp", target.getParentFile());
		try {
			FileOutputStream fileOut = new FileOutputStream(temp);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileOut));
			try {
				map.write(out);
				out.flush();
				fileOut.getFD().sync();
			} finally {
				out.close();
			}
			if (!temp.renameTo(target)) {
				throw new IOException("Cannot rename " + temp + " to " + target);
			}
		} finally {
			if (temp.exists()) {
				temp.delete();
			}
		}
	}

	/**
	 * A small notification on the audio cache channel for a foreground start.
	 */
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, CHANNEL_ID)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	// LIFE CYCLE EVENTS

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService: go foreground at once.
		startForeground(NOTIFICATION_ID, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = BROADCAST_ERROR;
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if (map != null) {
			try {
				saveMap(this, filename, map);
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				result = BROADCAST_ERROR;
			}
		}

		// BROADCAST RESULT.

		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
