package seven.quranmalayalam.music.sh;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an audio item the phone's ringtone, notification sound or alarm sound: copies the audio
 * to the public folder of that kind, adds it to the media store and sets it as the default.
 * Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "seven.quranmalayalam.music.sh.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "seven.quranmalayalam.music.sh.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
	 */
	public static final String EXTRA_RINGTONE_TYPE = "seven.quranmalayalam.music.sh.SetRingtoneService.RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = "seven.quranmalayalam.music.sh.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "seven.quranmalayalam.music.sh.SetRingtoneService.ERROR";

	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = ACTION_ERROR;
		try {
			AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

			// Since Android 10 the media store writes the file; before, the app copies it to the
			// public folder and adds its path.
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					? addToMediaStore(audioItem, folder, type)
					: addToMediaStore(copyToSoundsDirectory(audioItem, folder, type), audioItem, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = ACTION_RINGTONE_SET;
		} catch (Exception e) {
			// Any failure (no storage, no network, no WRITE_SETTINGS permission) ends in ERROR.
			e.printStackTrace();
		}

		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	// COPY

	private static String directoryOf(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
			default: return Environment.DIRECTORY_RINGTONES;
		}
	}

	private File copyToSoundsDirectory(AudioItem audioItem, String folder, int type) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create " + directory);
		}
		File file = new File(directory, fileNameOf(audioItem));
		InputStream in = openAudio(audioItem, folder);
		try {
			copy(in, new FileOutputStream(file));
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * Copies in to out and closes both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The item's audio: downloaded for a remote item, from the assets folder for an asset, else
	 * the local file (a path or a file:/content: uri).
	 */
	private InputStream openAudio(AudioItem audioItem, String folder) throws IOException {
		if (audioItem.isRemote()) {
			HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + audioItem.uri);
			}
			return connection.getInputStream();
		}
		if (audioItem.isAsset()) {
			String fileName = audioItem.uri;
			if (folder != null && folder.length() > 0) fileName = folder + "/" + fileName;
			return getAssets().open(fileName);
		}
		if (audioItem.uri.startsWith("/")) {
			return new FileInputStream(audioItem.uri);
		}
		InputStream in = getContentResolver().openInputStream(Uri.parse(audioItem.uri));
		if (in == null) throw new IOException("Cannot open " + audioItem.uri);
		return in;
	}

	/**
	 * The last segment of the item's uri with only safe characters, e.g. "episode_1.mp3".
	 */
	private static String fileNameOf(AudioItem audioItem) {
		String name = Uri.parse(audioItem.uri).getLastPathSegment();
		if (name == null || name.length() == 0) name = audioItem.title + ".mp3";
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	// MEDIA STORE

	/**
	 * The media store columns of a sound of the given type in a file of the given name.
	 */
	private static ContentValues soundValues(String fileName, AudioItem audioItem, int type) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
		if (mimeType == null) mimeType = "audio/mpeg";

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	/**
	 * Since Android 10 (scoped storage): a new entry in the type's public folder, the audio
	 * written through the store. The store names a repeated file name apart.
	 */
	private Uri addToMediaStore(AudioItem audioItem, String folder, int type) throws IOException {
		InputStream in = openAudio(audioItem, folder);
		String fileName = fileNameOf(audioItem);
		ContentValues values = soundValues(fileName, audioItem, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));

		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			in.close();
			throw new IOException("Media store refused " + fileName);
		}
		try {
			copy(in, resolver.openOutputStream(uri));
		} catch (IOException e) {
			in.close();
			resolver.delete(uri, null, null);
			throw e;
		}
		return uri;
	}

	private Uri addToMediaStore(File file, AudioItem audioItem, int type) throws IOException {
		String path = file.getAbsolutePath();
		ContentValues values = soundValues(file.getName(), audioItem, type);
		values.put(MediaStore.MediaColumns.DATA, path);

		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// A file set before keeps its row; the store takes one row per path, so it is replaced.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = resolver.insert(contentUri, values);
		if (uri == null) throw new IOException("Media store refused " + path);
		return uri;
	}
}
