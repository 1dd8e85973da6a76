package seven.quranmalayalam.music.sh;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: one {@link CacheItem} per file uri (cached flag, file name in the cache
 * directory, status, saved play position). Thread-safe: the main thread and the cache services'
 * worker threads use it. Listeners are called outside the lock.
 */
public class AudioCacheMap {

	public interface DeleteListener {

		void onFileDeleted(String fileUri, String filePath, boolean success);
	}

	// CONSTANTS

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * First int of a written map ("ACM1").
	 */
	private static final int FILE_MAGIC = 0x41434D31;

	// LISTENERS

	public volatile CacheStatusListener statusListener;
	public volatile DeleteListener deleteListener;

	// ENTRIES (guarded by this)

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	// CONSTRUCTORS

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	// QUERIES

	public synchronized boolean contains(String fileUri) {
		return items.containsKey(fileUri);
	}

	/**
	 * @return a copy of the entry, {@link CacheItem#empty()} when absent.
	 */
	public synchronized CacheItem getItem(String fileUri) {
		CacheItem item = items.get(fileUri);
		return item != null ? copy(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String fileUri) {
		CacheItem item = items.get(fileUri);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	public synchronized boolean isCached(String fileUri) {
		CacheItem item = items.get(fileUri);
		return item != null && item.cached;
	}

	/**
	 * @return the saved play position in ms, -1 when there is none.
	 */
	public synchronized int indexOf(String fileUri) {
		CacheItem item = items.get(fileUri);
		return item != null ? item.position : -1;
	}

	/**
	 * @return the full path of the cached file, "" when the uri has no file name.
	 */
	public String getFilePath(String fileUri) {
		String fileName;
		synchronized (this) {
			CacheItem item = items.get(fileUri);
			fileName = item != null ? item.fileName : null;
		}
		return toPath(fileName);
	}

	/**
	 * @return the cache folder on external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/seven.quranmalayalam.music.sh/files/audio_cache").getAbsolutePath();
	}

	/**
	 * @return a stable, file-system safe name for the uri: the SHA-1 of the uri in hex, plus the
	 * extension of its last path segment when it has a plain one.
	 */
	public String createFileName(String fileUri) {
		String name;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(fileUri.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			name = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-1
			throw new IllegalStateException(e);
		}
		String segment = Uri.parse(fileUri).getLastPathSegment();
		if (segment != null) {
			int dot = segment.lastIndexOf('.');
			if (dot >= 0) {
				String extension = segment.substring(dot + 1).toLowerCase(Locale.US);
				if (extension.matches("[a-z0-9]{1,8}")) {
					name += "." + extension;
				}
			}
		}
		return name;
	}

	// CHANGES

	/**
	 * Sets the status; the status listener hears of it only when the status really changes.
	 */
	public void setStatus(String fileUri, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(fileUri);
			changed = item.status != status;
			item.status = status;
		}
		if (changed) {
			notifyStatus(fileUri, status);
		}
	}

	/**
	 * Sets the saved play position (ms) and the status.
	 */
	public void setStatusAt(String fileUri, int positionMs, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(fileUri);
			item.position = positionMs;
			changed = item.status != status;
			item.status = status;
		}
		if (changed) {
			notifyStatus(fileUri, status);
		}
	}

	/**
	 * Sets the saved play position in ms (-1 clears it).
	 */
	public synchronized void setProgress(String fileUri, int positionMs) {
		obtain(fileUri).position = positionMs;
	}

	public synchronized void setCompleted(String fileUri, boolean completed) {
		obtain(fileUri).cached = completed;
	}

