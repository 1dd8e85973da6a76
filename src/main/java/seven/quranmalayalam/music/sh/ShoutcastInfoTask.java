package seven.quranmalayalam.music.sh;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener stats of a SHOUTcast (v1) live stream from its server's /7.html page, whose
 * body is "current,status,peak,max,unique,bitrate,song title". Params: the stream url.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	private static final int TIMEOUT_MS = 15000;

	private final ShoutcastCallback callback;
	private ListenerStats stats;

	public ShoutcastInfoTask(ShoutcastCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... streamUrls) {
		stats = ListenerStats.empty();
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(streamUrls[0]);
			URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statsUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// The server answers a browser with the page and anything else with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				stats = parse(readAll(connection.getInputStream()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) connection.disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onStatsReceived(stats);
	}

	/**
	 * The stats of a 7.html page; empty() when it does not hold them.
	 */
	static ListenerStats parse(String page) {
		// Removes the tags and decodes entities such as &amp; in the song title.
		String body = Html.fromHtml(page).toString().trim();
		// The song title is the last field and may itself hold commas.
		String[] fields = body.split(",", 7);
		if (fields.length < 7) return ListenerStats.empty();
		try {
			ListenerStats stats = new ListenerStats();
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.status = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			stats.currentSong = fields[6].trim();
			return stats;
		} catch (NumberFormatException e) {
			return ListenerStats.empty();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
