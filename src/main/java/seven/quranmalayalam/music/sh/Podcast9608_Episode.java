/*
 * Shows a single podcast episode from a playlist and lets the user play, pause, stream, download,
 * cancel, delete, rewind and share it, while reflecting playback and cache state on screen.
 * onStart resolves the playlist and track, binds to AudioService and AudioCacheService, and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters. The
 * service connections and receivers feed into loadTrack, refreshPlaybackUi and
 * updateDownloadMenuItems, which redraw the seek bar, times, status text, play/pause buttons and
 * menu items. playlist and trackIndex pick the episode; both service references are null until
 * bound and again after onStop, so most paths check them first.
 */
package seven.quranmalayalam.music.sh;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast9608_Episode extends AndromoActivity {

	/**
	 * Ids for the long-press context menu; onCreateContextMenu adds items under these ids and
	 * onContextItemSelected dispatches on them.
	 */
	private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ID_STREAM = 14;
	private static final int CONTEXT_MENU_ID_PLAY = 15;
	private static final int CONTEXT_MENU_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_STOP = 17;
	private static final int CONTEXT_MENU_ID_REWIND = 18;
	private static final int CONTEXT_MENU_ID_DELETE = 19;

	/**
	 * True only after audioServiceConnection received a live service; cleared on disconnect and in
	 * onStop.
	 */
	private boolean serviceConnected;
	/**
	 * Set when bindService is called, so onStart does not bind a second time while a bind is
	 * pending, and onStop knows an unbind is owed.
	 */
	private boolean bindRequested;

	/**
	 * Set in the cache connection callback even if the binder's service reference was null;
	 * cacheBindRequested plays the same role as bindRequested.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Position of this activity's class within R.array.activity_000_classes, found in onCreate and
	 * passed to ActivityNames.getName; stays -1 if no entry matches.
	 */
	int classIndex = -1;
	/**
	 * Playlist index of the shown episode, -1 when none is loaded; loadTrack sets it only after
	 * the item is found, and onCreate restores it from the "Track" key.
	 */
	private int trackIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * Flipped by each blinkTask run to alternate the current-time text between visible and
	 * invisible while paused.
	 */
	private boolean statusBlinkVisible;

	/**
	 * Only assigned when the theme supplies a background other than 0xffffffff.
	 */
	private int backgroundColor;
	private boolean showShareItem = true;
	/**
	 * Colour applied to the play/pause icons and text views; applyTintColor replaces it, and keeps
	 * this starting value when no toolbar theme attribute resolves.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Static, so shared by every instance; gates the download entries in both the context menu and
	 * the options menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Mode used by the play button and the Play context item; onStart reloads it from
	 * PodcastPreferences on every start so preference changes take effect.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Captured in onCreateOptionsMenu and null before that, which is why every updater null-checks
	 * them.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;

	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;

	/**
	 * Kept as fields so setPlayPauseVisibility can swap the buttons area between these two
	 * listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private static AccessChecker accessChecker = new AccessChecker();
	/**
	 * Non-null only between onStart and onStop; the null checks in onStart keep each receiver
	 * registered once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Reconciles this screen's playlist with whatever the service is already playing when the bind
	 * completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; if that reference is empty the
			// callback returns without marking the connection live.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			if (audioService == null)
				return;
			// We have become connected to the service.
			serviceConnected = true;

			refreshPlaybackUi();

			// Order of cases: an empty service takes our playlist; an equal playlist is adopted
			// from the service so index and state are shared; a different playlist replaces the
			// service's only when it is not preparing, playing or paused, otherwise the service
			// keeps playing its own.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
						servicePlaylist.state != AudioService.PlaybackState.Playing &&
						servicePlaylist.state != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The goto-current-track item depends on whether the playlists match, so the
				// options menu is rebuilt after reconciliation.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// When the shown track is the service's current one and is paused, the time
					// text starts blinking to mark the pause.
					if (playlist.getCurrentIndex() == trackIndex &&
							audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentAudioItem = playlist.getCurrentItem();
						if (currentAudioItem != null && currentAudioItem.matches(audioService.getCurrentItem()))
							startStatusBlink();
					}
				}
			} else {
				// With no playlist of our own, adopt the service's only if it was started with
				// player type 2 and names this activity, either exactly through detailActivityName
				// or by the playlist name appearing in the class name, then show its current
				// track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 &&
						audioService.playerType == 2) {
					String activityClassName = getClass().getName();
					if (activityClassName.equals(servicePlaylist.detailActivityName) || activityClassName.contains(servicePlaylist.name)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Only the playback flag and reference are cleared here; bindRequested stays set until
		// onStop unbinds.
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Points the cache service at the shared cache file, merges this podcast's own cache file into
	 * it, then refreshes status, saved position and download menu items for the shown episode.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast9608_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);

						// When this track is the one the service is playing, the saved position is
						// not restored, since refreshPlaybackUi and progressUpdater already show
						// the live position.
						boolean playing = false;
						if (audioService != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.currentTrack == trackIndex) {
							playing = true;
						}
						if (!playing) {
							restoreSavedPosition(audioItem.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each run shows or hides the current-time text and flips statusBlinkVisible; startStatusBlink
	 * posts it through the task's handler and interval, and stopStatusBlink removes it and forces
	 * the text visible.
	 */
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(
						statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays; the seek bar moves only when this screen's
	 * track is the service's current track.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlaylistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = isPlaylistActive & audioService.currentTrack == trackIndex;

				if (isCurrentTrack) {
					int position = audioService.getCurrentPosition();

					// A position of 0 or less is shown as 0:00 rather than formatted.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Reposting only while playing ends the loop on pause or stop; onStop nulls
				// seekBar, which also ends it.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			playWithMode(playMode);
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pausePlayback();
		}
	}

	@Override
	protected boolean isChildActivity() {
		return true;
	}
	
	@Override
	public String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast9608_activity_title);
	}

	/**
	 * Access is checked against the "none" level through the shared static checker.
	 */
	@Override
	protected boolean isAccessAllowed() {
		return accessChecker.isAllowed(this, "none");
	}

	@Override
	protected void setupContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void refreshAds() {
		super.refreshAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A background of 0xffffffff leaves the control and header backgrounds untouched; the tint is
	 * always passed on.
	 */
	@Override
	protected void applyThemeColors(int background, int tint) {
		if (background != 0xffffffff) {
			backgroundColor = background;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(backgroundColor);

			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(backgroundColor);
		}

		applyTintColor(tint);
	}

	/**
	 * 0xffffffff means take the foreground colour from the toolbar theme; if that attribute does
	 * not resolve, tintColor keeps its previous value. Any other value is used as given.
	 */
	private void applyTintColor(int color) {
		if (color == 0xffffffff) {
			final int toolbarThemeAttribute = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeAttribute != 0) {
				Context themedContext = ThemeUtils.createThemedContext(this, toolbarThemeAttribute);
				color = ThemeUtils.getForegroundColor(themedContext);
				tintColor = color;
			}
		} else {
			tintColor = color;
		}

		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(tintColor);

		TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(tintColor);

		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(tintColor);

		TextView trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(tintColor);

		TextView dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(tintColor);
	}

	@Override
	public void onBackPressed() {

		// finish is called before the superclass handles back, so the activity closes even if the
		// parent's back handling would do something else.
		finish();

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setupToolbar();

		// The controls are inflated from episode_controls into the stub; with NO_ID the inflated
		// root keeps the id from its own layout instead of taking the stub's id.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null)
				musicControls.setVisibility(View.GONE);
		}

		// Each button is registered for the context menu, so a long press opens the episode
		// actions built in onCreateContextMenu.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Scans the class list, prefixing each entry with the package name and comparing it with
		// this podcast's full class name; the labelled break leaves both loops at the first match.
		// The outer loop runs once for the single array.
		if (classIndex == -1) {
			int[] classesArrays = { R.array.activity_000_classes };
			this_loop:
			for (int i = 0; i <= 0; ++i) {
				int classesArrayId = classesArrays[i];
				String[] classesArray = getResources().getStringArray(classesArrayId);
				String packageName = getPackageName() + ".";
				int k = 0;
				for (String className : classesArray) {
					className = packageName + className;

					if ("seven.quranmalayalam.music.sh.Podcast9608".equals(className)) {
						classIndex = k;
						break this_loop;
					}

					++k;
				}
			}
		}

		// On a fresh instance playlist is still null here, since onStart fills it, so only
		// trackIndex is restored and onStart loads that track.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// Runs only if playlist was already set before onCreate; otherwise onStart reads
		// TRACK_INDEX from the intent.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast9608_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing 0xFFFFFFFF makes applyTintColor resolve the toolbar theme's foreground colour.
		applyTintColor(0xFFFFFFFF);
	}

	/**
	 * Builds the long-press menu only when the cache service is bound and a playlist is loaded.
	 * Remote, uncached episodes get download, cancel, stream, pause and stop as their status
	 * allows; local or cached ones get play, pause and stop. Rewind and delete are added in either
	 * case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() &&
					!audioCacheService.isCached(getCurrentFile())) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					// "Download and play"
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);

					// "Download"
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					// "Cancel Download"
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFile());
					canStream =
							status != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING &&
							status != CacheItem.CacheStatus.PAUSED;
				}

				if (canStream) {
					// "Stream"
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackActive() &&
						audioService.isPlaying()) {
					// "Pause"
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() &&
					(audioService.isPlaying() || audioService.isPaused())) {
					// "Stop"
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service, isCurrentTrackActive is false, so the negation is true and Play
				// is always added; the short-circuit keeps audioService.isPlaying from being
				// reached.
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						// "Play"
						addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						// "Play"
						addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackActive() &&
							audioService.isPlaying()) {
						// "Pause"
						addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() &&
						(audioService.isPlaying() || audioService.isPaused())) {
						// "Stop"
						addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only once the seek bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				// "Rewind"
				addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
			}

			// The outer check guarantees audioCacheService is non-null here.
			if (audioCacheService.isCached(getCurrentFile())) {
				// "Delete"
				addMenuItemIfAbsent(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already present in the menu, so each action appears at most once however the menu
	 * was prefilled.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResourceId) {
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResourceId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case CONTEXT_MENU_ID_PLAY:
			playWithMode(playMode);
			return true;

		case CONTEXT_MENU_ID_PAUSE:
			// Pausing is sent only when the service is on this exact track, so a different episode
			// keeps playing.
			if (isCurrentTrackActive())
				pausePlayback();
			return true;

		case CONTEXT_MENU_ID_STOP:
			// Stop is sent only when the service plays this playlist, so another playlist's
			// playback is left alone.
			if (isPlaylistActive()) {
				intent = new Intent(
						"seven.quranmalayalam.music.sh.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			return true;

		case CONTEXT_MENU_ID_STREAM:
			playWithMode(PlayMode.STREAM);
			return true;

		case CONTEXT_MENU_ID_REWIND:
			// Seeks the service to the start and zeroes the saved progress of the playlist's
			// current item; the on-screen bar resets only if the shown track is that current item.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh request code keeps each auto-play PendingIntent distinct from
					// earlier ones.
					int requestCode = RequestCodes.next();

					PendingIntent autoPlayIntent = Podcast9608.buildPlayIntent(
							this, playlist, trackIndex, audioItem.title, requestCode);

					// A bound cache service is called directly; otherwise the same request goes as
					// a DOWNLOAD intent with the autoplay flag and intent as extras.
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
					} else {
						intent = new Intent(
								"seven.quranmalayalam.music.sh.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("seven.quranmalayalam.music.sh.extra.FROM_URI", getCurrentFile());
						intent.putExtra("seven.quranmalayalam.music.sh.extra.AUTOPLAY", true);
						intent.putExtra("seven.quranmalayalam.music.sh.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
				}
			}
			return true;

		case CONTEXT_MENU_ID_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.queueDownload(getCurrentFile(), false);
			} else {
				intent = new Intent(
						"seven.quranmalayalam.music.sh.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("seven.quranmalayalam.music.sh.extra.FROM_URI", getCurrentFile());
				intent.putExtra("seven.quranmalayalam.music.sh.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
			// Cancel has no intent fallback, so it does nothing while the cache service is
			// unbound.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;

		case CONTEXT_MENU_ID_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent(
						"seven.quranmalayalam.music.sh.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("seven.quranmalayalam.music.sh.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let onPrepareOptionsMenu and updateDownloadMenuItems toggle visibility
		// without searching the menu again.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item is pinned to the action bar with its icon; otherwise it
		// is removed from the menu.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateCommonOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {

			// Storing the new intent makes later getIntent calls, such as the fallback in onStart,
			// see its extras.
			setIntent(intent);

			// The manager's current playlist replaces ours only when it is non-null; a missing
			// TRACK_INDEX leaves the shown track unchanged.
			Playlist playlist = Podcast9608_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Intent intent;

		switch (item.getItemId()) {
		case R.id.preferences:
			
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			
			return true;

		case R.id.goto_current_track:
			int resId;
			// Jumps to the playlist's current track; a toast explains when there is no current
			// track or no playlist.
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
					return true;
				} else {
					resId = R.string.no_current_track;
				}
			} else {
				resId = R.string.error_no_playlist;
			}

			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			return true;

		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent(
						"seven.quranmalayalam.music.sh.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.queueDownload(getCurrentFile(), false);
			} else {
				intent = new Intent(
						"seven.quranmalayalam.music.sh.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("seven.quranmalayalam.music.sh.extra.FROM_URI", getCurrentFile());
				intent.putExtra("seven.quranmalayalam.music.sh.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent(
						"seven.quranmalayalam.music.sh.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("seven.quranmalayalam.music.sh.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;

		case R.id.rewind:
			// Same behaviour as the context menu's rewind.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case R.id.share:
			// Builds "title (album, artist, date) uri", dropping absent parts: album "A", artist
			// "B" and a parseable date give "T (A, B, <date>) <uri>"; artist only gives "T (B)
			// <uri>". A date that fails to parse still opens the brackets but adds no date text.
			String shareTitle = getTitle().toString();
			if (playlist != null) {
				String shareText = "";
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String itemTitle = audioItem.title;
					String itemAlbum = audioItem.album;
					String itemArtist = audioItem.artist;
					String itemDate = audioItem.date;
					boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
					boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
					boolean hasDate = itemDate != null && itemDate.length() > 0;
					shareText = itemTitle;
					if (hasAlbum || hasArtist || hasDate) {
						shareText += " (";
						if (hasAlbum) {
							shareText += itemAlbum;
							if (hasArtist) {
								shareText += ", " + itemArtist;
							}
							if (hasDate) {
								Date dateObject = DateParser.parse(itemDate);
								if (dateObject != null) {
									shareText += ", " + DateUtils.formatDateTime(
											this,
											dateObject.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasArtist) {
							shareText += itemArtist;
							if (hasDate) {
								Date dateObject = DateParser.parse(itemDate);
								if (dateObject != null) {
									shareText += ", " + DateUtils.formatDateTime(
											this,
											dateObject.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date dateObject = DateParser.parse(itemDate);
							if (dateObject != null) {
								shareText += DateUtils.formatDateTime(
										this,
										dateObject.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						shareText += ")";
					}
					shareText += " ";
					shareText += audioItem.uri;
				}
				// Without a playlist the activity title is shared; with a playlist but no item at
				// trackIndex the share text is empty.
				shareTitle = shareText;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
			startActivity(intent);
			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Goto-current-track shows only when the service plays this playlist and its current index
		// is set and differs from the shown track.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(
						isPlaylistActive &&
								currentTrackIndex != -1 &&
								currentTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download shows for a remote, uncached file whose status allows a new download; cancel
		// for a remote, uncached file that is queued or downloading; delete for a remote, cached
		// file.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadVisible =
					audioItem != null && audioItem.isRemote() &&
							!audioCacheService.isCached(currentFile) &&
							canDownload(currentFile);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadVisible);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(
						audioItem != null && audioItem.isRemote() &&
								!audioCacheService.isCached(currentFile) &&
								isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(
						audioItem != null && audioItem.isRemote() &&
								audioCacheService.isCached(currentFile));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// The playlist must be set before loadTrack, which returns early when it is null.
		if (playlist == null)
			playlist = Podcast9608_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			int trackIndex;
			// An index restored or already loaded wins over the intent's TRACK_INDEX, so returning
			// to the screen keeps the episode shown last.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the START action and player
		// type 2 travel in the bind intent.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent(
					"seven.quranmalayalam.music.sh.audio.action.START",
					null,
					getApplicationContext(),
					AudioService.class);
			intent.putExtra("seven.quranmalayalam.music.sh.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound so it outlives this binding; if already
		// bound, the cache files are set again so this podcast's entries are merged.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent(
					"seven.quranmalayalam.music.sh.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast9608_cache.dat");
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent within this app's
		// process reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.quranmalayalam.music.sh.broadcast.STATE_CHANGED");
			filter.addAction("seven.quranmalayalam.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("seven.quranmalayalam.music.sh.broadcast.POSITION_CHANGED");
			filter.addAction("seven.quranmalayalam.music.sh.broadcast.TRACK_CHANGED");
			filter.addAction("seven.quranmalayalam.music.sh.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.quranmalayalam.music.sh.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("seven.quranmalayalam.music.sh.FileDownloader.broadcast.PROGRESS");
			filter.addAction("seven.quranmalayalam.music.sh.FileDownloader.broadcast.CANCELLED");
			filter.addAction("seven.quranmalayalam.music.sh.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.quranmalayalam.music.sh.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.LOADED");
			filter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.DELETED");
			filter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.CANCELLED");
			filter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Draws the seek bar and buttons right away; if the service is not bound yet, the
		// connection callback repeats this once it is.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// The cache is saved before its service reference is dropped below.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinds also when a bind was requested but never completed, then clears both flags so
		// the next onStart binds afresh.
		if (serviceConnected || bindRequested) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing these cached views makes the next lookup find them again and ends the
		// progressUpdater loop, which checks seekBar first.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Turns playback broadcasts from AudioService into updates of buttons, seek bar, status text
	 * and track selection.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("seven.quranmalayalam.music.sh.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.STATE");
				int playerType = intent.getIntExtra("seven.quranmalayalam.music.sh.extra.PLAYER_TYPE", 0);
				AudioItem currentAudioItem = intent.getParcelableExtra("seven.quranmalayalam.music.sh.extra.CURRENT_ITEM");
				boolean matchingItem = false;
				// A state change applies to this screen only for player type 2, when the shown
				// track is the playlist's current one and the broadcast item matches it; anything
				// else resets the controls to not playing.
				if (playerType == 2 &&
						playlist != null && currentAudioItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentAudioItem.matches(playlist.getCurrentItem())) {
					matchingItem = true;
				}
				if (matchingItem) {
					// The STATE extra must name a PlaybackState constant, or valueOf throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					setPlayPauseVisibility(
							state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						stopStatusBlink();
						// A status recorded by the cache, such as DOWNLOADED, is shown in place of
						// PLAYING; PLAYING is used only when the cache reports NONE or is unbound.
						showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startStatusBlink();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopStatusBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopStatusBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// Buffering is shown only for remote files that are not cached,
								// since cached and local files start without network loading.
								if (audioItem.isRemote() &&
										(audioCacheService == null ||
												!audioCacheService.isCached(audioItem.uri))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					if (state == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					setPlayPauseVisibility(false);
					stopStatusBlink();
				}
			} else if ("seven.quranmalayalam.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FILE");
				// Only positions for the shown file count; each one is also stored in the cache so
				// the episode resumes there later.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("seven.quranmalayalam.music.sh.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("seven.quranmalayalam.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("seven.quranmalayalam.music.sh.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("seven.quranmalayalam.music.sh.extra.TRACK_INDEX", -1);
				// Follows the service to its new track; loadTrack leaves everything unchanged when
				// it cannot find an item for the index.
				if (newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}
			} else if ("seven.quranmalayalam.music.sh.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Shows byte progress of downloads of the shown file and hides the progress bar when a
	 * download ends or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("seven.quranmalayalam.music.sh.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FROM_URI");
				boolean matchingFile = false;
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					matchingFile = true;
				}

				if (matchingFile) {
					long progressBytes = intent.getLongExtra("seven.quranmalayalam.music.sh.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("seven.quranmalayalam.music.sh.extra.TOTAL_BYTES", 0);
					// With an unknown total size (0 or less) only the downloaded amount is shown
					// and the bar is left as is.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress(
								context,
								progressBytes,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						// Byte counts are converted before being given to the progress bar, which
						// takes ints; the bar disappears once progress reaches total.
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int total = TimeFormatter.toProgressValue(totalBytes);

						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatSize(
								context,
								progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenuItems();
				}
			} else if ("seven.quranmalayalam.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FROM_URI");
				boolean matchingFile = false;
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					matchingFile = true;
				}

				if (matchingFile) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("seven.quranmalayalam.music.sh.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FROM_URI");
				boolean matchingFile = false;
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					matchingFile = true;
				}

				if (matchingFile) {
					// A non-empty error message from the broadcast is shown verbatim; otherwise
					// the generic ERROR status label is used.
					String errorMessage = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps download menu items and status in step with cache changes to the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FILENAME");
				// Only loads of the two cache files this screen uses refresh the menu.
				if (fileName != null &&
						(fileName.equals("audio_cache.dat") || fileName.equals("Podcast9608_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FROM_URI");
				boolean matchingFile = false;
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					matchingFile = true;
				}

				if (matchingFile) {
					updateDownloadMenuItems();
				}
			} else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"seven.quranmalayalam.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FROM_URI");
				boolean matchingFile = false;
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					matchingFile = true;
				}

				if (matchingFile) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
					// The finished download is recorded as DOWNLOADED, together with the service's
					// current position when the service is bound.
					if (audioCacheService != null && playlist != null) {
						int position = -1;
						if (audioService != null) {
							position = audioService.getCurrentPosition();
						}
						if (position != -1) {
							audioCacheService.setStatusAt(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FROM_URI");
				boolean matchingFile = false;
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					matchingFile = true;
				}

				if (matchingFile) {
					// "Deleted" stays visible for 4.5 seconds, then the status is recomputed from
					// the service's playing or paused state, or else from the cache, and the menu
					// items are refreshed.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									}
								} else {
									if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(
							Podcast9608_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG
							).show();
				}
			} else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FROM_URI");
				boolean matchingFile = false;
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					matchingFile = true;
				}

				if (matchingFile) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FROM_URI");
				boolean matchingFile = false;
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					matchingFile = true;
				}

				if (matchingFile) {
					String errorMessage = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file under the FILE extra rather than FROM_URI, and its
				// STATUS must name a CacheStatus constant.
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FILE");
				boolean matchingFile = false;
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					matchingFile = true;
				}

				if (matchingFile) {
					String statusString = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.STATUS");
					if (statusString != null) {
						showCacheStatus(CacheItem.CacheStatus.valueOf(statusString));
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * An empty name never matches, because getCurrentFile returns "" when no episode is loaded and
	 * would otherwise match it.
	 */
	private boolean isCurrentFile(String file) {
		boolean matchingFile = false;
		if (file != null && file.length() > 0 &&
				file.equals(getCurrentFile())) {
			matchingFile = true;
		}
		return matchingFile;
	}

	/**
	 * Returns the cache's recorded status unless the cache is unbound or reports NONE, in which
	 * case the caller's fallback is used.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus fallbackStatus) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus cachedStatus = audioCacheService.getStatus(fileName);
			if (cachedStatus != CacheItem.CacheStatus.NONE)
				return cachedStatus;
		}
		return fallbackStatus;
	}

	/**
	 * Starting the service keeps it running past this screen's binding; the bind happens only if
	 * not yet connected, otherwise the UI is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			bindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheItem.CacheStatus.STOPPED &&
					status != CacheItem.CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * While playing, pause is shown, play is hidden, and a tap on the buttons area pauses.
	 */
	private void setPlayPauseVisibility(boolean playing) {
		// Views are looked up lazily because this can run from broadcasts before any other code
		// has cached them.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hands the playlist to the service first, then chooses by source: local or asset files play
	 * directly; remote, non-live files play from cache, stream when mode is STREAM, or otherwise
	 * queue a download. The seek bar position is sent as the start point and saved as progress.
	 */
	private void playWithMode(PlayMode mode) {
		
		// An unloaded or out-of-range trackIndex makes this a no-op.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		Intent intent;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActivePlayer(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;

		if (audioItem.isLocalFile() || audioItem.isAsset()) {
			intent = new Intent(
					"seven.quranmalayalam.music.sh.audio.action.PLAY",
					null,
					getApplicationContext(),
					AudioService.class);
			intent.putExtra("seven.quranmalayalam.music.sh.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("seven.quranmalayalam.music.sh.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("seven.quranmalayalam.music.sh.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
				audioCacheService.setProgress(audioItem.uri, seekPosition);

			showCacheStatus(CacheItem.CacheStatus.PLAYING);

			startAudioService(intent);
		} else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
			// Remote playback needs the cache service to decide between cache, stream and
			// download, so an unbound service only gets a toast.
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioCacheService.isCached(audioItem.uri)) {
				intent = new Intent(
						"seven.quranmalayalam.music.sh.audio.action.PLAY",
						null,
						getApplicationContext(),
						AudioService.class);
				intent.putExtra("seven.quranmalayalam.music.sh.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("seven.quranmalayalam.music.sh.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("seven.quranmalayalam.music.sh.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(audioItem.uri, seekPosition);

				CacheItem.CacheStatus status;
				// A cached file that the service is still streaming keeps the STREAMING label.
				if (audioService != null &&
						isCurrentFile(audioService.getCurrentItem().uri) &&
						audioService.isStreaming()) {
					status = CacheItem.CacheStatus.STREAMING;
				} else {
					status = CacheItem.CacheStatus.PLAYING;
				}
				showCacheStatus(status);

				startAudioService(intent);
			} else if (mode == PlayMode.STREAM) {
				intent = new Intent(
						"seven.quranmalayalam.music.sh.audio.action.PLAY",
						null,
						getApplicationContext(),
						AudioService.class);
				intent.putExtra("seven.quranmalayalam.music.sh.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("seven.quranmalayalam.music.sh.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("seven.quranmalayalam.music.sh.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(audioItem.uri, seekPosition);

				CacheItem.CacheStatus status;
				// When the service is already playing this file from cache, the label reads
				// PLAYING even in stream mode.
				if (audioService != null &&
						isCurrentFile(audioService.getCurrentItem().uri) &&
						audioService.isPlayingFromCache()) {
					status = CacheItem.CacheStatus.PLAYING;
				} else {
					status = CacheItem.CacheStatus.STREAMING;
				}
				showCacheStatus(status);

				startAudioService(intent);
			} else if (canDownload(audioItem.uri)) {
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					if (ConnectivityHelper.isExternalStorageAvailable()) {
						// The current seek position is saved first, so the saved progress matches
						// the bar's position when the download is queued.
						audioCacheService.setProgress(audioItem.uri, getSeekPosition());
						if (!audioCacheService.queueDownload(fileName, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns the bar's progress, or 0 with no seek bar; loadTrack sets the bar's max to duration
	 * times 1000, so a duration of 90 gives a max of 90000.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns "" when no playlist or item is loaded, which isCurrentFile and the receivers'
	 * non-empty checks rely on.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	/**
	 * A new download is refused while the file is queued, downloading, downloaded or playing, and
	 * always while the cache service is unbound.
	 */
	private boolean canDownload(String fileName) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
		return
				status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING;
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Visible when the service plays this playlist, a track is shown, and the playlist's current
	 * index differs from it; the menu is rebuilt only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		
		if (gotoCurrentTrackItem != null) {
			
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean visible = false;
			
			if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
				if (playlist == null || playlist.getCurrentIndex() != trackIndex) {
					visible = true;
				}
			}
			
			if (wasVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateCacheStatus(String fileName) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(fileName));
		}
	}

	private void restoreSavedPosition(String fileName) {
		if (audioCacheService != null) {
			// Only a positive saved position moves the bar; 0 or less leaves the bar as it was.
			int position = audioCacheService.getIndex(fileName);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and rebuilds the menu only if one of them
	 * changed. Unlike onPrepareOptionsMenu, cancel shows here only while DOWNLOADING, not while
	 * QUEUED.
	 */
	private void updateDownloadMenuItems() {
		
		boolean requestRefresh = false;

		if (audioCacheService != null && playlist != null) {
			
			String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownload = audioItem != null
					&& audioItem.isRemote()
					&& !audioCacheService.isCached(currentFile);

			if (downloadItem != null) {
				
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = false;
				
				if (canDownload && canDownload(currentFile)) {
					visible = true;
				}
				
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					requestRefresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean canCancelDownload = false;
				
				if (canDownload && audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);
					if (status == CacheItem.CacheStatus.DOWNLOADING) {
						canCancelDownload = true;
					}
				}
				
				if (wasVisible != canCancelDownload) {
					cancelDownloadItem.setVisible(canCancelDownload);
					requestRefresh = true;
				}
			}

			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible =
						audioItem != null && audioItem.isRemote() &&
						audioCacheService.isCached(currentFile);
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					requestRefresh = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				requestRefresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				requestRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				requestRefresh = true;
			}
		}

		if (requestRefresh)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null)
			currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null)
			totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	/**
	 * Lazy lookup; returns null if the layout has no seek bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * True when the service is bound and holds a playlist equal to ours, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Adds the requirement that the service's current track is the shown one.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrack == trackIndex;
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Acts only when the service is on this exact track; the cache status is set to PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {

		if (audioService != null && playlist != null &&
				(playlist.isSameAs(audioService.getPlaylist()) &&
						audioService.currentTrack == trackIndex)) {

			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}

			Intent intent = new Intent(
					"seven.quranmalayalam.music.sh.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	private void refreshPlaybackUi() {

		// get the seek bar
		seekBar = findViewById(R.id.seekbar);
		// Without a seek bar or a bound service nothing is drawn, and the seek listener is not
		// attached either.
		if (seekBar == null || audioService == null) {
			return;
		}

		// is the playlist active and same as playlist already being played?
		boolean currentItemActive = false;
		if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrack == trackIndex) {
			currentItemActive = true;
		}

		// is the playlist in a playing state?
		if (audioService.isActive() &&
				currentItemActive) {
			// setup the seek bar
			seekBar.setMax(audioService.getDuration());
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
	
			// get the duration of the file
			int duration = audioService.getDuration();
	
			String text;
	
			if (duration > 0)
				text = TimeFormatter.formatTime(duration);
			else
				text = "0:00";
	
			setTotalTimeText(text);
	
			if (audioService.isPlaying()) {
				// Starts the once-a-second progressUpdater loop.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem currentAudioItem = null;

			if (playlist != null)
				currentAudioItem = playlist.getItem(trackIndex);

			if (audioCacheService != null && currentAudioItem != null) {
				int position = audioCacheService.getIndex(currentAudioItem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// A user drag seeks the service only when this track is active, but always updates the
		// time text and the saved progress, so a later play starts from the dragged point through
		// getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(
					SeekBar seekBar,
					int progress,
					boolean fromUser) {
				
				if (fromUser && audioService != null) {
					
					boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					boolean currentTrackActive = playlistActive & audioService.currentTrack == trackIndex;

					if (currentTrackActive) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.formatTime(progress));

					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}
		});

		// Pause shows only when the service is playing this exact track.
		setPlayPauseVisibility(audioService.isPlaying() && currentItemActive);
	}

	private void startStatusBlink() {
		if (blinkTask != null) {
			BlinkTask task = blinkTask;
			// The running flag keeps repeated pause notifications from posting the blink task more
			// than once.
			if (!task.running) {
				task.handler.postDelayed(task.task, task.interval);
				task.running = true;
			}
		}
	}

	private void stopStatusBlink() {
		// Nothing happens, including the reset of running, while currentTimeText has not been
		// looked up yet.
		if (blinkTask != null && currentTimeText != null) {
			BlinkTask task = blinkTask;
			task.handler.removeCallbacks(task.task);
			task.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the header, description, status and timings for the item at trackIndex and makes it
	 * the shown track; an unknown index or missing playlist leaves the screen unchanged.
	 */
	private void loadTrack(int trackIndex) {
		
		if (playlist == null)
			return;
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;

		this.trackIndex = trackIndex;

		String title = audioItem.title;
		String description = audioItem.description;
		String trackInfo = null;
		String artist = null;
		String dateString = null;

		if (audioItem.date != null && audioItem.date.length() > 0) {
			// A parseable date is shown relative to now, abbreviated, down to minutes; one that
			// cannot be parsed is shown as stored.
			Date date = DateParser.parse(audioItem.date);
			Date currentDate = new Date();
			if (date != null) {
				dateString = DateUtils.getRelativeTimeSpanString(
						date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				dateString = audioItem.date;
			}
		}

		TextView textView;

		textView = findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);

		textView = findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// The position is one-based: index 0 in a 12-item playlist gives 1 and 12 as the
			// arguments.
			trackInfo = getString(
					R.string.x_of_y,
					this.trackIndex + 1,
					playlist.size());
			if (textView != null) {
				textView.setText(trackInfo);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (textView != null) {
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = findViewById(R.id.description_text);
		if (textView != null) {
			if (description != null)
				textView.setText(description);
			else
				textView.setText(getString(R.string.no_description));
		}

		TextView artistHeadingTextView = findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0) {
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.VISIBLE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.GONE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.GONE);
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		// The progress bar stays visible only while the cache reports DOWNLOADING.
		updateCacheStatus(audioItem.uri);

		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(audioItem.uri);
		}
		if (status != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// The saved position is applied before the duration-based max, and refreshPlaybackUi below
		// can replace both when this track is the service's current one.
		restoreSavedPosition(audioItem.uri);

		// A duration of 0 or less leaves the total time and the bar's max as they were.
		if (audioItem.duration > 0) {
			setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}

		updateGotoTrackItem();
		updateDownloadMenuItems();

		if (audioService != null) {
			// Applies the service's overall state, mirroring the STATE_CHANGED handler, without
			// checking that the service's track is this one.
			setPlayPauseVisibility(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				stopStatusBlink();
				showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startStatusBlink();
				showCacheStatus(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopStatusBlink();
				showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopStatusBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(this.trackIndex);
					if (currentItem != null) {
						if (currentItem.isRemote() &&
								(audioCacheService == null ||
										!audioCacheService.isCached(currentItem.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}

		String headerTitle = getString(R.string.Podcast9608_activity_title);
		String activityTitle = ActivityNames.getName(this, classIndex);
		headerTitle = "Podcast (" + activityTitle + ")";
	}
}
