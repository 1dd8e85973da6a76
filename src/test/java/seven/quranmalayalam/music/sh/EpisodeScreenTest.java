/*
 * Robolectric tests that drive the podcast list activity and the episode activity through taps,
 * menu selections and new intents, then check the episode screen's texts, its toolbar menu, the
 * share intents, the preferences screen and the play mode. Each test gets a fresh DeviceHost in
 * setUp and closes it in tearDown. After each step that starts playback or a download, or builds a
 * screen, the test calls host.run() before asserting. The helpers at the end measure the list, tap
 * its rows and read menus and launched intents, so the tests themselves stay a sequence of user
 * actions and expectations.
 */
package seven.quranmalayalam.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The episode screen, the share actions and the preferences (jobs 2, 9 and 10). */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

	/**
	 * Addresses of the three episodes, built by DeviceHost.url from their paths. The tests use
	 * them as keys for injected metadata and for cache lookups, and URI1 to URI3 line up with
	 * Episode 1 to Episode 3.
	 */
	private static final String URI1 = DeviceHost.url("/podcast/episode1.mp3");
	private static final String URI2 = DeviceHost.url("/podcast/episode2.mp3");
	private static final String URI3 = DeviceHost.url("/podcast/episode3.mp3");

	/**
	 * Recreated before each test and closed after it, so no test sees another test's services or
	 * files.
	 */
	private DeviceHost host;

	@Before
	public void setUp() throws Exception {
		host = new DeviceHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void tappedEpisodeShowsTitlePositionDateDescriptionAndDuration() {
		// Row index 1 is the second row, so the track text is one-based: "2 of 3".
		ActivityController<Podcast9608_Episode> episode = episode(tapRow(openList(), 1));

		assertText(episode.get(), R.id.title_text, "Episode 2");
		assertText(episode.get(), R.id.track_text, "2 of 3");
		assertText(episode.get(), R.id.date_text, "Jan 15, 2024");
		assertText(episode.get(), R.id.description_text, "The second placeholder episode.");
		assertText(episode.get(), R.id.time_total, "1:00");

		// A new intent re-targets the same episode activity to index 2 without building it again,
		// and the title and position follow.
		episode.newIntent(new Intent().putExtra("TRACK_INDEX", 2));
		assertText(episode.get(), R.id.title_text, "Episode 3");
		assertText(episode.get(), R.id.track_text, "3 of 3");
	}

	@Test
	public void episodeWithEmptyDescriptionShowsNoDescriptionTextAfterFirstAndLaterStart() {
		// A date no known form reads is shown as it is; the third episode's description is empty.
		ShadowMediaMetadataRetriever.addMetadata(URI3, MediaMetadataRetriever.METADATA_KEY_DATE, "Spring 2024");
		// The first start expands the playlist from the arrays and saves it, the later one loads it.
		for (int start = 0; start < 2; start++) {
			// Each pass builds a new list activity and destroys it at the end, so the second pass
			// really is a later start of the app.
			ActivityController<Podcast9608> list = Robolectric.buildActivity(Podcast9608.class).setup();
			host.run();
			Podcast9608_Episode episode = episode(tapRow(list.get(), 2)).get();
			assertText(episode, R.id.title_text, "Episode 3");
			assertText(episode, R.id.date_text, "Spring 2024");
			// An empty description is replaced by the "No description" placeholder rather than
			// left blank.
			assertText(episode, R.id.description_text, "No description");
			list.pause().stop().destroy();
			host.run();
		}
	}

	@Test
	public void optionsMenuOffersOnlyTheActionsThatApply() {
		// assertMenu takes its flags in the order Download, Cancel download, Delete, Go to current
		// track.
		ActivityController<Podcast9608_Episode> controller = episode(tapRow(openList(), 0));
		Podcast9608_Episode episode = controller.get();
		// A fresh, undownloaded episode with nothing playing offers only Download.
		assertMenu(episode, true, false, false, false);

		episode.onOptionsItemSelected(menu(episode).findItem(R.id.download));
		shadowOf(Looper.getMainLooper()).idle();
		// The main looper is idled but host.run() is not yet called, so the download is pending
		// and only Cancel download shows.
		assertMenu(episode, false, true, false, false);

		host.run();
		// After host.run() only Delete is offered, the state of a downloaded episode.
		assertMenu(episode, false, false, true, false);

		// Play episode 1, then look at episode 2: Go to current track leads back.
		episode.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.service(AudioService.class).isPlaying());
		controller.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
		// Episode 2 is not downloaded and another episode is playing, so both Download and Go to
		// current track show.
		assertMenu(episode, true, false, false, true);
		episode.onOptionsItemSelected(menu(episode).findItem(R.id.goto_current_track));
		assertText(episode, R.id.title_text, "Episode 1");

		episode.onOptionsItemSelected(menu(episode).findItem(R.id.delete));
		host.run();
		// The screen now shows the playing Episode 1, so Go to current track is hidden, and once
		// deleted the episode offers Download again.
		assertMenu(episode, true, false, false, false);
	}

	@Test
	public void shareSendsListeningToTextFromListMenuRowMenuAndEpisodeMenu() {
		ShadowMediaMetadataRetriever.addMetadata(URI2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		Podcast9608 list = openList();
		// Expected form: "Listening to <title> (<artist>, <date>) <address>", with the artist
		// injected above for episode 2.
		String expected = "Listening to Episode 2 (Ann, Jan 15, 2024) " + URI2;

		list.onOptionsItemSelected(menu(list).findItem(R.id.share));
		// Sharing from the list's own menu, with no row chosen, sends only the generic text.
		assertShared(list, "Listening to Podcast");

		ContextMenuBuilder rowMenu = new ContextMenuBuilder(list);
		row(list, 1).createContextMenu(rowMenu);
		MenuItem share = null;
		for (int i = 0; i < rowMenu.size(); i++) {
			// group 4 = MENU_GROUP_SHARE
			if (rowMenu.getItem(i).getGroupId() == 4) share = rowMenu.getItem(i);
		}
		// The row menu is built by hand with ContextMenuBuilder, and its share item is the one
		// found by group id.
		list.onContextItemSelected(share);
		assertShared(list, expected);

		Podcast9608_Episode episode = episode(tapRow(list, 1)).get();
		episode.onOptionsItemSelected(menu(episode).findItem(R.id.share));
		assertShared(episode, expected);
	}

	@Test
	public void preferencesOpenFromBothScreensShowChosenModeAndCloseOnUp() {
		Podcast9608 list = openList();
		list.onOptionsItemSelected(menu(list).findItem(R.id.preferences));
		// Opening preferences from the list must start the preferences activity.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		Podcast9608_Episode episode = episode(tapRow(list, 0)).get();
		episode.onOptionsItemSelected(menu(episode).findItem(R.id.preferences));
		Intent open = shadowOf(episode).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());

		// The preferences activity is built from the very intent the episode screen started.
		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference(PodcastPreferences.PREF_DEFAULT_PLAY_MODE);
		// The summary shows the current entry, Stream by default; entry index 1 is Download, which
		// is why the dialog click below uses position 1.
		assertEquals("Stream", mode.getSummary().toString());
		assertEquals("Download", mode.getEntries()[1].toString());

		// The user picks Download in the list dialog.
		mode.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicks list position 1 with id 1, the second entry, as a user tap in the dialog would.
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download", mode.getSummary().toString());
		// The stored choice must also read back as PlayMode.DOWNLOAD through the preference
		// helper.
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));

		// The home item is the Up button, and pressing it finishes the preferences screen.
		shadowOf(preferences).clickMenuItem(android.R.id.home);
		assertTrue(preferences.isFinishing());
	}

	@Test
	public void episodePlayStreamsOrDownloadsByTheModeReadAtStart() {
		ActivityController<Podcast9608_Episode> controller = episode(tapRow(openList(), 0));
		controller.get().findViewById(R.id.play).performClick();
		host.run();
		AudioService player = host.service(AudioService.class);
		// In the default Stream mode Play streams and caches nothing.
		assertTrue(player.isPlaying() && player.isStreaming());
		assertText(controller.get(), R.id.status_text, "Streaming");
		assertFalse(host.service(AudioCacheService.class).isCached(URI1));
		controller.get().findViewById(R.id.pause).performClick();
		host.run();

		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putString(PodcastPreferences.PREF_DEFAULT_PLAY_MODE, "DOWNLOAD").commit();
		// Stopping and restarting the episode activity makes it read the new mode.
		controller.stop().restart();
		host.run();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Without external storage nothing is queued; with it Play downloads the episode.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		controller.get().findViewById(R.id.play).performClick();
		host.run();
		assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
		// With no external storage a toast explains why, and the cache reports the episode as
		// PAUSED rather than cached.
		assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(URI1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller.get().findViewById(R.id.play).performClick();
		host.run();
		assertTrue(cache.isCached(URI1));
		// Once storage is mounted, Play downloads the episode and its file exists at the cache's
		// path.
		assertTrue(new File(cache.getFilePath(URI1)).exists());
	}

	@Test
	public void playPauseAndTextsTakeTheToolbarThemeForeground() {
		Podcast9608_Episode episode = episode(tapRow(openList(), 0)).get();
		// ThemeOverlay.AppCompat.Light's primary text colour.
		int tint = 0xde000000;
		PorterDuffColorFilter filter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN);
		// The play and pause icons carry a SRC_IN filter in the tint colour, so the tint replaces
		// their own colour.
		assertEquals(filter, ((ImageView) episode.findViewById(R.id.play)).getColorFilter());
		assertEquals(filter, ((ImageView) episode.findViewById(R.id.pause)).getColorFilter());
		// These five texts take the same colour as a plain colour int.
		for (int id : new int[] { R.id.time_current, R.id.time_total, R.id.status_text, R.id.track_text, R.id.date_text }) {
			assertEquals(tint, ((TextView) episode.findViewById(id)).getCurrentTextColor());
		}
	}

	// HELPERS

	private Podcast9608 openList() {
		// Builds the list activity through its whole start-up and lets the host finish the work
		// that start-up queued.
		Podcast9608 list = Robolectric.buildActivity(Podcast9608.class).setup().get();
		host.run();
		return list;
	}

	/**
	 * A RecyclerView has no children until it is measured and laid out, so this forces a 1080x1920
	 * pass first. The child index is used as the row position, which holds while the list is
	 * unscrolled and every row fits.
	 */
	private static View row(Podcast9608 list, int position) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1920);
		return recycler.getChildAt(position);
	}

	/**
	 * Clicks a row and returns the intent it started, after checking that the intent opens the
	 * episode screen.
	 */
	private static Intent tapRow(Podcast9608 list, int position) {
		row(list, position).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast9608_Episode.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private ActivityController<Podcast9608_Episode> episode(Intent intent) {
		// setup() takes the episode activity through create, start and resume with the given
		// intent.
		ActivityController<Podcast9608_Episode> controller = Robolectric.buildActivity(Podcast9608_Episode.class, intent).setup();
		host.run();
		return controller;
	}

	private static Menu menu(Activity activity) {
		// The main looper is idled first so any pending menu invalidation runs before the toolbar
		// menu is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/**
	 * Each assertion names its item, so a failure says which visibility was wrong.
	 */
	private static void assertMenu(Activity episode, boolean download, boolean cancel, boolean delete, boolean gotoCurrent) {
		Menu menu = menu(episode);
		assertEquals("download", download, menu.findItem(R.id.download).isVisible());
		assertEquals("cancel download", cancel, menu.findItem(R.id.cancel_download).isVisible());
		assertEquals("delete", delete, menu.findItem(R.id.delete).isVisible());
		assertEquals("go to current track", gotoCurrent, menu.findItem(R.id.goto_current_track).isVisible());
	}

	private static void assertShared(Activity activity, String text) {
		// getNextStartedActivity removes the intent it returns, so each share can be checked only
		// once, and in the order it was sent.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static void assertText(Activity activity, int id, String text) {
		// Compares the view's text as a String, so a styled CharSequence still matches its plain
		// text.
		assertEquals(text, ((TextView) activity.findViewById(id)).getText().toString());
	}
}
