/*
 * Drives the episode list screen Podcast9608 and its playlist manager under Robolectric, with
 * DeviceHost in the device's place, and checks three things: the order of the manager's local
 * broadcasts, the rows on screen and the saved JSON file. The recorder appends each broadcast to
 * heard in arrival order, and tests compare that list after launch(), which calls host.run()
 * before returning. SlowRetriever lets a test run code at the moment a metadata read begins; the
 * refresh test uses it to watch the progress view, and the cancel test uses it to interrupt an
 * expansion. setUp and quitApp clear the static current playlist, so each start begins without a
 * playlist in memory.
 */
package seven.quranmalayalam.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Jobs 1 and 7: the episode list's playlist, expanded, saved, loaded, refreshed, cancelled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.SlowRetriever.class)
public class PlaylistTest {

	/** The metadata retriever of the device, which runs onRead (once) when a read begins. */
	@Implements(MediaMetadataRetriever.class)
	public static class SlowRetriever extends ShadowMediaMetadataRetriever {
		/**
		 * A test sets this and the next setDataSource call reads and clears it. It is volatile so
		 * that a value written on the test thread is seen by whichever thread reads the metadata.
		 */
		static volatile Runnable onRead;

		@Implementation
		@Override
		protected void setDataSource(String uri, Map<String, String> headers) {
			// The hook is taken and cleared before it runs, so it fires for one read only, even if
			// it starts further reads. When three episodes are read, only the first read runs it.
			Runnable hook = onRead;
			onRead = null;
			if (hook != null) hook.run();
			// The shadow's normal lookup still follows, so metadata and exceptions registered with
			// ShadowMediaMetadataRetriever still apply.
			super.setDataSource(uri, headers);
		}
	}

	private static final String FILE = "Podcast9608_playlist.json";

	private DeviceHost host;
	/**
	 * Every launched screen is kept so tearDown can close those still alive.
	 */
	private final List<ActivityController<Podcast9608>> screens = new ArrayList<ActivityController<Podcast9608>>();
	/** The manager's broadcasts, as "ACTION" or "ACTION:STATUS". */
	private final List<String> heard = new ArrayList<String>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status = intent.getStringExtra(Podcast9608_PlaylistManager.EXTRA_STATUS);
			// Only the part after the last dot is kept. An action ending in ".PLAYLIST_NOT_LOADED"
			// with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND"; an action
			// without a status is recorded as its last part alone.
			heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new DeviceHost();
		// The field is static, so a hook left over from an earlier test would otherwise fire on
		// this test's first read.
		SlowRetriever.onRead = null;
		// A new process starts with no playlist in memory.
		Podcast9608_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter(Podcast9608_PlaylistManager.ACTION_ERROR);
		filter.addAction(Podcast9608_PlaylistManager.ACTION_PLAYLIST_LOADED);
		filter.addAction(Podcast9608_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(Podcast9608_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		filter.addAction(Podcast9608_PlaylistManager.ACTION_PLAYLIST_SAVED);
		// The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match.
		// An intent filter rejects any intent that carries a category it does not list.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		for (ActivityController<Podcast9608> screen : screens) {
			// Screens that quitApp already destroyed are skipped; the rest go through pause, stop
			// and destroy in lifecycle order.
			if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
		host.close();
	}

	@Test
	public void firstStartExpandsTheListAndSavesIt() {
		Podcast9608 activity = launch();

		// With no saved file, the load fails as NOT_FOUND. The manager then expands the built-in
		// tracks and saves them, in that order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(titles(), rowTitles(activity));
		assertTrue(host.app.getFileStreamPath(FILE).isFile());
		assertEquals(PlaylistStatus.SAVED, Podcast9608_PlaylistManager.readStatus(host.app));
		// The refresh progress view stays collapsed once the first expansion has ended.
		assertFalse(refreshItem(activity).isActionViewExpanded());
	}

	@Test
	public void nextStartLoadsTheSavedListUntilItIsADayOld() throws Exception {
		launch();
		quitApp();
		Podcast9608 second = launch();
		// The second start finds the file and loads it instead of expanding, but it still saves
		// afterwards.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
		assertEquals(titles(), rowTitles(second));

		quitApp();
		File file = host.app.getFileStreamPath(FILE);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		long written = saved.getLong("timestamp");
		// Back-dates the save by 25 hours (90,000,000 ms), past one day. The next load therefore
		// reports STALE, and the list is expanded again.
		saved.put("timestamp", written - 25L * 60 * 60 * 1000);
		Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
		Podcast9608 third = launch();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(titles(), rowTitles(third));
		// The rewritten file's timestamp is no older than the first save's, which shows the file
		// was written again after the stale load.
		assertTrue(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("timestamp") >= written);
	}

	@Test
	public void refreshExpandsAgainWithItsProgressShownMeanwhile() {
		Podcast9608 activity = launch();
		heard.clear();
		final MenuItem refresh = refreshItem(activity);
		final boolean[] shownWhileReading = new boolean[1];
		SlowRetriever.onRead = new Runnable() {
			@Override
			public void run() {
				// This is checked inside the first metadata read, that is, while the refresh's
				// expansion is under way.
				shownWhileReading[0] = refresh.isActionViewExpanded() && refresh.getActionView().isShown();
			}
		};

		assertTrue(activity.onOptionsItemSelected(refresh));
		host.run();

		assertTrue(shownWhileReading[0]);
		assertFalse(refresh.isActionViewExpanded());
		assertFalse(refresh.getActionView().isShown());
		// A refresh goes straight to expanding, so no load and no NOT_LOADED broadcast comes
		// first.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(titles(), rowTitles(activity));
	}

	@Test
	public void aTapOpensTheEpisodeAndALongPressItsContextMenu() {
		Podcast9608 activity = launch();

		list(activity).getChildAt(2).performClick();
		Intent episode = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast9608_Episode.class.getName(), episode.getComponent().getClassName());
		// Clicking child 2, the third row, passes 2 as TRACK_INDEX.
		assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

		AlertDialog menu = contextMenu(activity, 1);
		// Row 1 holds the second episode, so the menu's title is "Episode 2".
		assertEquals("Episode 2", String.valueOf(shadowOf(menu).getTitle()));
		assertTrue(menuTitles(menu).contains("Stream"));
	}