	/**
	 * Sets the file name in the cache directory. When the uri held another file that exists,
	 * that file is deleted and the delete listener told; the new file is not cached yet.
	 */
	public void setFileName(String fileUri, String fileName) {
		String oldName;
		synchronized (this) {
			CacheItem item = obtain(fileUri);
			oldName = item.fileName;
			item.fileName = fileName;
			if (oldName != null && !oldName.equals(fileName)) {
				item.cached = false;
			}
		}
		if (oldName != null && oldName.length() > 0 && !oldName.equals(fileName)) {
			String oldPath = toPath(oldName);
			File oldFile = new File(oldPath);
			if (oldFile.exists()) {
				boolean success = oldFile.delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onFileDeleted(fileUri, oldPath, success);
				}
			}
		}
	}

	/**
	 * Takes in the entries of another map: the uris this map lacks are copied; for a shared uri
	 * the more advanced data stays (a cached entry wins, a saved position or a file name fills a
	 * missing one). Each status that changes here is told to the status listener.
	 */
	public void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		List<String> uris = new ArrayList<String>();
		List<CacheItem> others = new ArrayList<CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				uris.add(entry.getKey());
				others.add(copy(entry.getValue()));
			}
		}
		List<String> changedUris = new ArrayList<String>();
		List<CacheItem.CacheStatus> changedStatuses = new ArrayList<CacheItem.CacheStatus>();
		synchronized (this) {
			for (int i = 0; i < uris.size(); i++) {
				String uri = uris.get(i);
				CacheItem theirs = others.get(i);
				CacheItem mine = items.get(uri);
				CacheItem.CacheStatus oldStatus = mine != null ? mine.status : CacheItem.CacheStatus.NONE;
				if (mine == null) {
					mine = theirs;
					items.put(uri, mine);
				} else {
					if (theirs.cached && !mine.cached) {
						mine.cached = true;
						mine.fileName = theirs.fileName;
						mine.status = theirs.status;
					}
					if (mine.position < 0 && theirs.position >= 0) {
						mine.position = theirs.position;
					}
					if ((mine.fileName == null || mine.fileName.length() == 0) && theirs.fileName != null) {
						mine.fileName = theirs.fileName;
					}
				}
				if (mine.status != oldStatus) {
					changedUris.add(uri);
					changedStatuses.add(mine.status);
				}
			}
		}
		for (int i = 0; i < changedUris.size(); i++) {
			notifyStatus(changedUris.get(i), changedStatuses.get(i));
		}
	}

	// FILE FORMAT

	/**
	 * Writes all entries: magic, count, then per entry uri, cached, file name (flag + text),
	 * status name, position.
	 */
	public void write(DataOutputStream out) throws IOException {
		List<String> uris = new ArrayList<String>();
		List<CacheItem> copies = new ArrayList<CacheItem>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				uris.add(entry.getKey());
				copies.add(copy(entry.getValue()));
			}
		}
		out.writeInt(FILE_MAGIC);
		out.writeInt(uris.size());
		for (int i = 0; i < uris.size(); i++) {
			CacheItem item = copies.get(i);
			out.writeUTF(uris.get(i));
			out.writeBoolean(item.cached);
			out.writeBoolean(item.fileName != null);
			if (item.fileName != null) {
				out.writeUTF(item.fileName);
			}
			out.writeUTF(item.status.name());
			out.writeInt(item.position);
		}
		out.flush();
	}

	/**
	 * Replaces the entries with those written by {@link #write(DataOutputStream)}. No listener is
	 * told.
	 */
	public void read(DataInputStream in) throws IOException {
		if (in.readInt() != FILE_MAGIC) {
			throw new IOException("Not an audio cache file");
		}
		int count = in.readInt();
		if (count < 0) {
			throw new IOException("Bad entry count " + count);
		}
		Map<String, CacheItem> read = new LinkedHashMap<String, CacheItem>();
		for (int i = 0; i < count; i++) {
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			item.cached = in.readBoolean();
			item.fileName = in.readBoolean() ? in.readUTF() : null;
			String status = in.readUTF();
			try {
				item.status = CacheItem.CacheStatus.valueOf(status);
			} catch (IllegalArgumentException e) {
				item.status = CacheItem.CacheStatus.NONE;
			}
			item.position = in.readInt();
			read.put(uri, item);
		}
		synchronized (this) {
			items.clear();
			items.putAll(read);
		}
	}

	// PRIVATE METHODS

	/**
	 * The entry of the uri, created when absent. Call holding the lock.
	 */
	private CacheItem obtain(String fileUri) {
		CacheItem item = items.get(fileUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fileUri, item);
		}
		return item;
	}

	private String toPath(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		return getDirectory() + "/" + fileName;
	}

	private void notifyStatus(String fileUri, CacheItem.CacheStatus status) {
		CacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fileUri, status);
		}
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.cached = item.cached;
		copy.fileName = item.fileName;
		copy.status = item.status;
		copy.position = item.position;
		return copy;
	}
}
