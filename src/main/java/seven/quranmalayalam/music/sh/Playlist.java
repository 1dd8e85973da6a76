package seven.quranmalayalam.music.sh;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The tracks of a podcast, the current track and how playback moves from one track to the next.
 * A PlaylistExpander builds a playlist from the track arrays; a PlaylistFile saves and loads one.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** The order of the tracks: MANUAL keeps the order of the track arrays. */
	public enum OrderType { MANUAL }

	/** Why next() is called: the user asked for it, or the current track ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** One day: a saved playlist older than this is stale. */
	private static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L;

	// SHUFFLE

	private static final Random random = new Random();

	// FIELDS

	public String id;
	public String name;
	public String title;
	public String subtitle;
	public String description;
	public String artwork;
	public String source;
	public String folder;
	public String detailActivityName;
	public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public OrderType orderType = OrderType.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public long maxAge = DEFAULT_MAX_AGE;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	/** Index of the current track, -1 when there is none. */
	private int currentIndex = -1;

	// CONSTRUCTORS

	private Playlist() {
	}

	/**
	 * The playlist that file has loaded.
	 */
	public Playlist(PlaylistFile file, Context context) {

		Playlist saved = file.playlist;

		id = saved.id;
		name = saved.name;
		title = saved.title;
		subtitle = saved.subtitle;
		description = saved.description;
		artwork = saved.artwork;
		source = saved.source;
		folder = saved.folder;
		detailActivityName = saved.detailActivityName;
		items = new ArrayList<AudioItem>(saved.items);
		shuffleMode = saved.shuffleMode;
		orderType = saved.orderType;
		repeatMode = saved.repeatMode;
		maxAge = saved.maxAge;
		setCurrentIndex(saved.currentIndex);
	}

	// STATIC METHODS

	/**
	 * Prepares the playlists for use: seeds the shuffle order afresh.
	 */
	public static void prepare() {

		random.setSeed(System.nanoTime());
	}

	/**
	 * Whether the playlist is built from the track arrays, which Podcast9608_PlaylistManager
	 * expands in the background and saves.
	 */
	public static boolean isExpandable(Context context) {

		return context.getResources().getStringArray(R.array.Podcast9608_track_files).length > 0;
	}

	// ITEMS

	public int size() {
		return (items != null) ? items.size() : 0;
	}

	public boolean isValidIndex(int i) {
		return (i >= 0) && (i < size());
	}

	/** The item at i, null when i is not valid. */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	/** The uri of the item at i, null when i is not valid. */
	public String getUri(int i) {

		AudioItem item = getItem(i);
		return (item != null) ? item.uri : null;
	}

	/** The index of the first item with this uri, -1 when there is none. */
	public int indexOf(String uri) {

		int count = size();
		for (int i = 0; i < count; i++) {
			AudioItem item = items.get(i);
			if ((item != null) && (uri != null) && uri.equals(item.uri)) return i;
		}
		return -1;
	}

	// CURRENT TRACK

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Sets the current track; an index that is not valid clears it to -1. */
	public void setCurrentIndex(int i) {
		currentIndex = isValidIndex(i) ? i : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int i) {
		return isValidIndex(i) && (i == currentIndex);
	}

	/**
	 * Whether other is the same playlist (same id), whatever its contents.
	 */
	public boolean isSameAs(Playlist other) {
		return (other != null) && ObjectUtils.areEqual(id, other.id);
	}

	/**
	 * Moves to the next track. An ended track repeats under ONE_TRACK; SHUFFLE picks another
	 * track at random; at the end of the list playback wraps around unless repeat is OFF.
	 *
	 * @return The new current index, or -1 at the end (the current index is then unchanged).
	 */
	public int next(AdvanceReason reason) {

		int count = size();
		if (count == 0) return -1;

		int index;
		if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			index = currentIndex;
		}
		else if ((shuffleMode == ShuffleMode.SHUFFLE) && (count > 1)) {
			if (isValidIndex(currentIndex)) {
				// ANY TRACK BUT THE CURRENT ONE.
				index = random.nextInt(count - 1);
				if (index >= currentIndex) index++;
			}
			else {
				index = random.nextInt(count);
			}
		}
		else {
			index = currentIndex + 1;
			if (index >= count) {
				if (repeatMode == RepeatMode.OFF) return -1;
				index = 0;
			}
		}

		currentIndex = index;
		return index;
	}

	/**
	 * Moves to the previous track, wrapping to the last one unless repeat is OFF.
	 *
	 * @return The new current index, or -1 at the start (the current index is then unchanged).
	 */
	public int previous() {

		int count = size();
		if (count == 0) return -1;

		int index = currentIndex - 1;
		if (!isValidIndex(currentIndex)) {
			index = 0;
		}
		else if (index < 0) {
			if (repeatMode == RepeatMode.OFF) return -1;
			index = count - 1;
		}

		currentIndex = index;
		return index;
	}

	/**
	 * Builds a playlist from the track arrays. Expanding reads the metadata (duration, date,
	 * artist, album) of every remote file, so it is slow and may be cancelled from another thread.
	 */
	public static class PlaylistExpander {

		public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

		public volatile ExpandState state = ExpandState.PENDING;

		public String source;
		public String detailActivityName;
		public String title;
		public String subtitle;
		public String description;
		public String artwork;
		public OrderType orderType = OrderType.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String id;
		private final String name;
		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean cancelled;

		/**
		 * A playlist owned by context: its class name is the id, its simple name the name.
		 */
		public PlaylistExpander(Context context) {

			this(context.getClass().getName(), context.getClass().getSimpleName());
		}

		public PlaylistExpander(String id, String name) {

			this.id = id;
			this.name = name;
		}

		/**
		 * Expands the tracks of the R.array.Podcast9608_track_* arrays.
		 */
		public PlaylistExpander withTracks(Context context) {

			Resources res = context.getResources();
			return expand(res.getStringArray(R.array.Podcast9608_track_files),
					res.getStringArray(R.array.Podcast9608_track_titles),
					res.getStringArray(R.array.Podcast9608_track_descriptions),
					res.getStringArray(R.array.Podcast9608_track_types));
		}

		/**
		 * Adds one item per file, then reads the metadata of each remote file that is not a live
		 * stream. Stops between items once cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {

			if (cancelled) return this;
			state = ExpandState.RUNNING;

			for (int i = 0; i < files.length; i++) {
				// An empty or missing description is none, so the episode shows its stand-in text.
				String description = entry(descriptions, i);
				items.add(new AudioItem(files[i], entry(titles, i), description.isEmpty() ? null : description,
						AudioItem.TrackType.parse(entry(trackTypes, i))));
			}

			// READ THE METADATA.

			for (AudioItem item : items) {
				if (cancelled) break;
				if (item.type == AudioItem.TrackType.REMOTE) readMetadata(item);
			}

			state = cancelled ? ExpandState.CANCELLED : ExpandState.DONE;
			return this;
		}

		public Playlist build() {

			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.title = title;
			playlist.subtitle = subtitle;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.source = source;
			// Assets of the playlist live in the folder named by its source.
			playlist.folder = source;
			playlist.detailActivityName = detailActivityName;
			playlist.orderType = orderType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<AudioItem>(items);
			return playlist;
		}

		public void cancel() {

			cancelled = true;
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		private static String entry(String[] values, int i) {
			return ((values != null) && (i < values.length)) ? values[i] : "";
		}

		/**
		 * Reads duration, date, artist and album of a remote file. An item whose metadata cannot
		 * be read keeps what it has.
		 */
		private static void readMetadata(AudioItem item) {

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(item.uri, new HashMap<String, String>());

				String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (duration != null) {
					// MILLISECONDS TO SECONDS, ROUNDED.
					item.duration = (int) ((Long.parseLong(duration.trim()) + 500L) / 1000L);
				}
				String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
				if (date != null) item.date = date;
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				if (artist != null) item.artist = artist;
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				if (album != null) item.album = album;
			}
			catch (RuntimeException e) {
				// NO METADATA FOR THIS ITEM.
			}
			finally {
				try {
					retriever.release();
				}
				catch (IOException e) {
					// NOTHING LEFT TO FREE.
				}
			}
		}
	}

	/**
	 * A playlist saved as JSON in the app's files, with the time it was written.
	 */
	public static class PlaylistFile {

		public enum FileState { LOADING, SAVING, CANCELLED, ERROR, DONE }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile FileState state;
		/** When the playlist was written (System.currentTimeMillis()). */
		public long timestamp;

		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {

			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return (state == FileState.CANCELLED);
		}

		/**
		 * Reads the playlist from the app's file filename. Returns early, keeping CANCELLED, when
		 * cancelled meanwhile.
		 *
		 * @throws java.io.FileNotFoundException When there is no such file.
		 * @throws IOException When the file cannot be read or parsed (state ERROR).
		 */
		public void load(Context context, String filename) throws IOException {

			if (isCancelled()) return;
			state = FileState.LOADING;

			String text;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						if (isCancelled()) return;
						bytes.write(buffer, 0, n);
					}
				}
				finally {
					in.close();
				}
				text = bytes.toString("UTF-8");
			}
			catch (IOException e) {

				if (!isCancelled()) state = FileState.ERROR;
				throw e;
			}

			try {
				JSONObject json = new JSONObject(text);
				Playlist loaded = fromJson(json);
				long loadedTimestamp = json.getLong("timestamp");

				if (isCancelled()) return;
				playlist = loaded;
				timestamp = loadedTimestamp;
				state = FileState.DONE;
			}
			catch (JSONException | IllegalArgumentException e) {

				if (!isCancelled()) state = FileState.ERROR;
				throw new IOException("Bad playlist file " + filename, e);
			}
		}

		/**
		 * Writes the playlist as UTF-8 JSON, stamped with the current time.
		 */
		public void write(DataOutputStream out) throws IOException {

			timestamp = System.currentTimeMillis();
			try {
				out.write(toJson().toString().getBytes("UTF-8"));
			}
			catch (JSONException e) {
				throw new IOException("Cannot write the playlist", e);
			}
		}

		// JSON

		private JSONObject toJson() throws JSONException {

			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("title", playlist.title);
			json.put("subtitle", playlist.subtitle);
			json.put("description", playlist.description);
			json.put("artwork", playlist.artwork);
			json.put("source", playlist.source);
			json.put("folder", playlist.folder);
			json.put("detailActivityName", playlist.detailActivityName);
			json.put("shuffleMode", nameOf(playlist.shuffleMode));
			json.put("orderType", nameOf(playlist.orderType));
			json.put("repeatMode", nameOf(playlist.repeatMode));
			json.put("maxAge", playlist.maxAge);
			json.put("currentIndex", playlist.currentIndex);

			JSONArray array = new JSONArray();
			int count = playlist.size();
			for (int i = 0; i < count; i++) {
				AudioItem item = playlist.items.get(i);
				JSONObject o = new JSONObject();
				o.put("uri", item.uri);
				o.put("title", item.title);
				o.put("description", item.description);
				o.put("artist", item.artist);
				o.put("album", item.album);
				o.put("date", item.date);
				o.put("duration", item.duration);
				o.put("type", nameOf(item.type));
				array.put(o);
			}
			json.put("items", array);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {

			Playlist p = new Playlist();
			p.id = stringOf(json, "id");
			p.name = stringOf(json, "name");
			p.title = stringOf(json, "title");
			p.subtitle = stringOf(json, "subtitle");
			p.description = stringOf(json, "description");
			p.artwork = stringOf(json, "artwork");
			p.source = stringOf(json, "source");
			p.folder = stringOf(json, "folder");
			p.detailActivityName = stringOf(json, "detailActivityName");
			p.shuffleMode = json.isNull("shuffleMode") ? null : ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.orderType = json.isNull("orderType") ? null : OrderType.valueOf(json.getString("orderType"));
			p.repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
			p.maxAge = json.getLong("maxAge");

			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem();
				item.uri = stringOf(o, "uri");
				item.title = stringOf(o, "title");
				item.description = stringOf(o, "description");
				item.artist = stringOf(o, "artist");
				item.album = stringOf(o, "album");
				item.date = stringOf(o, "date");
				item.duration = o.getInt("duration");
				item.type = o.isNull("type") ? null : AudioItem.TrackType.valueOf(o.getString("type"));
				p.items.add(item);
			}
			p.setCurrentIndex(json.getInt("currentIndex"));
			return p;
		}

		private static String nameOf(Enum<?> value) {
			return (value != null) ? value.name() : null;
		}

		/** The string under key, null when it is absent (JSON leaves out null values). */
		private static String stringOf(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
