package seven.quranmalayalam.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP one at a time, each into a temporary file renamed to the target when
 * complete, and reports through local broadcasts. ACTION_CANCEL is handled in onStartCommand, so
 * it acts on the running download at once instead of waiting in the queue.
 */
public class FileDownloader extends IntentService {

	// ACTIONS

	public static final String ACTION_CANCEL = "seven.quranmalayalam.music.sh.FileDownloader.action.CANCEL";

	// BROADCAST ACTIONS

	public static final String BROADCAST_DOWNLOADING = "seven.quranmalayalam.music.sh.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "seven.quranmalayalam.music.sh.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "seven.quranmalayalam.music.sh.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "seven.quranmalayalam.music.sh.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "seven.quranmalayalam.music.sh.FileDownloader.broadcast.ERROR";

	// EXTRAS (as in AudioCacheService)

	private static final String EXTRA_TO_PATH = "seven.quranmalayalam.music.sh.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "seven.quranmalayalam.music.sh.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_ACCEPT_HEADER = "seven.quranmalayalam.music.sh.extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP = "seven.quranmalayalam.music.sh.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "seven.quranmalayalam.music.sh.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "seven.quranmalayalam.music.sh.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "seven.quranmalayalam.music.sh.extra.TOTAL_BYTES";

	// TRANSFER

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;
	private static final int BUFFER_SIZE = 16 * 1024;
	/**
	 * PROGRESS is sent at most once per this many bytes or this many ms.
	 */
	private static final long PROGRESS_STEP_BYTES = 64 * 1024;
	private static final long PROGRESS_STEP_MS = 250;

	// CANCELLATION (static: shared by the main thread, the worker and any instance; guarded by LOCK)

	private static final Object LOCK = new Object();
	/**
	 * Latest cancel time per uri. A download requested at or before that time is cancelled; a
	 * later request of the uri is not.
	 */
	private static final Map<String, Long> cancelTimes = new HashMap<String, Long>();
	/**
	 * Uris waiting in the queue, once per request.
	 */
	private static final List<String> queuedUris = new ArrayList<String>();
	private static String runningUri;

	// SERVICE STOP

	/**
	 * Download requests queued or running. A cancel never reaches the queue, so the service stops
	 * itself, with the latest start id, when this falls to zero.
	 */
	private final AtomicInteger pendingCount = new AtomicInteger();
	private volatile int lastStartId;

	// CONSTRUCTORS

	public FileDownloader() {
		super("FileDownloader");
	}

	// LIFE CYCLE EVENTS

	/**
	 * Runs on the main thread before the intent is queued. ACTION_CANCEL is never passed to super:
	 * it only marks the uri, and stops the service only when no download is queued or running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancel(intent);
			if (pendingCount.get() <= 0) {
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		if (intent != null) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromUri != null) {
				synchronized (LOCK) {
					queuedUris.add(fromUri);
				}
			}
		}
		pendingCount.incrementAndGet();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (intent == null) {
				return;
			}
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Only a caller that hands intents straight to this method gets here.
				cancel(intent);
				return;
			}
			download(intent);
		} finally {
			// The queue's own stopSelf uses this intent's start id, which is not the latest
			// when a cancel came after it.
			if (pendingCount.decrementAndGet() <= 0) {
				stopSelf(lastStartId);
			}
		}
	}

	// PRIVATE METHODS

	/**
	 * Marks the uri cancelled. When nothing of it waits or runs, CANCELLED is broadcast at once so
	 * the caller's status does not stay stuck.
	 */
	private void cancel(Intent intent) {
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (fromUri == null) {
			return;
		}
		long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		boolean waiting;
		synchronized (LOCK) {
			Long previous = cancelTimes.get(fromUri);
			if (previous == null || previous < time) {
				cancelTimes.put(fromUri, time);
			}
			waiting = queuedUris.contains(fromUri) || fromUri.equals(runningUri);
		}
		if (!waiting) {
			broadcast(createBroadcast(BROADCAST_CANCELLED, intent));
		}
	}

	private static boolean isCancelled(String fromUri, long requestTime) {
		synchronized (LOCK) {
			Long cancelTime = cancelTimes.get(fromUri);
			return cancelTime != null && cancelTime >= requestTime;
		}
	}

