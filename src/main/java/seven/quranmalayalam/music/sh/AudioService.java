package seven.quranmalayalam.music.sh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. A track plays from the audio cache when its
 * file is there, otherwise it is streamed; local files and assets play directly. The screens bind
 * to the service, hand it their playlist and drive it with the action intents; it tells them what
 * happens through local broadcasts.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	// ACTIONS

	private static final String ACTION_PLAY = "seven.quranmalayalam.music.sh.audio.action.PLAY";
	private static final String ACTION_PAUSE = "seven.quranmalayalam.music.sh.audio.action.PAUSE";
	private static final String ACTION_STOP = "seven.quranmalayalam.music.sh.audio.action.STOP";
	private static final String ACTION_PREV = "seven.quranmalayalam.music.sh.audio.action.PREV";
	private static final String ACTION_NEXT = "seven.quranmalayalam.music.sh.audio.action.NEXT";

	// EXTRAS

	private static final String EXTRA_TRACK_INDEX = "seven.quranmalayalam.music.sh.extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_TO = "seven.quranmalayalam.music.sh.extra.SEEK_TO";
	private static final String EXTRA_PLAYER_TYPE = "seven.quranmalayalam.music.sh.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "seven.quranmalayalam.music.sh.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "seven.quranmalayalam.music.sh.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "seven.quranmalayalam.music.sh.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "seven.quranmalayalam.music.sh.extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = "seven.quranmalayalam.music.sh.extra.FILE";
	private static final String EXTRA_SEEK_POSITION = "seven.quranmalayalam.music.sh.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "seven.quranmalayalam.music.sh.extra.ERROR_MESSAGE";

	// BROADCASTS

	private static final String BROADCAST_STATE_CHANGED = "seven.quranmalayalam.music.sh.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "seven.quranmalayalam.music.sh.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "seven.quranmalayalam.music.sh.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "seven.quranmalayalam.music.sh.broadcast.ERROR";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "seven.quranmalayalam.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED";

	/**
	 * The cache file that both screens make active; its map holds the downloaded files.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String PREFS_NAME = "seven.quranmalayalam.music.sh.SoundBoardActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final long POSITION_INTERVAL = 1000;

	/**
	 * The running service, so the playlist manager's static calls can reach it. Null while none
	 * runs.
	 */
	private static volatile AudioService instance;

	public int playerType;
	public volatile PlaybackState state = PlaybackState.Stopped;
	public int currentTrack = -1;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * True once the player has reported onPrepared. A pause while preparing only sets the state,
	 * and onPrepared then does not start.
	 */
	private boolean prepared;
	private int seekOnPrepared;
	private boolean streaming;
	private boolean playingFromCache;
	private boolean activePlayer;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private String nowPlayingText;
	private int lastStartId;

	// A play request that waits for its playlist to be loaded.
	private boolean waitingForPlaylist;
	private String pendingPlaylistId;
	private int pendingTrack = -1;
	private int pendingSeek;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Broadcasts the position about once a second while playing.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing && player != null && prepared) {
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	// PLAYER LISTENERS

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mp != player) return;
			prepared = true;
			if (seekOnPrepared > 0) {
				mp.seekTo(seekOnPrepared);
				broadcastPosition(seekOnPrepared);
			}
			seekOnPrepared = 0;
			// Paused while preparing: stay paused at the prepared position.
			if (state == PlaybackState.Paused) return;
			mp.start();
			recordCacheStatus(currentItem, streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING, -1);
			setState(PlaybackState.Playing);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player) return;
			AudioItem finished = currentItem;
			releasePlayer(CacheItem.CacheStatus.STOPPED, false);
			// A finished track starts from the beginning next time.
			recordCacheStatus(finished, CacheItem.CacheStatus.STOPPED, 0);
			// The repeat mode decides: the same track, the next one, the first after the last, or
			// -1 to stop.
			int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
			if (next != -1 && playlist.isValidIndex(next)) {
				prepareTrack(next, 0);
			}
			else {
				setState(PlaybackState.Stopped);
				stopSelf(lastStartId);
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp != player) return true;
			failTrack();
			// Handled, so no onCompletion follows.
			return true;
		}
	};

	// STATIC METHODS

	/**
	 * Called by the playlist manager (on its worker thread) when it has loaded a playlist.
	 */
	public static void onPlaylistLoaded(Playlist loaded) {
		deliverPlaylist(loaded);
	}

	/**
	 * Called by the playlist manager (on its worker thread) when it has expanded a playlist.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		deliverPlaylist(expanded);
	}

	private static void deliverPlaylist(final Playlist delivered) {
		final AudioService service = instance;
		if (service == null || delivered == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				service.takeLoadedPlaylist(delivered);
			}
		});
	}

	// LIFE CYCLE

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (intent == null) return START_NOT_STICKY;
		if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			waitingForPlaylist = false;
			stop();
		}
		else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				int index = playlist.previous();
				if (playlist.isValidIndex(index)) prepareTrack(index, 0);
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				int index = playlist.next(Playlist.AdvanceReason.MANUAL);
				if (playlist.isValidIndex(index)) {
					prepareTrack(index, 0);
				}
				else {
					stop();
				}
			}
		}
		// "...audio.action.START" only brings the service to life.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer(CacheItem.CacheStatus.STOPPED, true);
		handler.removeCallbacksAndMessages(null);
		if (state != PlaybackState.Stopped) {
			state = PlaybackState.Stopped;
			if (playlist != null) playlist.state = state;
		}
		if (instance == this) instance = null;
		super.onDestroy();
	}

	// PUBLIC METHODS

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes a playlist. The service's repeat mode and state are applied to it, and the loaded
	 * track keeps its index when the new playlist holds it, unless playback has stopped.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		if (newPlaylist != null) {
			newPlaylist.repeatMode = repeatMode;
			newPlaylist.state = state;
			// Once stopped, no track is loaded to keep.
			if (currentItem != null && state != PlaybackState.Stopped) {
				if (!newPlaylist.isValidIndex(currentTrack) || !currentItem.matches(newPlaylist.getItem(currentTrack))) {
					currentTrack = newPlaylist.indexOf(currentItem.uri);
				}
				if (newPlaylist.isValidIndex(currentTrack)) {
					newPlaylist.setCurrentIndex(currentTrack);
				}
			}
		}
		playlist = newPlaylist;
	}

	/**
	 * Marks this player as the one the screen uses; isActive reports it while a track is loaded.
	 */
	public void setActivePlayer(boolean active) {
		activePlayer = active;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isActive() {
		return activePlayer && player != null;
	}

	public boolean isStreaming() {
		return player != null && streaming;
	}

	public boolean isPlayingFromCache() {
		return player != null && playingFromCache;
	}

	/**
	 * The position in ms, or -1 when no track is loaded. While preparing it is the position
	 * playback will start from.
	 */
	public int getCurrentPosition() {
		if (player == null || state == PlaybackState.Stopped) return -1;
		if (!prepared) return seekOnPrepared;
		return player.getCurrentPosition();
	}

	/**
	 * The duration in ms: the player's once prepared, else the item's own.
	 */
	public int getDuration() {
		if (player != null && prepared) {
			int duration = player.getDuration();
			if (duration > 0) return duration;
		}
		return (currentItem != null) ? currentItem.duration * 1000 : 0;
	}

	/**
	 * The loaded (or last loaded) track; an empty item when there has been none.
	 */
	public AudioItem getCurrentItem() {
		return (currentItem != null) ? currentItem : AudioItem.empty();
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		if (playlist != null && playlist.shuffleMode != null) return playlist.shuffleMode;
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) playlist.repeatMode = mode;
	}

	public void seekTo(int ms) {
		if (player == null) return;
		if (prepared) {
			player.seekTo(ms);
		}
		else {
			seekOnPrepared = ms;
		}
		broadcastPosition(ms);
	}

	public String getNowPlayingText() {
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}
		return getString(R.string.no_track);
	}

	// PLAYBACK

	private void handlePlay(Intent intent) {
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		waitingForPlaylist = false;

		boolean noPlaylist = playlist == null || playlist.size() == 0;
		boolean otherPlaylist = !noPlaylist && playlistId != null && !playlistId.equals(playlist.id);
		if ((noPlaylist || otherPlaylist) && loadIntent != null) {
			// The playlist manager loads the playlist and hands it over in onPlaylistLoaded.
			waitingForPlaylist = true;
			pendingPlaylistId = playlistId;
			pendingTrack = trackIndex;
			pendingSeek = seekTo;
			try {
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e) {
				waitingForPlaylist = false;
			}
			return;
		}
		if (noPlaylist) return;
		play(trackIndex, seekTo);
	}

	private void takeLoadedPlaylist(Playlist loaded) {
		if (!waitingForPlaylist) return;
		if (pendingPlaylistId != null && !pendingPlaylistId.equals(loaded.id)) return;
		// A playlist with no tracks has nothing to play; wait for one that has.
		if (loaded.size() == 0) return;
		waitingForPlaylist = false;
		setPlaylist(loaded);
		play(pendingTrack, pendingSeek);
	}

	/**
	 * Plays a track of the playlist; an invalid index means the current one, else the first. The
	 * current track resumes when paused and keeps on when already playing.
	 */
	private void play(int trackIndex, int seekTo) {
		if (!playlist.isValidIndex(trackIndex)) trackIndex = playlist.getCurrentIndex();
		if (!playlist.isValidIndex(trackIndex)) trackIndex = 0;
		if (!playlist.isValidIndex(trackIndex)) return;

		boolean sameTrack = player != null && trackIndex == currentTrack && AudioItem.same(currentItem, playlist.getItem(trackIndex));
		if (sameTrack && state == PlaybackState.Paused) {
			playlist.setCurrentIndex(trackIndex);
			if (prepared) {
				player.start();
				recordCacheStatus(currentItem, streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING, -1);
				setState(PlaybackState.Playing);
			}
			else {
				// Still preparing: onPrepared starts it.
				setState(PlaybackState.Preparing);
			}
		}
		else if (sameTrack && (state == PlaybackState.Playing || state == PlaybackState.Preparing)) {
			setState(state);
		}
		else {
			prepareTrack(trackIndex, seekTo);
		}
	}

	/**
	 * Opens a track in a new player and prepares it; onPrepared starts it.
	 */
	private void prepareTrack(int index, int seekTo) {
		releasePlayer(CacheItem.CacheStatus.STOPPED, true);
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		boolean trackChanged = index != currentTrack;
		currentTrack = index;
		currentItem = item;
		if (trackChanged) broadcastTrackChanged(index);
		updateNowPlayingText();

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		prepared = false;
		seekOnPrepared = (seekTo > 0) ? seekTo : 0;
		try {
			openDataSource(item);
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException e) {
			failTrack();
		}
		catch (IllegalArgumentException e) {
			failTrack();
		}
		catch (IllegalStateException e) {
			failTrack();
		}
		catch (SecurityException e) {
			failTrack();
		}
	}

	/**
	 * Local files and assets play their own file; a remote item plays its cached file when the
	 * cache holds it, else it is streamed.
	 */
	private void openDataSource(AudioItem item) throws IOException {
		streaming = false;
		playingFromCache = false;
		if (item.isAsset()) {
			String path = (playlist.folder != null && playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri;
			AssetFileDescriptor afd = getAssets().openFd(path);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally {
				afd.close();
			}
		}
		else if (item.isLocalFile()) {
			Uri uri = Uri.parse(item.uri);
			player.setDataSource("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
		}
		else {
			String cachedPath = getCachedFilePath(item.uri);
			if (cachedPath != null) {
				player.setDataSource(cachedPath);
				playingFromCache = true;
			}
			else {
				player.setDataSource(item.uri);
				streaming = true;
			}
		}
	}

	/**
	 * The path of the cached file of a uri, or null when the cache does not hold it.
	 */
	private String getCachedFilePath(String uri) {
		AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
		if (map != null && map.isCached(uri)) {
			String path = map.getFilePath(uri);
			if (path != null && path.length() > 0 && new File(path).exists()) return path;
		}
		return null;
	}

	private void pause() {
		if (player == null) return;
		if (state == PlaybackState.Playing) {
			player.pause();
			recordCacheStatus(currentItem, CacheItem.CacheStatus.PAUSED, player.getCurrentPosition());
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing) {
			recordCacheStatus(currentItem, CacheItem.CacheStatus.PAUSED, seekOnPrepared);
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer(CacheItem.CacheStatus.STOPPED, true);
		setState(PlaybackState.Stopped);
		stopSelf(lastStartId);
	}

	/**
	 * The player failed to open, prepare or play the current track: report it and stop.
	 */
	private void failTrack() {
		AudioItem item = currentItem;
		releasePlayer(CacheItem.CacheStatus.ERROR, false);
		String name = "";
		if (item != null) name = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_message, name));
		sendLocalBroadcast(intent);
		setState(PlaybackState.Stopped);
	}

	/**
	 * Releases the player, recording the given status for the loaded item, with its position when
	 * savePosition is set.
	 */
	private void releasePlayer(CacheItem.CacheStatus status, boolean savePosition) {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			int position = -1;
			if (savePosition) position = prepared ? player.getCurrentPosition() : seekOnPrepared;
			player.release();
			player = null;
			prepared = false;
			recordCacheStatus(currentItem, status, position);
		}
		streaming = false;
		playingFromCache = false;
	}

	/**
	 * Records the item's status, and its position when not negative, in the active cache map.
	 */
	private void recordCacheStatus(AudioItem item, CacheItem.CacheStatus status, int position) {
		AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
		if (map == null || item == null || item.uri == null) return;
		if (position >= 0) map.setProgress(item.uri, position);
		map.setStatus(item.uri, status);
	}

	// BROADCASTS

	private void setState(PlaybackState newState) {
		state = newState;
		// A stopped service plays no track; the playlist's current index still names the last one.
		if (newState == PlaybackState.Stopped) currentTrack = -1;
		if (playlist != null) playlist.state = newState;
		handler.removeCallbacks(positionTicker);
		if (newState == PlaybackState.Playing) handler.postDelayed(positionTicker, POSITION_INTERVAL);

		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendLocalBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_FILE, (currentItem != null) ? currentItem.uri : null);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		sendLocalBroadcast(intent);
	}

	private void broadcastTrackChanged(int index) {
		Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
		intent.putExtra(EXTRA_TRACK_INDEX, index);
		sendLocalBroadcast(intent);
	}

	private void updateNowPlayingText() {
		String text = getNowPlayingText();
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			sendLocalBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		}
	}

	private void sendLocalBroadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
