/*
 * Robolectric tests that drive downloads into the audio cache through the app's real list and
 * episode screens, with DeviceHost serving the episodes over local HTTP and starting the services
 * the app asks for. After each tap or menu pick, a test calls host.run so that started services
 * and looper work finish before it asserts. Screens are tracked in started so tearDown can stop
 * them before the host shuts down. Helpers lay out the list to reach its rows, build menus as the
 * system would, and find each episode's cache file through a fresh AudioCacheMap.
 */
package seven.quranmalayalam.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-6: downloads into the cache, cancel and delete, and the cache files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

	/**
	 * The current cache file name and the older per-podcast one, which the cache merges in when it
	 * finds it.
	 */
	private static final String CACHE = "audio_cache.dat", OLD_CACHE = "Podcast9608_cache.dat";

	private DeviceHost host;
	/**
	 * The episode uris, from the same resource array DeviceHost serves, so uris[i] has a body of
	 * 100000 + i bytes.
	 */
	private String[] uris;
	/** Screens still started, stopped at the end so their receivers go. */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		host = new DeviceHost();
		uris = host.app.getResources().getStringArray(R.array.Podcast9608_track_files);
		// Both names are registered before any screen starts; the merge test registers CACHE again
		// after restarting the service, as a new process would.
		AudioCacheService.registerMap(CACHE, null);
		AudioCacheService.registerMap(OLD_CACHE, null);
		// The external storage state is set to mounted only when it is not already mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		}
	}

	@After
	public void tearDown() {
		// Stopping the screens lets their receivers go, and host.run finishes any work those stops
		// start before close destroys the services and stops the server.
		for (ActivityController<?> screen : started) screen.pause().stop();
		host.run();
		host.close();
	}

	@Test
	public void downloadShowsProgressAndEndsDownloaded() {
		ActivityController<Podcast9608> listScreen = launchList();
		Podcast9608 list = listScreen.get();
		// Downloading episode 0 should give a 100000-byte file, the body DeviceHost serves for
		// index 0.
		contextItem(list, 0, R.string.audio_context_menu_download);
		host.run();
		assertEquals(100000, cacheFile(0).length());
		assertEquals("Downloaded", rowStatus(list, 0));
		// After the download, the row's context menu offers Delete and no longer offers Download.
		assertNotNull(findItem(contextMenu(list, 0), R.string.audio_context_menu_delete));
		assertNull(findItem(contextMenu(list, 0), R.string.audio_context_menu_download));

		// The episode's Play in DOWNLOAD mode; the first partial PROGRESS is caught as shown.
		setPlayMode("DOWNLOAD");
		final Podcast9608_Episode episode = openEpisode(listScreen, 1);
		final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Slots: 0 the notification, 1 the broadcast's "bytes/total", 2 the status text, 3 whether
		// the bar is visible, 4 the bar's "progress/max".
		final Object[] seen = new Object[5];
		BroadcastReceiver progressWatch = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long bytes = intent.getLongExtra("seven.quranmalayalam.music.sh.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("seven.quranmalayalam.music.sh.extra.TOTAL_BYTES", 0);
				// Only the first partial PROGRESS broadcast is recorded, taken while the screen
				// still shows the download; the later ones and the final one where bytes equals
				// total are ignored.
				if (seen[0] == null && bytes < total) {
					ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
					seen[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
					seen[1] = bytes + "/" + total;
					seen[2] = statusText(episode);
					seen[3] = bar.getVisibility() == View.VISIBLE;
					seen[4] = bar.getProgress() + "/" + bar.getMax();
				}
			}
		};
		register(progressWatch, FileDownloader.BROADCAST_PROGRESS);
		episode.findViewById(R.id.play).performClick();
		host.run();
		// Unregistered so that the receiver hears nothing after this download.
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(progressWatch);

		Notification notification = (Notification) seen[0];
		String[] progress = ((String) seen[1]).split("/");
		assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(cacheFile(1).getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification carries the raw byte counts, while the bar below carries them in KiB.
		assertEquals(Integer.parseInt(progress[0]), notification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(Integer.parseInt(progress[1]), notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// Each size is a number and a unit, e.g. "Downloading 16 kB of 98 kB".
		assertTrue((String) seen[2], ((String) seen[2]).matches("Downloading \\S+ \\S+ of \\S+ \\S+"));
		assertEquals(true, seen[3]);
		// The bar holds KiB, as TimeFormatter.toProgressValue computes: 16384 of 100001 bytes
		// gives 16384/1024 = 16 and 100001/1024 = 97, so "16/97".
		assertEquals(Long.parseLong(progress[0]) / 1024 + "/" + Long.parseLong(progress[1]) / 1024, seen[4]);

		assertEquals(100001, cacheFile(1).length());
		assertEquals("Downloaded", statusText(episode));
		// The progress notification is gone once the download ends.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		Menu menu = optionsMenu(episode);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.download).isVisible());
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() {
		Podcast9608 list = launchList().get();
		contextItem(list, 2, R.string.audio_context_menu_download_and_play);
		host.run();
		AudioService player = host.service(AudioService.class);
		assertTrue(cacheFile(2).exists());
		assertTrue(player.isPlaying());
		assertTrue(player.isPlayingFromCache());
		assertEquals(uris[2], player.getCurrentItem().uri);
		assertEquals("Playing", rowStatus(list, 2));
	}

	@Test
	public void refusedTypeHttpErrorAndOfflineEndWithoutAFile() throws Exception {
		ActivityController<Podcast9608> listScreen = launchList();
		Podcast9608 list = listScreen.get();
		// Episode 0 is served as text/html, which the downloader refuses, so no file is left
		// behind.
		host.serve(path(0), "<html></html>".getBytes("UTF-8"), "text/html");
		contextItem(list, 0, R.string.audio_context_menu_download);
		host.run();
		assertEquals("Unacceptable content type text/html", ShadowToast.getTextOfLatestToast());
		assertEquals("Error", rowStatus(list, 0));
		assertFalse(cacheFile(0).exists());

		// Removing the path makes the server answer 404.
		host.served.remove(path(1));
		setPlayMode("DOWNLOAD");
		Podcast9608_Episode episode = openEpisode(listScreen, 1);
		episode.findViewById(R.id.play).performClick();
		host.run();
		assertEquals("Error: HTTP 404 Not Found", statusText(episode));
		assertFalse(cacheFile(1).exists());

		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the tap fails at once with a toast, and no FileDownloader start
		// is queued.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		episode.findViewById(R.id.play).performClick();
		assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		Intent next;
		// Drains every recorded start and checks that none of them names FileDownloader.
		while ((next = shadowOf(host.app).getNextStartedService()) != null) {
			assertFalse(next.getComponent().getClassName().equals(FileDownloader.class.getName()));
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// 2000000 bytes sent 16 KB at a time, 10 ms apart, take about 123 chunks and 1.2 s, so the
		// download is still running when the cancel comes.
		host.serveSlowly(path(0), new byte[2000000], "audio/mpeg", 10);
		Podcast9608 list = launchList().get();
		contextItem(list, 0, R.string.audio_context_menu_download);
		// The start is delivered by hand rather than through host.run, which would idle the worker
		// until the download ended.
		Intent download = shadowOf(host.app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		host.deliver(download);
		File part = new File(cacheFile(0).getPath() + ".part");
		// Waits in real time, at most 500 × 10 ms = 5 s, for the first bytes to reach the .part
		// file.
		for (int i = 0; i < 500 && part.length() == 0; i++) Thread.sleep(10);
		// Lets the progress broadcast reach the row before its status is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Downloading", rowStatus(list, 0));

		contextItem(list, 0, R.string.audio_context_menu_cancel_download);
		host.run();
		assertEquals("Cancelled", rowStatus(list, 0));
		// Cancelling removes the partial file and leaves no final file.
		assertFalse(part.exists());
		assertFalse(cacheFile(0).exists());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		Podcast9608_Episode episode = openEpisode(launchList(), 0);
		episode.onOptionsItemSelected(optionsMenu(episode).findItem(R.id.download));
		host.run();
		assertTrue(cacheFile(0).exists());

		episode.onOptionsItemSelected(optionsMenu(episode).findItem(R.id.delete));
		host.run();
		assertFalse(cacheFile(0).exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("Deleted", statusText(episode));
		// The cache no longer holds an entry for the deleted episode.
		assertFalse(host.service(AudioCacheService.class).isCached(uris[0]));
		assertTrue(optionsMenu(episode).findItem(R.id.download).isVisible());
	}

	@Test
	public void cacheIsMergedSavedLoadedAndSynced() throws Exception {
		// The old per-podcast cache file holds two downloaded episodes.
		AudioCacheMap old = new AudioCacheMap(null);
		// The old map marks episodes 0 and 1 as completed and DOWNLOADED, with 10-byte files that
		// really exist.
		cacheFile(0).getParentFile().mkdirs();
		for (int i = 0; i < 2; i++) {
			Files.write(cacheFile(i).toPath(), new byte[10]);
			old.setFileName(uris[i], cacheFile(i).getName());
			old.setCompleted(uris[i], true);
			old.setStatus(uris[i], CacheItem.CacheStatus.DOWNLOADED);
		}
		AudioCacheSaver.saveMap(host.app, OLD_CACHE, old);

		ActivityController<Podcast9608> listScreen = launchList();
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(cache.isCached(uris[0]) && cache.isCached(uris[1]));
		assertEquals("Downloaded", rowStatus(listScreen.get(), 1));
		// Once merged at launch, the old file is deleted.
		assertFalse(host.app.getFileStreamPath(OLD_CACHE).exists());

		// Stopping the list screen is what writes the current cache file, which the next assertion
		// checks.
		listScreen.pause().stop();
		started.remove(listScreen);
		host.run();
		assertTrue(host.app.getFileStreamPath(CACHE).exists());

		// A new process (new service, empty registry); the old file is back but was merged once,
		// and episode 2's file is gone.
		old.setCompleted(uris[2], true);
		AudioCacheSaver.saveMap(host.app, OLD_CACHE, old);
		assertTrue(cacheFile(1).delete());
		// The restart destroys the service, so the next start builds a new one that loads only the
		// saved CACHE file.
		host.restart(AudioCacheService.class);
		AudioCacheService.registerMap(CACHE, null);
		listScreen.restart().resume();
		started.add(listScreen);
		host.run();
		cache = host.service(AudioCacheService.class);
		assertTrue(cache.isCached(uris[0]));
		// Episode 1's file was deleted, so its entry is not counted as cached, and episode 2 is
		// absent because the old file is not merged a second time.
		assertFalse(cache.isCached(uris[1]));
		assertFalse(cache.hasEntry(uris[2]));
		assertEquals("Downloaded", rowStatus(listScreen.get(), 0));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		launchList();
		Intent download = new Intent(host.app, FileDownloader.class);
		// A FileDownloader start that names another cache file in its extras must record the
		// episode in that file and leave the service's own map without it.
		download.putExtra(AudioCacheService.EXTRA_FROM_URI, uris[2]);
		download.putExtra("seven.quranmalayalam.music.sh.extra.TO_PATH", cacheFile(2).getPath());
		download.putExtra("seven.quranmalayalam.music.sh.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
		host.app.startService(download);
		host.run();
		AudioCacheMap other = AudioCacheLoader.loadMap(host.app, "other_cache.dat");
		assertTrue(other.isCached(uris[2]));
		assertEquals(cacheFile(2).getPath(), other.getFilePath(uris[2]));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(uris[2]));
		assertFalse(host.service(AudioCacheService.class).hasEntry(uris[2]));
	}

	// HELPERS

	private ActivityController<Podcast9608> launchList() {
		// setup runs create, start and resume, and host.run then lets the bind and the list load
		// finish.
		ActivityController<Podcast9608> screen = Robolectric.buildActivity(Podcast9608.class).setup();
		started.add(screen);
		host.run();
		return screen;
	}

	/** Taps a row, stops the list as the system does, and shows the episode it opened. */
	private Podcast9608_Episode openEpisode(ActivityController<Podcast9608> listScreen, int row) {
		row(listScreen.get(), row).performClick();
		Intent intent = shadowOf(listScreen.get()).getNextStartedActivity();
		// The list is stopped as the system does when the episode covers it, and it leaves started
		// so tearDown does not stop it twice.
		listScreen.pause().stop();
		started.remove(listScreen);
		ActivityController<Podcast9608_Episode> screen = Robolectric.buildActivity(Podcast9608_Episode.class, intent).setup();
		started.add(screen);
		host.run();
		return screen.get();
	}

	private View row(Podcast9608 list, int position) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		// Robolectric does not lay views out on its own; measuring and laying out at 1080 by 1920
		// makes the recycler bind its rows, so the view holder lookup finds them.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1920);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowStatus(Podcast9608 list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.row_status)).getText().toString();
	}

	/** The row's context menu, as a long press builds it. */
	private Menu contextMenu(Podcast9608 list, int position) {
		// The builder collects the items that the row's createContextMenu adds, as a long press
		// would.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		row(list, position).createContextMenu(menu);
		return menu;
	}

	private MenuItem findItem(Menu menu, int title) {
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their shown title, and the null return lets tests assert that
			// an item is not offered.
			if (host.app.getString(title).contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
		}
		return null;
	}

	/** Picks an item of the row's context menu. */
	private void contextItem(Podcast9608 list, int position, int title) {
		MenuItem item = findItem(contextMenu(list, position), title);
		assertNotNull(host.app.getString(title), item);
		list.onContextItemSelected(item);
	}

	private static Menu optionsMenu(Podcast9608_Episode episode) {
		Menu menu = new MenuBuilder(episode);
		episode.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu runs after create because it sets which of Delete and Download are
		// visible.
		episode.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static String statusText(Podcast9608_Episode episode) {
		return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
	}

	private void setPlayMode(String mode) {
		// commit writes the value before returning, so the next tap already reads the new play
		// mode.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(PodcastPreferences.PREF_DEFAULT_PLAY_MODE, mode).commit();
	}

	private void register(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter(action);
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that also lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	private String path(int i) throws Exception {
		// Only the path is used, because DeviceHost keys its served bodies by path.
		return new URL(uris[i]).getPath();
	}

	/** Where the cache keeps the file of episode i. */
	private File cacheFile(int i) {
		// A fresh map gives the same directory and file name that the cache uses for the uri.
		AudioCacheMap map = new AudioCacheMap(null);
		return new File(map.getDirectory(), map.createFileName(uris[i]));
	}
}