	private void download(Intent request) {
		final String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath = request.getStringExtra(EXTRA_TO_PATH);
		final long requestTime = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
		synchronized (LOCK) {
			queuedUris.remove(fromUri);
			runningUri = fromUri;
		}
		try {

			// CANCELLED WHILE QUEUED.

			if (isCancelled(fromUri, requestTime)) {
				broadcast(createBroadcast(BROADCAST_CANCELLED, request));
				return;
			}

			broadcast(createBroadcast(BROADCAST_DOWNLOADING, request));

			// ALREADY THERE.

			File target = new File(toPath);
			if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
				broadcast(createBroadcast(BROADCAST_DOWNLOADED, request));
				return;
			}

			// DOWNLOAD.

			File partFile = new File(toPath + ".part");
			try {
				if (transfer(request, fromUri, requestTime, partFile)) {
					if (!partFile.renameTo(target)) {
						throw new IOException("Cannot rename " + partFile + " to " + target);
					}
					broadcast(createBroadcast(BROADCAST_DOWNLOADED, request));
				} else {
					partFile.delete();
					broadcast(createBroadcast(BROADCAST_CANCELLED, request));
				}
			} catch (IOException e) {
				partFile.delete();
				String message = e.getMessage();
				if (message == null || message.length() == 0) {
					message = e.getClass().getSimpleName();
				}
				Intent error = createBroadcast(BROADCAST_ERROR, request);
				error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
				broadcast(error);
			}
		} finally {
			synchronized (LOCK) {
				runningUri = null;
				if (!queuedUris.contains(fromUri)) {
					cancelTimes.remove(fromUri);
				}
			}
		}
	}

	/**
	 * Copies the response body into partFile, sending PROGRESS on the way.
	 *
	 * @return false when the download was cancelled.
	 * @throws IOException on a network or file error, a non-2xx answer or a refused content type.
	 */
	private boolean transfer(Intent request, String fromUri, long requestTime, File partFile) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}

			// CHECK THE ANSWER.

			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				String reason = connection.getResponseMessage();
				throw new IOException("HTTP " + code + (reason != null ? " " + reason : ""));
			}
			String contentType = connection.getContentType();
			if (contentType != null) {
				int semicolon = contentType.indexOf(';');
				String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
				ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				if (refused != null) {
					for (String type : refused) {
						if (mimeType.equalsIgnoreCase(type.trim())) {
							throw new IOException("Unacceptable content type " + mimeType.toLowerCase(Locale.US));
						}
					}
				}
			}
			long totalBytes = 0;
			String length = connection.getHeaderField("Content-Length");
			if (length != null) {
				try {
					totalBytes = Long.parseLong(length.trim());
				} catch (NumberFormatException e) {
					totalBytes = 0;
				}
			}

			// COPY.

			File folder = partFile.getParentFile();
			if (folder != null) {
				folder.mkdirs();
			}
			long bytes = 0;
			InputStream in = connection.getInputStream();
			try {
				FileOutputStream out = new FileOutputStream(partFile);
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					long reportedBytes = 0;
					long reportedTime = SystemClock.elapsedRealtime();
					int count;
					while ((count = in.read(buffer)) != -1) {
						if (isCancelled(fromUri, requestTime)) {
							return false;
						}
						out.write(buffer, 0, count);
						bytes += count;
						long now = SystemClock.elapsedRealtime();
						if (bytes - reportedBytes >= PROGRESS_STEP_BYTES || now - reportedTime >= PROGRESS_STEP_MS) {
							broadcastProgress(request, bytes, totalBytes);
							reportedBytes = bytes;
							reportedTime = now;
						}
					}
					out.getFD().sync();
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (totalBytes > 0 && bytes < totalBytes) {
				throw new IOException("Download incomplete: " + bytes + " of " + totalBytes + " bytes");
			}
			if (isCancelled(fromUri, requestTime)) {
				return false;
			}
			broadcastProgress(request, bytes, totalBytes > 0 ? totalBytes : bytes);
			return true;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * A broadcast echoing the request's uri, target path, autoplay flag and intent and cache
	 * file name.
	 */
	private Intent createBroadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		Parcelable autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	private void broadcastProgress(Intent request, long bytes, long totalBytes) {
		Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
		intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
