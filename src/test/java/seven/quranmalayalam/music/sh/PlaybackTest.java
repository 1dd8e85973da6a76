/*
 * Robolectric tests of playback, driven from the list's buttons, each row's context menu, the list
 * and episode menus and the episode screen's controls. They check the AudioService state and
 * current track, each row's status text, saved positions in AudioCacheService, repeat modes kept
 * in shared preferences, and playback started from a PendingIntent after the service is restarted.
 * Time moves forward by idling the main looper, then host.run() lets the host catch up. The
 * service reference is fetched in setUp and fetched again after each host.restart, because a
 * restarted service is a new object.
 */
package seven.quranmalayalam.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import seven.quranmalayalam.music.sh.AudioService.PlaybackState;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	// The context menu's group ids (Podcast9608.MENU_GROUP_*).
	private static final int STREAM = 14, PAUSE = 16, STOP = 17, REWIND = 18;

	private DeviceHost host;
	/**
	 * Replaced after each host.restart(AudioService.class), since the old reference no longer
	 * belongs to the running service.
	 */
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		host = new DeviceHost();
		service = host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void listButtonsPlayPauseSkipAndStopWhileRowsFollow() {
		Podcast9608 list = launchList();

		click(list, R.id.play);
		assertPlaying(0);
		assertEquals("Streaming", rowStatus(list, 0));
		// The current row is marked by being activated and having a bold title, both checked by
		// isCurrentRow.
		assertTrue(isCurrentRow(list, 0));

		click(list, R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals("Paused", rowStatus(list, 0));

		click(list, R.id.next);
		assertPlaying(1);
		// Skipping from paused track 0 plays track 1 and resets row 0 to Stopped.
		assertEquals("Stopped", rowStatus(list, 0));
		assertEquals("Streaming", rowStatus(list, 1));
		assertTrue(isCurrentRow(list, 1));
		assertFalse(isCurrentRow(list, 0));

		click(list, R.id.prev);
		assertPlaying(0);

		click(list, R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals("Stopped", rowStatus(list, 0));

		// After a stop, Next, Prev and Play act on the playlist's current track.
		click(list, R.id.next);
		assertPlaying(1);
		click(list, R.id.stop);
		click(list, R.id.prev);
		assertPlaying(0);
		click(list, R.id.stop);
		click(list, R.id.play);
		assertPlaying(0);
	}

	@Test
	public void rowContextMenuStreamsPausesRewindsAndStops() {
		Podcast9608 list = launchList();
		// A row that is not playing and has no saved position offers these four items, in this
		// order.
		assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), titles(contextMenu(list, 1)));

		select(list, 1, STREAM);
		assertPlaying(1);
		// Five seconds of looper time give the stream a position, after which the menu's playback
		// group offers Pause, Stop and Rewind.
		idle(5000);
		assertEquals(Arrays.asList("Pause", "Stop", "Rewind"), playbackTitles(contextMenu(list, 1)));

		select(list, 1, PAUSE);
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals("Paused", rowStatus(list, 1));
		// Once the row is paused, Stream takes the place of Pause.
		assertEquals(Arrays.asList("Stream", "Stop", "Rewind"), playbackTitles(contextMenu(list, 1)));

		select(list, 1, REWIND);
		assertEquals(0, service.getCurrentPosition());
		// Rewind resets both the live position and the position saved in the cache for that
		// episode.
		assertEquals(0, cache().getIndex(uri(1)));

		select(list, 1, STOP);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals("Stopped", rowStatus(list, 1));
	}

	@Test
	public void listMenuGoesToCurrentTrackAndStops() {
		Podcast9608 list = launchList();
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		// With nothing playing, the menu item only shows a toast and starts no activity.
		assertNull(shadowOf(list).getNextStartedActivity());

		select(list, 2, STREAM);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast9608_Episode.class.getName(), opened.getComponent().getClassName());
		// The opened episode screen receives the index of the playing row, 2.
		assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void episodeScreenPlaysSeeksPausesBlinksRewindsAndStops() {
		Podcast9608 list = launchList();
		Podcast9608_Episode episode = openEpisode(list, 1);
		View play = episode.findViewById(R.id.play), pause = episode.findViewById(R.id.pause);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());

		play.performClick();
		host.run();
		assertPlaying(1);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertEquals("Streaming", text(episode, R.id.status_text));
		assertEquals("1:00", text(episode, R.id.time_total));
		idle(3000);
		// Three seconds of looper time show as 0:03, the m:ss form, as 1:00 does for the total.
		assertEquals("0:03", text(episode, R.id.time_current));

		// The user drags the bar to 0:30.
		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		bar.setProgress(30000);
		// setProgress alone does not count as a user change, so the listener is called with
		// fromUser true. Progress is in milliseconds, so 30000 shows as "0:30"; position checks
		// allow 100 ms of drift.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		host.run();
		assertEquals(30000, service.getCurrentPosition(), 100);
		assertEquals(30000, cache().getIndex(uri(1)));
		assertEquals("0:30", text(episode, R.id.time_current));

		pause.performClick();
		host.run();
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());
		assertEquals("Paused", text(episode, R.id.status_text));
		View time = episode.findViewById(R.id.time_current);
		idle(500);
		// While paused, the current time blinks: hidden after 500 ms, shown again after the next
		// 500 ms.
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		shadowOf(episode).clickMenuItem(R.id.rewind);
		host.run();
		assertEquals(0, service.getCurrentPosition());
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", text(episode, R.id.time_current));

		shadowOf(episode).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(PlaybackState.Stopped, service.getState());
		// After a stop the status text is empty and the time stays visible a second later, so the
		// blinking has ended.
		assertEquals("", text(episode, R.id.status_text));
		idle(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void episodeScreenGoesToCurrentTrack() {
		Podcast9608 list = launchList();
		select(list, 0, STREAM);
		Podcast9608_Episode episode = openEpisode(list, 2);
		assertEquals("Episode 3", text(episode, R.id.title_text));

		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		assertEquals("Episode 1", text(episode, R.id.title_text));
		// Go to current track switches the screen to Episode 1, and since that episode is playing,
		// Pause is the button shown.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playingAgainResumesAtTheSavedPosition() {
		Podcast9608 list = launchList();
		select(list, 0, STREAM);
		idle(20000);
		click(list, R.id.stop);
		int saved = cache().getIndex(uri(0));
		// Twenty seconds of playback are saved on stop, within 100 ms.
		assertEquals(20000, saved, 100);
		// A row that is not playing offers Rewind while it has a saved position.
		assertTrue(titles(contextMenu(list, 0)).contains("Rewind"));

		select(list, 0, STREAM);
		assertPlaying(0);
		assertEquals(saved, service.getCurrentPosition(), 100);

		// Stopped again, the episode opens at its saved position and Play resumes there, also
		// from the list of a new start, which hands its loaded playlist to the service.
		click(list, R.id.stop);
		// A newly launched list opens the episode, to check the saved position survives a new
		// start.
		Podcast9608_Episode episode = openEpisode(launchList(), 0);
		assertEquals("0:20", text(episode, R.id.time_current));
		episode.findViewById(R.id.play).performClick();
		host.run();
		assertPlaying(0);
		assertEquals(saved, service.getCurrentPosition(), 100);
		assertEquals(saved, cache().getIndex(uri(0)), 100);
	}

	@Test
	public void theRepeatModeDecidesWhatFollowsAnEpisode() {
		Podcast9608 list = launchList();

		select(list, 1, STREAM);
		finishEpisode();
		assertPlaying(2);
		finishEpisode();
		// With the default repeat mode, episode 2 moves on to episode 3, and playback stops after
		// the last episode.
		assertEquals(PlaybackState.Stopped, service.getState());

		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", repeatPreference());
		select(list, 1, STREAM);
		finishEpisode();
		// ONE_TRACK replays the same episode, index 1, when it ends.
		assertPlaying(1);

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", repeatPreference());
		select(list, 2, STREAM);
		finishEpisode();
		// ALL_TRACKS wraps from the last episode, index 2, to the first.
		assertPlaying(0);

		shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("OFF", repeatPreference());
		select(list, 2, STREAM);
		finishEpisode();
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void theRepeatIndicatorCyclesAndIsKeptForTheNextService() throws Exception {
		ActivityController<Podcast9608> first = Robolectric.buildActivity(Podcast9608.class).setup();
		host.run();
		click(first.get(), R.id.indicator_repeat);
		assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", repeatPreference());
		click(first.get(), R.id.indicator_repeat);
		assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", repeatPreference());
		click(first.get(), R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", repeatPreference());
		click(first.get(), R.id.indicator_repeat);
		// Four clicks cycle ONE_TRACK, ALL_TRACKS, OFF and back to ONE_TRACK, which is the mode
		// left stored.
		assertEquals("ONE_TRACK", repeatPreference());
		first.pause().stop().destroy();

		// A new service (after the process went away) reads the mode back.
		host.restart(AudioService.class);
		service = host.service(AudioService.class);
		Podcast9608 list = launchList();
		select(list, 2, STREAM);
		finishEpisode();
		// The new service has read ONE_TRACK back, so finishing episode 3 replays index 2.
		assertPlaying(2);
	}

	@Test
	public void aPlayIntentLoadsThePlaylistIntoAFreshService() throws Exception {
		ActivityController<Podcast9608> list = Robolectric.buildActivity(Podcast9608.class).setup();
		host.run();
		// The playlist is read straight from the adapter's field so the pending intent carries the
		// same list.
		Playlist playlist = ((PlaylistAdapter) rows(list.get()).getAdapter()).playlist;
		PendingIntent play = Podcast9608.buildPlayIntent(list.get(), playlist, 2, "Episode 3", RequestCodes.next());
		list.pause().stop().destroy();
		host.restart(AudioService.class);
		service = host.service(AudioService.class);
		// After the list is destroyed and the service restarted, the fresh service holds no
		// playlist.
		assertNull(service.getPlaylist());

		play.send();
		host.run();
		assertPlaying(2);
		// Sending the intent gives the service the three-episode playlist and starts index 2.
		assertEquals(3, service.getPlaylist().size());

		// With the saved list gone, the service plays once the list is expanded again.
		host.restart(AudioService.class);
		service = host.service(AudioService.class);
		// Context.deleteFile returns true only if the file existed, so this also asserts that the
		// playlist had been saved.
		assertTrue(host.app.deleteFile("Podcast9608_playlist.json"));
		play.send();
		host.run();
		assertNull(service.getPlaylist());
		launchList();
		// The service waits without a playlist and starts index 2 once a launched list expands the
		// playlist again.
		assertPlaying(2);
	}

	@Test
	public void aStreamThatFailsToOpenReportsItsError() throws Exception {
		// Removing the second episode's path from host.served makes its stream fail to open, as
		// the assertions below show.
		host.served.remove(new URL(uri(1)).getPath());
		Podcast9608 list = launchList();

		select(list, 1, STREAM);
		assertEquals(PlaybackState.Stopped, service.getState());
		// The list's track title shows the failed episode prefixed with "Error: ", and its row
		// status reads "Error".
		assertEquals("Error: Episode 2", text(list, R.id.track_title));
		assertEquals("Error", rowStatus(list, 1));
	}

	// HELPERS

	private Podcast9608 launchList() {
		Podcast9608 list = Robolectric.buildActivity(Podcast9608.class).setup().get();
		host.run();
		return list;
	}

	private Podcast9608_Episode openEpisode(Podcast9608 list, int index) {
		// Uses the laid-out child at this index as the row and opens the episode screen from the
		// intent the click started.
		rows(list).getChildAt(index).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		Podcast9608_Episode episode = Robolectric.buildActivity(Podcast9608_Episode.class, intent).setup().get();
		host.run();
		return episode;
	}

	private void click(Podcast9608 list, int id) {
		// Every click is followed by host.run(), so the asserts see the effect of the click.
		list.findViewById(id).performClick();
		host.run();
	}

	private Menu contextMenu(Podcast9608 list, int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		// Asks the activity directly for the menu of the row at this index, without a long press.
		list.onCreateItemContextMenu(menu, index);
		return menu;
	}

	/**
	 * Selects the first item in the given group; the AssertionError lists the offered titles when
	 * no item has that group.
	 */
	private void select(Podcast9608 list, int index, int group) {
		Menu menu = contextMenu(list, index);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				list.onContextItemSelected(menu.getItem(i));
				host.run();
				return;
			}
		}
		throw new AssertionError("the menu of row " + index + " offers no group " + group + ": " + titles(menu));
	}

	private static List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	private static List<String> playbackTitles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The range test relies on the group ids being numbered STREAM to REWIND.
			if (item.getGroupId() >= STREAM && item.getGroupId() <= REWIND) titles.add(item.getTitle().toString());
		}
		return titles;
	}

	private RecyclerView rows(Podcast9608 list) {
		// Measures and lays out the list on each call, so every read sees rows bound to the
		// current state.
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 1920);
		return rows;
	}

	private String rowStatus(Podcast9608 list, int index) {
		return text(rows(list).getChildAt(index), R.id.row_status);
	}

	private boolean isCurrentRow(Podcast9608 list, int index) {
		View row = rows(list).getChildAt(index);
		Typeface face = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
		// A null typeface counts as not bold, so a row only counts as current when it is both
		// activated and bold.
		return row.isActivated() && face != null && (face.getStyle() & Typeface.BOLD) != 0;
	}

	private static String text(Object parent, int id) {
		// Accepts a View or an Activity; any other parent fails the cast.
		View view = (parent instanceof View) ? ((View) parent).findViewById(id) : ((Activity) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private void assertPlaying(int track) {
		assertEquals(PlaybackState.Playing, service.getState());
		// Checks the state together with the service's currentTrack field, a zero-based index.
		assertEquals(track, service.currentTrack);
	}

	private void idle(long millis) {
		// Advances the main looper's clock, then lets the host run whatever that time set off.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		host.run();
	}

	private void finishEpisode() {
		// One second more than an episode's length, so the end of the episode has surely passed.
		idle(DeviceHost.EPISODE_MILLIS + 1000);
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	private String uri(int index) {
		// The zero-based index picks from the same file array the playlist is built from.
		return host.app.getResources().getStringArray(R.array.Podcast9608_track_files)[index];
	}

	private String repeatPreference() {
		// Reads the stored repeat mode; null means no mode has been stored yet.
		return host.app.getSharedPreferences("seven.quranmalayalam.music.sh.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null);
	}
}
