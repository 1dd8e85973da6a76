/*
 * Reaches the track info dialog by passing a hand-made menu item to onContextItemSelected. It
 * checks what the dialog shows for a tagged remote episode, a live stream with a stats page and a
 * missing asset. handOver swaps in a one-track playlist and sends the PLAYLIST_EXPANDED broadcast,
 * so a test can choose the track's type. SetRingtoneService is started directly with the extras
 * Podcast9608.setAsSound uses, then checked through its broadcasts and the media store. The two
 * scrim layouts are drawn into bitmaps to see where their inset colour lands.
 */
package seven.quranmalayalam.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info (context menu group 6, no menu offers it today), the set-as-sound service and the
 * scrim layouts, reached through their own handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The group id that onContextItemSelected must see for the track info action.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * The id of the waiting dialog, checked through the activity's shadow to confirm it was
	 * removed.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private DeviceHost host;
	private String[] files;

	@Before
	public void setUp() throws Exception {
		host = new DeviceHost();
		// Track file names from resources; they serve as keys for the shadow retriever's metadata.
		files = host.app.getResources().getStringArray(R.array.Podcast9608_track_files);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private Podcast9608 launch() {
		Podcast9608 activity = Robolectric.buildActivity(Podcast9608.class).setup().get();
		host.run();
		return activity;
	}

	private void trackInfo(Podcast9608 activity, int row) {
		// The item id carries the row index of the chosen track, where 0 is the first row.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(MENU_GROUP_TRACK_INFO);
		assertTrue(activity.onContextItemSelected(item));
	}

	/** Hands a playlist to the screen as the playlist manager does after expanding. */
	private void handOver(Podcast9608 activity, String file, String title, String type) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
		expander.source = "sounds";
		// expand takes parallel arrays of file, title, description and type. With one entry each,
		// the result is a one-row playlist of the chosen type.
		Podcast9608_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] { file },
				new String[] { title }, new String[] { "About " + title + "." }, new String[] { type }).build());
		// The broadcast carries CATEGORY_DEFAULT, as the manager's broadcasts do, so the screen
		// picks up the playlist set just before.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
				"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		host.run();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, so assertNull below means the dialog hides that line
		// rather than showing it empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void remoteEpisodeInfoShowsItsTags() {
		// Tags registered under the first file's path are returned when the info lookup reads that
		// file.
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Talk");
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
		Podcast9608 activity = launch();

		trackInfo(activity, 0);
		host.run();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tagged Talk", text(dialog, R.id.title_text));
		assertEquals("Ann", text(dialog, R.id.artist_text));
		assertEquals("Live", text(dialog, R.id.album_text));
		assertEquals("2003", text(dialog, R.id.year_text));
		// The description comes from the app's resources, not from the tags.
		assertEquals("The first placeholder episode.", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void liveStreamInfoShowsItsListenerStatsEachTimeButAFailedPageIsNotAskedAgain() {
		// The page body is split on commas. Going by the assertions, 12 is listeners, 40 peak, 500
		// max, 9 unique and 128 the bitrate. The text after the sixth comma, with &amp; decoded,
		// is added below the title after a blank line.
		host.serve("/7.html", "<html><body>12,1,40,500,9,128,Talk &amp; News, live</body></html>".getBytes(), "text/html");
		Podcast9608 activity = launch();
		handOver(activity, DeviceHost.url("/live"), "Radio", "live_stream");

		// The stats page is read again on each of the two asks and shown both times.
		for (int ask = 0; ask < 2; ask++) {
			Dialog dialog = askTrackInfo(activity);
			assertEquals("Radio\n\nTalk & News, live", text(dialog, R.id.title_text));
			assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps",
					text(dialog, R.id.shoutcast_text));
			assertEquals("About Radio.", text(dialog, R.id.description_text));
			assertNull(text(dialog, R.id.artist_text));
			assertNull(text(dialog, R.id.year_text));
			close(dialog);
		}

		// The stats page fails: the title alone. Asked again, the stream is not queried, though
		// its page answers by then.
		Object[] page = host.served.remove("/7.html");
		for (int ask = 0; ask < 2; ask++) {
			Dialog dialog = askTrackInfo(activity);
			assertEquals("Radio", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.shoutcast_text));
			close(dialog);
			// The page is put back after the first failed ask, so the second ask could reach it. A
			// title-only result then shows the stream is not queried again.
			host.served.put("/7.html", page);
		}
	}

	/** Asks for the track info of the first row and waits for its dialog. */
	private Dialog askTrackInfo(Podcast9608 activity) {
		trackInfo(activity, 0);
		host.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void close(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void missingAssetIsReportedAndCancellingStopsTheLookup() {
		Podcast9608 activity = launch();

		// Cancelling the waiting dialog before the lookup has run: no info dialog follows.
		final List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, so the lookup cannot start before the
		// waiting dialog is cancelled.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		trackInfo(activity, 1);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
		waiting.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The held lookup runs only after the cancel. The latest dialog is still the waiting one,
		// so no info dialog was shown.
		for (Runnable task : background) task.run();
		host.run();
		assertSame(waiting, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO));

		// An asset the app does not hold.
		handOver(activity, "missing.mp3", "Lost Sound", "asset");
		trackInfo(activity, 0);
		host.run();
		assertEquals("Could not open Lost Sound", ShadowToast.getTextOfLatestToast());
		// The waiting dialog is removed (Robolectric's removeDialog does not dismiss it) and no
		// info dialog follows.
		assertNull(shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO));
		// The waiting dialog was shown under this id before it was removed.
		assertEquals(Integer.valueOf(DIALOG_GETTING_TRACK_INFO), shadowOf(activity).getLastShownDialogId());
	}

	@Test
	public void setRingtoneServiceMakesTheItemTheDefaultSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final List<String> broadcasts = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		// Built from the built-in tracks; item 1 is the second episode, which DeviceHost serves.
		Playlist playlist = new Playlist.PlaylistExpander(host.app).withTracks(host.app).build();

		// As Podcast9608.setAsSound starts it.
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(1))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
		host.run();

		assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
		// The default ringtone is a media store entry (Robolectric's media provider) in Ringtones
		// that holds the episode's bytes.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
		ContentResolver resolver = host.app.getContentResolver();
		// Reads the relative path, the ringtone flag and the title of the entry behind the default
		// ringtone URI.
		try (Cursor row = resolver.query(ringtone, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.TITLE }, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The stored path may end in a slash, which is stripped before comparing with the
			// Ringtones directory name.
			assertEquals(Environment.DIRECTORY_RINGTONES, row.getString(0).replaceAll("/$", ""));
			assertEquals(1, row.getInt(1));
			assertEquals("Episode 2", row.getString(2));
		}
		try (InputStream in = resolver.openInputStream(ringtone)) {
			// The ringtone's bytes must equal the body DeviceHost serves for the second episode,
			// which is the first element of its served entry.
			assertArrayEquals((byte[]) host.served.get("/podcast/episode2.mp3")[0], readAll(in));
		}

		// A file the server does not serve: ERROR, and the alarm sound stays as it was.
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(DeviceHost.url("/podcast/gone.mp3"), "Gone", "", AudioItem.TrackType.REMOTE))
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
		host.run();

		assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in chunks of up to 8192 bytes until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scrimLayoutsPaintTheInsetsOnly() {
		// The scrim colour is red at alpha 0x80. Over the white window it blends to about red 255
		// with green and blue near 127, which the pixel checks below allow within a margin of 2.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80FF0000").build();
		ViewGroup[] layouts = { new ScrimInsetsFrameLayout(host.app, attrs), new ScrimInsetsLinearLayout(host.app, attrs) };
		for (ViewGroup layout : layouts) {
			FrameLayout window = new FrameLayout(host.app);
			window.setBackgroundColor(Color.WHITE);
			window.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			window.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
			window.layout(0, 0, 200, 300);
			Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);

			// No insets yet: no scrim.
			window.draw(new Canvas(bitmap));
			// Before any insets arrive, a point in what becomes the top band is still the window's
			// white.
			assertEquals(Color.WHITE, bitmap.getPixel(100, 10));

			// The system hands over the status bar (top 20) and navigation bars (10, 30, 40).
			window.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
			window.draw(new Canvas(bitmap));
			String name = layout.getClass().getSimpleName();
			// The insets are left 10, top 20, right 30 and bottom 40 on a 200 by 300 window. The
			// scrim therefore covers y below 20, y from 260, x below 10 and x from 170. Each point
			// lies in one band, and (199,0) lies in a corner where two bands meet.
			for (int[] p : new int[][] { { 100, 10 }, { 100, 280 }, { 5, 150 }, { 185, 150 }, { 199, 0 } }) {
				int pixel = bitmap.getPixel(p[0], p[1]);
				assertTrue(name + " " + Integer.toHexString(pixel), Color.red(pixel) == 255
						&& Math.abs(Color.green(pixel) - 127) <= 2 && Math.abs(Color.blue(pixel) - 127) <= 2);
			}
			// These points lie outside every band: the centre, (10,20) as the first content pixel,
			// and (169,259) as the last, just inside right 170 and bottom 260.
			for (int[] p : new int[][] { { 100, 150 }, { 10, 20 }, { 169, 259 } }) {
				assertEquals(name, Color.WHITE, bitmap.getPixel(p[0], p[1]));
			}
		}
	}
}