	@Test
	public void rowsShowTheCacheStatusAndMarkTheCurrentTrackAcrossARefresh() {
		Podcast9608 activity = launch();
		// Row 0 is downloaded and row 1 streamed, and then a refresh rebuilds the rows. The
		// statuses and the current-track mark must survive that rebuild.
		pick(activity, 0, "Download");
		pick(activity, 1, "Stream");
		activity.onOptionsItemSelected(refreshItem(activity));
		host.run();

		RecyclerView list = list(activity);
		String[] statuses = { "Downloaded", "Streaming", "" };
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(statuses[i], ((TextView) row.findViewById(R.id.row_status)).getText().toString());
			Typeface face = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
			// Only row 1, the streamed track, must be both activated and drawn bold; the assertion
			// message names the row being checked.
			assertEquals("row " + i, i == 1, row.isActivated() && (face.getStyle() & Typeface.BOLD) != 0);
		}
	}

	@Test
	public void expansionReadsTheMetadataAndTheSavedFileLoadsBackEqual() throws Exception {
		String[] files = host.app.getResources().getStringArray(R.array.Podcast9608_track_files);
		// Reading the third file throws, so its item keeps the values checked below: duration 0
		// and no date.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), new IllegalArgumentException("unreadable"));
		launch();

		Playlist expanded = Podcast9608_PlaylistManager.getCurrentPlaylist();
		// Durations are stored in seconds, that is, the retriever's milliseconds divided by 1000.
		assertEquals(DeviceHost.EPISODE_MILLIS / 1000, expanded.getItem(0).duration);
		assertEquals("20240115T100000.000Z", expanded.getItem(1).date);
		assertEquals(0, expanded.getItem(2).duration);
		assertNull(expanded.getItem(2).date);

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(host.app, FILE);
		// The saved file is loaded into a fresh Playlist, so its items and settings can be
		// compared with the playlist still in memory.
		Playlist loaded = new Playlist(file, host.app);
		assertEquals(expanded.items, loaded.items);
		assertEquals(Arrays.asList(expanded.id, expanded.name, expanded.source, expanded.detailActivityName, expanded.repeatMode, expanded.shuffleMode),
				Arrays.asList(loaded.id, loaded.name, loaded.source, loaded.detailActivityName, loaded.repeatMode, loaded.shuffleMode));
	}

	@Test
	public void cancelEndsAnExpansionOrALoad() throws Exception {
		SlowRetriever.onRead = new Runnable() {
			@Override
			public void run() {
				// The cancel arrives during the first metadata read, so the expansion ends before
				// any row or file exists.
				host.deliver(cancelIntent());
			}
		};
		Podcast9608 activity = launch();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:CANCELLED_EXPANDING"), heard);
		assertEquals(0, list(activity).getChildCount());
		assertFalse(host.app.getFileStreamPath(FILE).exists());

		// The manager stopped itself; a load is cancelled while it reads the file (a pipe).
		host.restart(Podcast9608_PlaylistManager.class);
		heard.clear();
		File pipe = new File(host.app.getFilesDir(), FILE);
		// mkfifo turns the playlist file into a named pipe. The manager's read of it blocks until
		// bytes are written, which keeps the load running while the cancel is delivered. The
		// command must exist on the host and exit with 0.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		host.deliver(Podcast9608_PlaylistManager.createLoadIntent(host.app, FILE));
		host.deliver(cancelIntent());
		// Opening a pipe for writing blocks until a reader has it open, so this line also waits
		// for the manager to start reading. The bytes written then let that read finish after the
		// cancel.
		try (OutputStream out = new FileOutputStream(pipe)) {
			out.write(savedBytes());
		}
		host.run();
		// Only the cancellation is reported; the complete bytes do not lead to a LOADED broadcast.
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), heard);
	}

	@Test
	public void errorsEndWithTheirStatusAndADamagedFileIsExpandedAgain() throws Exception {
		// An empty file name fails the load. The expand intent and the save then fail next, and
		// each reports its own status in delivery order.
		host.deliver(Podcast9608_PlaylistManager.createLoadIntent(host.app, ""));
		host.deliver(new Intent(Podcast9608_PlaylistManager.ACTION_EXPAND, null, host.app, Podcast9608_PlaylistManager.class));
		host.run();
		Podcast9608_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").withTracks(host.app).build());
		host.deliver(new Intent(Podcast9608_PlaylistManager.ACTION_SAVE, null, host.app, Podcast9608_PlaylistManager.class));
		host.run();
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), heard);
		assertFalse(host.app.getFileStreamPath(FILE).exists());

		heard.clear();
		Podcast9608_PlaylistManager.setCurrentPlaylist(null);
		// A file that breaks off inside its items array counts as a failed load. The start
		// therefore falls back to expanding and saves a whole file over it.
		Files.write(host.app.getFileStreamPath(FILE).toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
		Podcast9608 activity = launch();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(titles(), rowTitles(activity));
	}

	// HELPERS

	private Podcast9608 launch() {
		// setup() takes the activity through create, start and resume, and host.run() then lets
		// the manager's work finish.
		ActivityController<Podcast9608> screen = Robolectric.buildActivity(Podcast9608.class).setup();
		screens.add(screen);
		host.run();
		return screen.get();
	}

	/** The user leaves the list and the process ends: the next start has no playlist in memory. */
	private void quitApp() {
		// Only the latest screen is ended. Clearing heard ensures the next assertions see only the
		// next start's broadcasts.
		screens.get(screens.size() - 1).pause().stop().destroy();
		host.run();
		host.restart(Podcast9608_PlaylistManager.class);
		Podcast9608_PlaylistManager.setCurrentPlaylist(null);
		heard.clear();
	}

	private Intent cancelIntent() {
		return new Intent(Podcast9608_PlaylistManager.ACTION_CANCEL, null, host.app, Podcast9608_PlaylistManager.class);
	}

	private byte[] savedBytes() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// These are the bytes of a small playlist written by PlaylistFile. They are pushed through
		// the pipe so the cancelled load has a complete file to read.
		new Playlist.PlaylistFile(new Playlist.PlaylistExpander("id", "name").build()).write(out);
		out.flush();
		return bytes.toByteArray();
	}

	private static MenuItem refreshItem(Podcast9608 activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private static RecyclerView list(Podcast9608 activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// RecyclerView creates its row views during layout, so the list is measured and laid out
		// at 1080 by 1920 before any rows are read.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	private static List<String> rowTitles(Podcast9608 activity) {
		RecyclerView list = list(activity);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private List<String> titles() {
		return Arrays.asList(host.app.getResources().getStringArray(R.array.Podcast9608_track_titles));
	}

	/** Long-presses a row: the context menu shows as a dialog. */
	private static AlertDialog contextMenu(Podcast9608 activity, int row) {
		assertTrue(list(activity).getChildAt(row).performLongClick());
		// Robolectric shows the context menu as an AlertDialog, which is taken here as the latest
		// dialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> menuTitles(AlertDialog menu) {
		ListAdapter adapter = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		// Each adapter entry is a MenuItem, so this yields their titles in menu order.
		for (int i = 0; i < adapter.getCount(); i++) titles.add(String.valueOf(((MenuItem) adapter.getItem(i)).getTitle()));
		return titles;
	}

	private void pick(Podcast9608 activity, int row, String title) {
		AlertDialog menu = contextMenu(activity, row);
		// The item is found by its title, so the position of "Download" or "Stream" in the menu
		// need not be known.
		shadowOf(menu).clickOnItem(menuTitles(menu).indexOf(title));
		host.run();
	}
}
