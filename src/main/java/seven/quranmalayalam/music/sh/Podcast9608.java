package seven.quranmalayalam.music.sh;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast9608 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectListener, PlaylistAdapter.OnContextMenuListener {
	/**
	 * File name handed to the playlist manager for every load, save and expand, and also inside
	 * the nested load intent of buildPlayIntent, so a playlist saved by one path can be reloaded
	 * by the others.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast9608_playlist.json";
	/**
	 * Source given to every playlist this activity builds, both in expandPlaylist and in the
	 * direct, non-expandable build in onCreate.
	 */
	private static final String TRACKS_BASE_URL = "Podcast9608/podcast_playlist_389434_271569_9608";

	/**
	 * Ids for the deprecated showDialog mechanism: DIALOG_GETTING_TRACK_INFO is the progress
	 * dialog whose onPrepareDialog starts the fetch, and DIALOG_TRACK_INFO shows the fetched
	 * fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Each group id is both the context menu group that onContextItemSelected switches on and, for
	 * ringtone, notification and alarm, the permission request code and the permissionRequestType
	 * value, so these three must stay distinct from request codes that the superclass handles.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Static, so it holds for every instance; when false the download and download-and-play
	 * entries are left out of the track menu.
	 */
	private static boolean allowDownloadAndPlay = true;
	/**
	 * Shared across instances; isAccessAllowed asks it with the "none" key.
	 */
	private static AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();
	/**
	 * Set when onStart starts and binds the cache service, before the connection callback sets
	 * cacheBound; together the two flags stop a second bind during that gap and tell onStop to
	 * unbind.
	 */
	private boolean cacheStarted;
	/**
	 * Last error text shown in the track title view; it is saved in the instance state and shown
	 * again on recreation.
	 */
	private String statusText;

	/**
	 * Position of this class in R.array.activity_000_classes, worked out once in onCreate; it
	 * stays -1 when the class is not listed, and the share fallback uses it to name the activity.
	 */
	int activityIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private AdapterState adapterState;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Contents of the track info dialog: showTrackInfoDialog fills them, onPrepareDialog reads
	 * them, and they are saved and restored so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; a non-null value means the progress dialog is in flight,
	 * and onSaveInstanceState stores it so onCreate can tell a fetch was under way.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Compared against an item's uri by isNewHtml, which decides whether a live stream gets a
	 * fresh Shoutcast query or an immediate empty-stats dialog.
	 */
	volatile String lastHtml;

	private PlayMode defaultPlayMode = PlayMode.STREAM;
	/**
	 * Last id reported to onPositionChanged, ignoring -1.
	 */
	private int seekIndex;
	/**
	 * Track index from the "AutoPlayTrack" extra, -1 for none; whichever of onServiceConnected or
	 * updateAdapter first has both the playlist and the service consumes it and resets it.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * Request to play index 0 once playlist and service are both ready; onCreate clears it.
	 */
	private boolean autoPlayFirst;

	private LocalBroadcastManager localBroadcast;

	/**
	 * True when the playlist comes from the manager's load/expand service rather than being built
	 * straight from resources; it turns on the refresh action, saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Single toast reused by setRepeatMode, so repeated taps on the repeat indicator replace the
	 * text instead of queuing several toasts.
	 */
	private Toast toast = null;
	private int savedFlagsA = 0xDFFFFFFF;
	private int savedFlagsB = 0xDFFFFFFF;

	/**
	 * Pending ringtone request kept across the rationale dialog, the runtime permission prompt and
	 * the write-settings screen; -1 in both means nothing is pending, and each outcome path resets
	 * them.
	 */
	private int permissionRequestType = -1;
	private int permissionItemIndex = -1;

	/**
	 * Refresh menu item while the menu holds it; null before the menu is built or when the refresh
	 * action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu replays
	 * it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; OK and cancel clear it, and onPrepareDialog only
	 * fills the view while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds the PendingIntent that later starts AudioService's PLAY action for one track with
	 * player type 2, the playlist id, the manager's action prefix and an optional title. It also
	 * nests a second PendingIntent that starts a load of PLAYLIST_FILENAME through the manager.
	 * Download-and-play hands the result to the cache service so playback can be started once the
	 * download finishes.
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
		Intent playIntent = new Intent("seven.quranmalayalam.music.sh.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("seven.quranmalayalam.music.sh.extra.TRACK_INDEX", position);
		playIntent.putExtra("seven.quranmalayalam.music.sh.extra.PLAYER_TYPE", 2);
		if (playlist != null) playIntent.putExtra("seven.quranmalayalam.music.sh.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("seven.quranmalayalam.music.sh.extra.PLAYLIST_MANAGER_PREFIX", Podcast9608_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) playIntent.putExtra("seven.quranmalayalam.music.sh.extra.TITLE", title);

		Intent loadIntent = Podcast9608_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// The nested intent gets its own request code because PendingIntents with an equal intent
		// and the same request code are shared, and with flags 0 the first one keeps its extras.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("seven.quranmalayalam.music.sh.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		// The caller supplies a fresh request code; with flags 0 a matching existing PendingIntent
		// would be returned with its old track index extras unchanged.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	@Override
	protected final boolean isChildActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast9608_activity_title);
	}

	@Override
	protected final boolean isAccessAllowed() {
		return accessChecker.isAllowed(this, "none");
	}

	@Override
	protected final void setupContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// Reloads the banner into the content ad area after the base class refresh.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionItemIndex != -1) {
					requestSetSound(permissionRequestType, permissionItemIndex);
				}
			}
			else {
				permissionRequestType = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each run flips the elapsed-time view between visible and invisible, reading and toggling the
	 * blinkOn field declared further down.
	 */
	private final BlinkTask blinkHelper = new BlinkTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// A track counts as current only when the player holds this same playlist and the
				// index is the playlist's current one.
				boolean isCurrentItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
				// Remote and not yet a cached file; this picks the download-oriented branch below.
				boolean isUncachedRemote = audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri);

				if (isUncachedRemote) {
					if (allowDownloadAndPlay) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
						// Download is offered unless a download is queued, running, done or the
						// file is playing; a track that is only streaming can still be downloaded,
						// but not downloaded-and-played.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, itemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered in the same cases as download, except that a streaming
					// track is excluded instead of a queued one.
					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
					if (streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING) {
						menu.add(MENU_GROUP_STREAM, itemIndex, Menu.NONE, R.string.audio_context_menu_stream);
					}

					boolean itemIsPlaying = isCurrentItem && audioService.isPlaying();
					if (itemIsPlaying) {
						menu.add(MENU_GROUP_PAUSE, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
					}
					// Stop needs the current track to be playing or paused; rewind then needs the
					// player past position 0.
					if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getIndex(audioItem.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else {
					// This branch reads the state stored on the playlist instead of asking the
					// player.
					AudioService.PlaybackState playbackState = playlist.state;
					// Play is offered unless this track is current and Playing; for example a
					// current track in Paused still gets Play plus Stop.
					if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, itemIndex, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (isCurrentItem) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getIndex(audioItem.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items with a file in the cache.
					if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
						menu.add(MENU_GROUP_DELETE, itemIndex, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onOpenEpisode(final int trackIndex) {
		if (trackIndex < 0) return;
		final Intent intent = new Intent(this, Podcast9608_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast9608_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new Runnable() {
			@Override public void run() {
				startActivity(intent);
			}
		});
	}

	@Override
	protected final void onPositionChanged(int id, int position) {
		if (id != -1) {
			seekIndex = id;
		}
	}

	/**
	 * Created while the activity is constructed, so posted work runs on that thread;
	 * showTrackInfoDialog relies on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the player position into the seek bar and the elapsed-time text, showing "0:00" when
	 * the position is -1. It reposts itself every 1000 ms through the seek bar only while the
	 * player reports playing, so pausing stops the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;

			int seekProgress = audioService.getCurrentPosition();
			if (seekProgress != -1) {
				seekBar.setProgress(seekProgress);
				if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
				if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatTime(seekProgress));
			}
			else {
				seekBar.setProgress(seekProgress);
				if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
				if (currentTimeView != null) currentTimeView.setText("0:00");
			}

			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * The same listener receives both OK and Cancel, so callers must switch on the button they are
	 * given.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and
	 * the second one triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.action.LOAD", null, this, Podcast9608_PlaylistManager.class);
		intent.putExtra("seven.quranmalayalam.music.sh.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("seven.quranmalayalam.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Keeps the text so onSaveInstanceState can carry it, then shows it in the track title view,
	 * looking that view up again if it was dropped.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Marks the index current and hands this playlist to the player as the active type-2 player,
	 * then starts its PLAY action. The cache's saved position for the track goes along as SEEK_TO
	 * when it is 0 or more. Nothing reaches the player when the player is unbound or the adapter's
	 * playlist has no item at that index.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null && adapter.playlist != null) {
			audioItem = adapter.playlist.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActivePlayer(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("seven.quranmalayalam.music.sh.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getIndex(audioItem.uri);
				if (seekTo >= 0) {
					playIntent.putExtra("seven.quranmalayalam.music.sh.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);
			// Dropped so that the next setStatusText looks up the title view again.
			trackTitleView = null;
			// playerBindRequested marks the bind as pending, so onStart does not bind again and
			// onStop still unbinds.
			if (!playerBound) {
				playerBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the player state name and current
	 * track index, to this activity's private preferences with a synchronous commit. updateAdapter
	 * scrolls back to listIndex; it runs on pause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager == null) return;
		int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (visiblePosition == RecyclerView.NO_POSITION) visiblePosition = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putInt("listIndex", visiblePosition);
		if (playlist != null) {
			editor.putString("playerState", playlist.state.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Expands the refresh item's action view as a spinner; before the menu exists, it only records
	 * the request in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager reads the playlist from its static holder, so the holder is set before the save
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.action.SAVE", null, this, Podcast9608_PlaylistManager.class);
		intent.putExtra("seven.quranmalayalam.music.sh.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast9608_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Fills the track info fields from an item and optional Shoutcast listener stats, then swaps
	 * the progress dialog for the info dialog. Clearing infoTask and trackInfoItem first marks the
	 * fetch as finished, so it is not restored or cancelled later. The dialog work is posted to
	 * the handler so that callers on another thread still touch dialogs on the activity's thread.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final ListenerStats stats) {
		this.infoTask = null;
		this.trackInfoItem = null;

		if (this.handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Stats are compared by identity with the shared empty instance; for null or
					// empty stats only the title is shown and the Shoutcast section stays hidden.
					if (stats != null && stats != ListenerStats.empty()) {
						String newLine = System.getProperty("line.separator");

						String s = stats.getCurrentSong();
						// With current song "Song" the title becomes the item title, a blank line,
						// then "Song"; with an empty current song it is just the item title.
						if (s.length() > 0) {
							s = audioItem.title + newLine + newLine + s;
						}
						else {
							s = audioItem.title;
						}
						trackInfoTitle = s;

						// Any non-zero status counts as online; the remaining lines add current
						// and unique listeners, peak, maximum and bitrate, one per line.
						s = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						s += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine;
						s += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine;
						s += getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine;
						s += getString(R.string.metadata_bitrate, stats.bitrate);
						trackInfoShoutcast = s;
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Builds share text as the title, then artist, album and date in parentheses where present,
	 * then the uri, wrapped in the listening_to string. For example title "Ep 1" with artist "A"
	 * and nothing else gives "Ep 1 (A) " followed by the uri. Without a title only the uri is
	 * used, and with neither the wrapped value is empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String rval = "";
		if (audioItem != null) {
			String text = audioItem.title;
			if (text != null && text.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) text += ", " + album;
						if (haveYear) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// date without time.
							Date date = DateParser.parse(year);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveAlbum) {
						text += album;
						if (haveYear) {
							Date date = DateParser.parse(year);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveYear) {
						Date date = DateParser.parse(year);
						text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					text += ")";
				}
				// The title is non-empty on this path, so a space always separates the description
				// from the uri.
				if (text.length() > 0) text += " ";
				text += audioItem.uri;
				rval = text;
			}
			else {
				text = audioItem.uri;
				if (text != null && text.length() > 0) rval = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, rval);
	}

	/**
	 * Applies a repeat mode to the player and the playlist and stores its name under REPEAT_MODE
	 * in the shared preferences file shown. A toast appears only for a non-empty message. A newly
	 * loaded or expanded playlist is still set back to OFF by PlaylistManagerReceiver.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("seven.quranmalayalam.music.sh.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * True only for a non-null value different from lastHtml, so a null uri is never new.
	 */
	private boolean isNewHtml(String newHtml) {
		return (newHtml != null && !newHtml.equals(this.lastHtml));
	}

	/**
	 * Gives "podcast_event".
	 */
	private static String getEventName() {
		String preferenceId = "Podcast".toLowerCase();
		return preferenceId + "_event";
	}

	/**
	 * False when either the player or the playlist is missing; the audio receiver and the
	 * prev/next buttons use it to tell whether the player is on this list.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null) return false;
		if (playlist == null) return false;
		return playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Only the RingtoneManager types ringtone, notification and alarm are valid. Anything else
	 * throws.
	 */
	private String soundTypeName(int soundType) {
		int rstringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: rstringId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: rstringId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: rstringId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(rstringId);
	}

	/**
	 * Below Android M there is no runtime check for system settings, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean rval = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rval = Settings.System.canWrite(this);
		}
		return rval;
	}

    /**
     * Asks SetRingtoneService to install one track as ringtone, notification or alarm sound,
     * handing it the item, the playlist folder and the type. Each failed check shows its own long
     * toast: storage not mounted, no playlist, no item at the index, a live stream, or a ringtone
     * on a device without telephony. The outcome comes back as a RINGTONE_SET or ERROR broadcast
     * to SetRingtoneReceiver.
     */
    private void setAsSound(int audioItemIndex, int soundType) {
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		    AudioItem audioItem = null;
		    if (playlist != null) {
			    if (playlist.isValidIndex(audioItemIndex)) {
				    audioItem = playlist.getItem(audioItemIndex);
			    }
			    if (audioItem != null) {
				    if (audioItem.type.isLiveStream()) {
					    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
				    }
				    else {
					    // When no telephony manager is available the device is treated as a phone;
					    // the check only blocks ringtones, not notification or alarm sounds.
					    boolean isPhone = true;
					    TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					    if (telephonyManager != null) {
						    isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
					    }
					    if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
						    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					    }
					    else {
						    Intent intent = new Intent(this, SetRingtoneService.class);
						    intent.putExtra("seven.quranmalayalam.music.sh.SetRingtoneService.AUDIO_ITEM", audioItem);
						    intent.putExtra("seven.quranmalayalam.music.sh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						    intent.putExtra("seven.quranmalayalam.music.sh.SetRingtoneService.RINGTONE_TYPE", soundType);
						    startService(intent);
					    }
				    }
			    }
			    else {
				    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    }
		    }
		    else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
	    }
	    else {
		    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
	    }
    }

	/**
	 * Stores the pending request, then needs write access to external storage. Without it, either
	 * a rationale dialog whose OK requests the permission or a direct request follows; the request
	 * code is the menu group, which onRequestPermissionsResult maps back to a sound type. With the
	 * permission already held, the sound is set at once and the pending request is cleared.
	 */
	private void requestSetSound(final int permissionRequestType, final int audioItemIndex) {
		this.permissionRequestType = permissionRequestType;
		this.permissionItemIndex = audioItemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										Podcast9608.this.permissionRequestType = -1;
										Podcast9608.this.permissionItemIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored type as the request code because the
										// dialog callback runs after this method returned.
										ActivityCompat.requestPermissions(Podcast9608.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast9608.this.permissionRequestType);
										break;

									default:
										Podcast9608.this.permissionRequestType = -1;
										Podcast9608.this.permissionItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Podcast9608.this.permissionRequestType = -1;
								Podcast9608.this.permissionItemIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
			}
		}
		else {
			// Request types 1, 2 and 3 map to the ringtone, notification and alarm sound types
			switch (permissionRequestType) {
				case MENU_GROUP_RINGTONE:
					setAsSound(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_GROUP_NOTIFICATION:
					setAsSound(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_GROUP_ALARM:
					setAsSound(audioItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestType = -1;
			this.permissionItemIndex = -1;
		}
	}

	/**
	 * Explains why system settings access is needed. OK opens the system write-settings page for
	 * this package with startActivityForResult, and onActivityResult picks the request up again.
	 * Negative, any other button or dismissal drops the pending request.
	 */
	private void requestWriteSettings(final int requestType, final int itemIndex) {
		this.permissionRequestType = requestType;
		this.permissionItemIndex = itemIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonClicked) {
						switch (buttonClicked) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestType = -1;
								permissionItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:seven.quranmalayalam.music.sh"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							default:
								permissionRequestType = -1;
								permissionItemIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionItemIndex = -1;
					}
				});
	}

	/**
	 * Builds an empty playlist shell with this source, manual order, the current shuffle mode,
	 * repeat off and the detail activity name, publishes it through the static holder, then asks
	 * the manager to fill it from the four track resource arrays and save it afterwards. The
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast9608_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.source = TRACKS_BASE_URL;
		builder.orderType = Playlist.OrderType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityName = "seven.quranmalayalam.music.sh.Podcast9608_Episode";

		Playlist newPlaylist = builder.build();
		Podcast9608_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("seven.quranmalayalam.music.sh.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9608_track_files);
		intent.putExtra("seven.quranmalayalam.music.sh.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9608_track_titles);
		intent.putExtra("seven.quranmalayalam.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9608_track_descriptions);
		intent.putExtra("seven.quranmalayalam.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9608_track_types);
		intent.putExtra("seven.quranmalayalam.music.sh.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("seven.quranmalayalam.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the list adapter on first use, or swaps the current playlist and cache service into
	 * the existing one, and scrolls to the saved listIndex. It then handles a pending auto-play
	 * once both playlist and player exist, playing the requested track or, when autoPlayFirst is
	 * set, track 0.
	 */
	private void updateAdapter() {
		if (this.recyclerView == null) return;

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService));
		}
		else {
			PlaylistAdapter adapter = ((PlaylistAdapter)this.recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
				if (this.audioCacheService != null) adapter.setCacheService(this.audioCacheService);
			}
		}
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the player is stopped, or paused on
				// a different playlist; a pause on this same playlist is left alone to keep its
				// position.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				// Cleared whether or not the track was started, so an explicit auto-play request
				// runs at most once.
				this.autoPlayTrack = -1;
			}
			else {
				if (!this.autoPlayFirst) return;
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(0);
				}
			}
			this.autoPlayFirst = false;
		}
	}

	/**
	 * Starts from SEQUENTIAL; each later step replaces the value only while it is null, trying the
	 * playlist, then the player, then SEQUENTIAL again.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode rval = Playlist.ShuffleMode.SEQUENTIAL;
		if (rval == null && playlist != null) rval = playlist.shuffleMode;
		if (rval == null && audioService != null) rval = audioService.getShuffleMode();
		if (rval == null) rval = Playlist.ShuffleMode.SEQUENTIAL;
		return rval;
	}

	// Brings the newly loaded playlist in line with the one the audio service is playing.
	private void reconcilePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				Playlist current = this.playlist;
				boolean same = true;
				// The lists are treated as the same when they are one object, or when every listed
				// field matches; a null current list never matches.
				if (current != audioServicePlaylist) {
					same = false;
					if (current instanceof Playlist) {
						same = (ObjectUtils.areEqual(audioServicePlaylist.title, current.title) &&
								ObjectUtils.areEqual(audioServicePlaylist.id, current.id) &&
								ObjectUtils.areEqual(audioServicePlaylist.source, current.source) &&
								ObjectUtils.areEqual(audioServicePlaylist.folder, current.folder) &&
								ObjectUtils.areEqual(audioServicePlaylist.shuffleMode, current.shuffleMode) &&
								ObjectUtils.areEqual(audioServicePlaylist.orderType, current.orderType) &&
								ObjectUtils.areEqual(audioServicePlaylist.repeatMode, current.repeatMode) &&
								ObjectUtils.areEqual(audioServicePlaylist.maxAge, current.maxAge) &&
								ObjectUtils.areEqual(audioServicePlaylist.items, current.items) &&
								ObjectUtils.areEqual(audioServicePlaylist.detailActivityName, current.detailActivityName) );
					}
				}

				if (!same) {
					// A different list that the player's own playlist does not match is left out;
					// the method returns without giving it to the player.
					if (!audioServicePlaylist.isSameAs(newPlaylist)) return;
					// The player's current index is kept when it still points at the item being
					// played. Otherwise the new list is searched first for an equal item and then
					// by uri; for example a playing item with uri u found at position 4 makes 4
					// the new current index.
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.same(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						trackIndex = -1;
						if (audioItem != null) {
							if (newPlaylist.items != null && audioItem != null) {
								int count = newPlaylist.items.size();
								for (int i = 0; i < count; i++) {
									if (audioItem.equals(newPlaylist.items.get(i))) {
										trackIndex = i;
										break;
									}
								}
							}
							if (trackIndex == -1) trackIndex = newPlaylist.indexOf(audioItem.uri);
						}
					}
					// An index that is still -1 or out of range leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new list takes on the player's playback state so the menus and rows show the
				// right controls.
				newPlaylist.state = audioService.getState();
			}

			// Reached also when the player had no playlist at all, which then adopts the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("seven.quranmalayalam.music.sh.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("seven.quranmalayalam.music.sh.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the outcomes of the manager's load, expand, save and error broadcasts, which are
	 * registered in onStart. Loaded and expanded playlists are taken from the manager's static
	 * holder rather than the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, since afterwards the
				// comparison would be against the new list; a player without a playlist counts as
				// following.
				boolean serviceFollowsPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast9608_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					reconcilePlaylist(playlist);

					updateAdapter();
					// A loaded list is written back through the manager; expanded lists are not
					// saved here because the expand intent already asked for saving after
					// expanding.
					savePlaylist();

					if (serviceFollowsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so items that depend on the playlist or the
					// refresh action are refreshed.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the list is rebuilt from the bundled track
				// resources.
				expandPlaylist();
			}
			else if ("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceFollowsPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast9608_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					reconcilePlaylist(playlist);

					updateAdapter();

					if (serviceFollowsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Runs even when the holder had no playlist, so the spinner stops after any expand
				// result.
				stopRefreshAnimation();
			}
			else if ("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("seven.quranmalayalam.music.sh.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that PlaylistStatus does not define; only
					// an expand error changes the UI, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:

							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors player broadcasts into the UI, but only while the player is on this playlist. State
	 * changes redraw every row, position changes move the seek bar and time text, and error
	 * messages go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("seven.quranmalayalam.music.sh.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("seven.quranmalayalam.music.sh.extra.STATE");
				intent.getIntExtra("seven.quranmalayalam.music.sh.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("seven.quranmalayalam.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("seven.quranmalayalam.music.sh.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
					if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
				}
			}
			else if ("seven.quranmalayalam.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("seven.quranmalayalam.music.sh.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("seven.quranmalayalam.music.sh.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.ERROR_MESSAGE");
				if (statusText != null) setStatusText(statusText);
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts without checking which playlist they concern. Status
	 * changes redraw the list, errors show a long toast, and deletions toast only when the uri
	 * belongs to this playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.ERROR_MESSAGE");
				if (statusText != null && statusText.length() > 0) Toast.makeText(Podcast9608.this, statusText, Toast.LENGTH_LONG).show();
			}
			else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.DOWNLOADED".equals(action) || "seven.quranmalayalam.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) playlist.indexOf(fromUri);
				}
			}
			else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOf(fromUri) != -1) Toast.makeText(Podcast9608.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("seven.quranmalayalam.music.sh.AudioCache.broadcast.LOADED".equals(action)) {
				String loadFileName = intent.getStringExtra("seven.quranmalayalam.music.sh.extra.FILENAME");
				if (loadFileName != null) {
					// Either the shared cache file or this podcast's own file finishing its load
					// starts a fresh sync pass and a redraw.
					if (loadFileName.equals("audio_cache.dat") || loadFileName.equals("Podcast9608_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) cacheSyncTask.execute();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean blinkOn = false;
	/**
	 * On connection stores the player and marks it bound. A player without tracks adopts this
	 * playlist; a player already on an equal playlist keeps its own object, which the activity and
	 * adapter then share so their state matches. A player on another list is left alone. A cache
	 * sync and any pending auto-play follow; the auto-play here does not check what the player is
	 * doing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			playerBound = true;

			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActivePlayer(true);
				}
				else {
					boolean isSamePlaylist = playlist.isSameAs(existingPlaylist);
					if (isSamePlaylist) {
						//reconcile differences
						playlist = existingPlaylist;

						audioService.playerType = 2;
						audioService.setActivePlayer(true);

						PlaylistAdapter adapter =(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				}

				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) cacheSyncTask.execute();

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the audioService field still points at the old
			// service until onDestroy.
			playerBound = false;
		}
	};

	/**
	 * On connection points the cache service at the shared audio_cache.dat file, merges this
	 * podcast's own cache file into it, makes the player active again if it is on this playlist,
	 * gives the adapter the service and starts a sync pass. Disconnection clears cacheBound and
	 * nulls adapterState before passing it to the adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast9608_cache.dat");
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) audioService.setActivePlayer(true);

			PlaylistAdapter adapter =(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheService(audioCacheService);
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			adapterState = null;
			PlaylistAdapter adapter =(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheService(adapterState);
		}
	};

	private boolean cacheBound;
	private boolean playerBound = false, playerBindRequested = false;
	/**
	 * With ringtone, notification and alarm switched off, their menu groups are ignored;
	 * shareEnabled gates the share entry and action, and shareVisible keeps the share item in the
	 * toolbar.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true, shareVisible = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcast = LocalBroadcastManager.getInstance(this);

		setupToolbar();
		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.activityIndex == -1) {
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			// The match is against the package name plus "." plus each array entry; for example
			// the entry "Podcast9608" matches "<package>.Podcast9608".
			for (int i = 0; i < activityClasses.length; i++) {
				if (className.equals(prefix + activityClasses[i])) {
					index = i;
					break;
				}
			}
			this.activityIndex = index;
		}

		boolean showingDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a track info fetch was under way when the activity went away.
			if (trackInfoItem != null) showingDialog = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setStatusText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Podcast9608_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;

				// When a track info dialog is being restored, 0 is passed instead of a day.
				long maxAgeMillisecs = (!showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
				requestPlaylistLoad(maxAgeMillisecs);
			}
			else {
				// Built without the manager round trip; updateAdapter here usually runs before the
				// player is bound, so an auto-play waits for onServiceConnected.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.source = TRACKS_BASE_URL;
				Playlist.PlaylistExpander newPlaylistBuilder = builder.withTracks(this);
				newPlaylistBuilder.orderType = Playlist.OrderType.MANUAL;
				newPlaylistBuilder.shuffleMode = getShuffleMode();
				newPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				newPlaylistBuilder.detailActivityName = "seven.quranmalayalam.music.sh.Podcast9608_Episode";
				this.playlist = newPlaylistBuilder.build();
				updateAdapter();
			}
		}
		else {
			// On recreation the restored flags are kept; only a fresh start asks again whether the
			// playlist is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast9608_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Lets the hardware volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rval = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Podcast9608.this.infoTask != null) {
							Podcast9608.this.infoTask.cancel(true);
							Podcast9608.this.infoTask = null;
							Podcast9608.this.trackInfoItem = null;
							Podcast9608.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				rval = progressDialog;
				break;
			}
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				rval = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			default:
				rval = super.onCreateDialog(id);
		}

		return rval;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
						textView.setText(title);
					}

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) header.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) header.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) header.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) header.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog has laid out the
							// description text.
							if (scrollView != null) scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
					else {
						if (header != null) header.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							ShoutcastCallback callback = new ShoutcastCallback(Podcast9608.this, audioItem);
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfoDialog(audioItem, ListenerStats.empty());
						}
					}
					else {
						trackInfoItem = audioItem;
						RemoteCallback callback = new RemoteCallback(Podcast9608.this, audioItem);
						if (audioItem.isAsset()) {
							LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
							infoTask = localTask;
							try {
								String fileName = audioItem.uri;
								String assetsFolder = playlist.folder;
								// With folder "tracks" and uri "a.mp3" the asset opened is
								// "tracks/a.mp3"; a null or empty folder leaves the uri as is.
								if (assetsFolder != null && !"".equals(assetsFolder)) fileName = assetsFolder + "/" + fileName;
								AssetFileDescriptor fd = getAssets().openFd(fileName);
								localTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();

								// On a failed asset open the fetch state is cleared and the file
								// error handler is posted to report it.
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new FileErrorHandler(Podcast9608.this, audioItem));
								}
							}
						}
						else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new ResetTrackInfoRunnable(Podcast9608.this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateCommonOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels an info fetch still running so its callback does not arrive for this activity,
		// then drops the item and player reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					rval = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rval = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rval = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isCurrentPlaylist && currentTrack != -1) {
						Intent intent = new Intent(this, Podcast9608_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast9608_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						rval = true;
					}
				}
				if (!rval) Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				// Marked handled even after the no-track toast, so the superclass never sees this
				// item.
				rval = true;
				break;
			}

			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				rval = true;

				getEventName();
				getString(R.string.Podcast9608_activity_title);
				break;
			}

			case R.id.stop: {
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				rval = true;
				break;
			}

			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				rval = true;
				break;
			}

			case R.id.share: {
				String trackDescription = "";

				// A live player supplies its now-playing text and the playing item's uri;
				// otherwise the playlist's current item is described, and as a last resort the
				// activity's name.
				if (audioService != null && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (trackDescription.length() > 0) trackDescription += " ";
						trackDescription += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					trackDescription = describeTrack(audioItem);
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(sendIntent);

				rval = true;
				break;
			}
		}

		if (!rval) {
			rval = super.onOptionsItemSelected(item);
			if (rval) return true;
		}

		return rval;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int menuGroup = item.getGroupId();
			switch (menuGroup) {
				case MENU_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						// Only remote items that are not live streams can be downloaded; a live
						// stream silently does nothing.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent playPendingIntent = buildPlayIntent(this, playlist, itemIndex, audioItem.title, requestCode);
							if (playPendingIntent != null) {
								// The bound cache service is called directly; when unbound, the
								// DOWNLOAD action intent carries the same uri, auto-play flag and
								// play PendingIntent to the service instead.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("seven.quranmalayalam.music.sh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("seven.quranmalayalam.music.sh.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("seven.quranmalayalam.music.sh.extra.AUTOPLAY", true);
									downloadIntent.putExtra("seven.quranmalayalam.music.sh.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getString(R.string.Podcast9608_activity_title);
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case MENU_GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri, false);
							}
							else {
								Intent downloadIntent = new Intent("seven.quranmalayalam.music.sh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("seven.quranmalayalam.music.sh.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("seven.quranmalayalam.music.sh.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case MENU_GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				}

				// Stream and play share one path; playTrackAt sends the track to the player either
				// way.
				case MENU_GROUP_STREAM:
				case MENU_GROUP_PLAY: {
					playTrackAt(itemIndex);
					getEventName();
					getString(R.string.Podcast9608_activity_title);
					break;
				}

				case MENU_GROUP_PAUSE: {
					// Pause and stop act only on the player's current track of this playlist, and
					// they make this screen the active type-2 player first.
					boolean isCurrentItem = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex));
					if (isCurrentItem) {
						audioService.playerType = 2;
						audioService.setActivePlayer(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}

				case MENU_GROUP_STOP: {
					boolean isCurrentItem = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex));
					if (isCurrentItem) {
						audioService.playerType = 2;
						audioService.setActivePlayer(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}

				// For the current track the player seeks to 0 and the saved cache position is
				// reset; for any other track only the saved position is reset, which needs the
				// cache service. The list is redrawn when something was rewound so the row's
				// progress updates.
				case MENU_GROUP_REWIND: {
					if (audioService != null && playlist != null) {
						boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
						boolean rewound = false;
						if (isCurrentItem) {
							audioService.playerType = 2;
							audioService.setActivePlayer(true);
							int seekMillis = 0;
							audioService.seekTo(seekMillis);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemIndex), seekMillis);
							}
							rewound = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
								rewound = true;
							}
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case MENU_GROUP_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("seven.quranmalayalam.music.sh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("seven.quranmalayalam.music.sh.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				// Share text comes from describeTrack, with the activity name as a fallback; a
				// missing playlist or item shows an error toast and sends nothing.
				case MENU_GROUP_SHARE: {
					if (shareEnabled) {
						String trackDescription = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								trackDescription = describeTrack(audioItem);
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
								}
							}
							else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (trackDescription != null) {
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							startActivity(sendIntent);
						}
					}
					break;
				}

				// The fetch itself starts in onPrepareDialog for the progress dialog, which reads
				// trackInfoItem.
				case MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				// Each sound type is gated by its enabled flag; with system settings access the
				// storage step runs next, otherwise the user is first sent to the settings screen.
				case MENU_GROUP_RINGTONE: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) requestSetSound(MENU_GROUP_RINGTONE, itemIndex);
						else requestWriteSettings(MENU_GROUP_RINGTONE, itemIndex);
					}
					break;
				}

				case MENU_GROUP_NOTIFICATION: {
					if (notificationEnabled) {
						if (canWriteSettings()) requestSetSound(MENU_GROUP_NOTIFICATION, itemIndex);
						else requestWriteSettings(MENU_GROUP_NOTIFICATION, itemIndex);
					}
					break;
				}

				case MENU_GROUP_ALARM: {
					if (alarmEnabled) {
						if (canWriteSettings()) requestSetSound(MENU_GROUP_ALARM, itemIndex);
						else requestWriteSettings(MENU_GROUP_ALARM, itemIndex);
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENU_GROUP_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MENU_GROUP_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_GROUP_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestType = -1;
		this.permissionItemIndex = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		this.retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast9608_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// The same one-day limit onCreate uses.
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

		// Checking both flags avoids a second bind while the first is still connecting.
		if (!playerBound && !playerBindRequested) {
			playerBindRequested = true;
			Intent intent = new Intent("seven.quranmalayalam.music.sh.audio.action.START", null, this, AudioService.class);
			intent.putExtra("seven.quranmalayalam.music.sh.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent startCacheIntent = new Intent("seven.quranmalayalam.music.sh.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startCacheIntent);
			bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast9608_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("seven.quranmalayalam.music.sh.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("seven.quranmalayalam.music.sh.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) localBroadcast.registerReceiver(cacheReceiver, cacheIntentFilter);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("seven.quranmalayalam.music.sh.broadcast.STATE_CHANGED");
			intentFilter.addAction("seven.quranmalayalam.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("seven.quranmalayalam.music.sh.broadcast.POSITION_CHANGED");
			intentFilter.addAction("seven.quranmalayalam.music.sh.broadcast.TRACK_CHANGED");
			intentFilter.addAction("seven.quranmalayalam.music.sh.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("seven.quranmalayalam.music.sh.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("seven.quranmalayalam.music.sh.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			if (!Podcast9608_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (playerBound || playerBindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}
		PlaylistAdapter adapter =(PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheService(null);

		// Runs before audioCacheService is nulled below, so the save still gets the service.
		AudioCacheService.saveCache(this, audioCacheService);

		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;

			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
				break;

			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					int trackIndex = 0;
					// A playlist with no current track passes its own index here, not the default
					// 0.
					if (playlist != null) trackIndex = playlist.getCurrentIndex();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("seven.quranmalayalam.music.sh.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("seven.quranmalayalam.music.sh.extra.PLAYER_TYPE", 2);
					startService(playIntent);

					getEventName();
					getString(R.string.Podcast9608_activity_title);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Background pass that keeps cache entries for this playlist's items in line with the files on
	 * storage and, when the player is known, with what it is doing. It returns whether any entry
	 * changed, and onPostExecute redraws the list only then and only if the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}

		@Override
		protected final Object doInBackground(Object[] args) {

			// The activity's onStop and onDestroy null these fields while this runs, so the task
			// keeps the services it started with.
			final AudioCacheService audioCacheService = Podcast9608.this.audioCacheService;
			final AudioService audioService = Podcast9608.this.audioService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = false;
				String state = Environment.getExternalStorageState();
				// A read-only mount is enough because the pass only checks whether files exist.
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					storageAvailable = true;
				}
				boolean hasInternet = ConnectivityHelper.isConnected();

				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentTrack = AudioItem.empty();
					if (playingThisPlaylist) currentTrack = audioService.getCurrentItem();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem cacheAudioItem = playlist.getItem(i);
						if (cacheAudioItem != null) {
							String fromUri = cacheAudioItem.uri;
							boolean isCurrentTrack = cacheAudioItem.matches(currentTrack);
							if (audioCacheService.hasEntry(fromUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								// An entry marked cached whose file is gone is marked not
								// completed.
								if (cacheItem.cached) {
									boolean cachedFileExists = false;
									if (storageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String cachedFilePath = audioCacheService.getFilePath(fromUri);
										cachedFileExists =(new File(cachedFilePath)).exists();
									}

									if (!cachedFileExists) {
										audioCacheService.setCompleted(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean cacheAvailable = false;
									if (storageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String cachedFilePath = audioCacheService.getFilePath(fromUri);
										cacheAvailable =(new File(cachedFilePath)).exists();
									}

									if (cacheAvailable) {
										audioCacheService.setCompleted(fromUri, true);
									}
									else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads are queued again while connected, for remote
								// items that are not live streams.
								if (hasInternet && status == CacheItem.CacheStatus.QUEUED) {
									if (cacheAudioItem.isRemote() && !cacheAudioItem.type.isLiveStream()) {
										audioCacheService.queueDownload(cacheAudioItem.uri, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									boolean keepPlaying = (playingThisPlaylist && isCurrentTrack);
									if (!keepPlaying) {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves the
							// status as it is.
							if (playingThisPlaylist && isCurrentTrack) {
								CacheItem.CacheStatus newStatus = null;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									}
									else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								}
								else if (audioService.isPaused()) {
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								if (newStatus != null) {
									audioCacheService.setStatus(fromUri, newStatus);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only the file checks run; playback statuses are left
					// unchanged.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (audioCacheService.hasEntry(fromUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached) {
									boolean cachedFileExists = false;
									if (storageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String cachedFilePath = audioCacheService.getFilePath(fromUri);
										cachedFileExists =(new File(cachedFilePath)).exists();
									}

									if (!cachedFileExists) {
										audioCacheService.setCompleted(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean cacheAvailable = false;
									if (storageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String cachedFilePath = audioCacheService.getFilePath(fromUri);
										cacheAvailable =(new File(cachedFilePath)).exists();
									}

									if (cacheAvailable) {
										audioCacheService.setCompleted(fromUri, true);
									}
									else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			return new    Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is a Boolean; onPostExecute unboxes it to decide whether to
			// redraw.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

	}


}
