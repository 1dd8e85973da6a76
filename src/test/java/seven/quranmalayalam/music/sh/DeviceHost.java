package seven.quranmalayalam.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the device's part under Robolectric, which records startService and bindService but runs
 * neither: it starts each recorded service (one instance per class, IntentServices on their own
 * worker thread), answers binds with the service's own onBind binder, serves the episodes over
 * HTTP on 127.0.0.1:18080 (the address R.array.Podcast9608_track_files names) and tells the shadow
 * media player and metadata retriever about the sources that exist. The app's code runs as it would
 * on a device.
 */
public class DeviceHost implements AutoCloseable {

	public static final int PORT = 18080;
	public static final int EPISODE_MILLIS = 60000;

	public final Application app = RuntimeEnvironment.getApplication();
	/** Served paths: body and content type. */
	public final Map<String, Object[]> served = new ConcurrentHashMap<String, Object[]>();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/** The bind actions of each bindable service class. */
	private final Map<Class<?>, java.util.List<String>> bindActions = new HashMap<Class<?>, java.util.List<String>>();
	private final HttpServer server;
	private int startId;

	/**
	 * Android prepares a managed dialog each time showDialog shows it; Robolectric's shadow only
	 * when it creates it. Every test runs with this one (robolectric.properties).
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
			}
			return super.showDialog(id, args);
		}
	}

	public DeviceHost() throws IOException {
		freshProcess();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			Object[] entry = served.get(exchange.getRequestURI().getPath());
			if (entry == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = (byte[]) entry[0];
				exchange.getResponseHeaders().add("Content-Type", (String) entry[1]);
				exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
				if (!"HEAD".equals(exchange.getRequestMethod())) {
					try (OutputStream out = exchange.getResponseBody()) {
						if (entry.length > 2) {
							// served slowly: 16 KB at a time, the given ms apart
							for (int at = 0; at < body.length; at += 16384) {
								out.write(body, at, Math.min(16384, body.length - at));
								out.flush();
								try {
									Thread.sleep((Integer) entry[2]);
								} catch (InterruptedException e) {
									throw new IOException(e);
								}
							}
						} else {
							out.write(body);
						}
					}
				}
			}
			exchange.close();
		});
		// Each request on its own thread, so a slow download never holds up another request.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();

		String[] files = app.getResources().getStringArray(R.array.Podcast9608_track_files);
		for (int i = 0; i < files.length; i++) {
			serve(new URL(files[i]).getPath(), new byte[100000 + i], "audio/mpeg");
			ShadowMediaMetadataRetriever.addMetadata(files[i], MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(EPISODE_MILLIS));
			ShadowMediaMetadataRetriever.addMetadata(files[i], MediaMetadataRetriever.METADATA_KEY_DATE, "20240115T100000.000Z");
		}
		// The shadow player knows every file that exists and every uri the server answers.
		ShadowMediaPlayer.setMediaInfoProvider(source -> exists(sourceName(source))
				? new ShadowMediaPlayer.MediaInfo(EPISODE_MILLIS, 0) : null);
		// AsyncTasks run at once, on the thread that executes them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// Binds are answered by the services' own binders.
		bindable(AudioService.class, "seven.quranmalayalam.music.sh.audio.action.START");
		bindable(AudioService.class, "seven.quranmalayalam.music.sh.audio.action.PLAY");
		bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
	}

	public void serve(String path, byte[] body, String contentType) {
		served.put(path, new Object[] { body, contentType });
	}

	/** Serves a body 16 KB at a time, delayMillis apart, so a download of it keeps running a while. */
	public void serveSlowly(String path, byte[] body, String contentType, int delayMillis) {
		served.put(path, new Object[] { body, contentType, delayMillis });
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + PORT + path;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = IntentService.class.isAssignableFrom(cls)
					? Robolectric.buildIntentService((Class<? extends IntentService>) cls).create().get()
					: Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Runs the main looper, the started services and their workers until nothing is left to do. */
	public void run() {
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean worked = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				deliver(intent);
				worked = true;
			}
			for (Service service : services.values()) {
				if (service instanceof IntentService) {
					shadowOf(workerLooper((IntentService) service)).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (!worked && shadowOf(app).peekNextStartedService() == null) return;
		}
	}

	/** Starts the service an intent names, as the system does. */
	public void deliver(Intent intent) {
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(cls).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends a service as the system does when its process goes away: the next start or bind gets
	 * a new instance.
	 */
	public void restart(Class<? extends Service> cls) {
		Service old = services.remove(cls);
		if (old != null) old.onDestroy();
		java.util.List<String> actions = bindActions.remove(cls);
		if (actions != null) {
			for (String action : actions) bindable(cls, action);
		}
	}

	/**
	 * The app's static fields start empty, as in a new process: Robolectric keeps one class loader
	 * for all tests of a run, so statics would otherwise carry one test's playlist, cache maps and
	 * broadcast receivers into the next.
	 */
	private static void freshProcess() {
		try {
			String app = DeviceHost.class.getPackage().getName() + ".";
			String[][] statics = { { app + "Podcast9608_PlaylistManager", "currentPlaylist" },
					{ app + "AudioCacheService", "cacheMaps" }, { app + "FileDownloader", "runningUri" },
					// The old test's screens stay registered there and would hear this test's broadcasts.
					{ "android.support.v4.content.LocalBroadcastManager", "mInstance" } };
			for (String[] s : statics) {
				Field field = Class.forName(s[0]).getDeclaredField(s[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void bindable(Class<? extends Service> cls, String action) {
		if (!bindActions.containsKey(cls)) bindActions.put(cls, new java.util.ArrayList<String>());
		bindActions.get(cls).add(action);
		Intent intent = new Intent(action, null, app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, cls), service(cls).onBind(intent));
	}

	private static Looper workerLooper(IntentService service) {
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The path or uri a shadow data source was made from (DataSource has no toString of its own). */
	private static String sourceName(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return (String) field.get(source);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean exists(String source) {
		if (source.startsWith("http")) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
				connection.setRequestMethod("HEAD");
				return connection.getResponseCode() == 200;
			} catch (IOException e) {
				return false;
			}
		}
		return new File(source).exists();
	}

	@Override
	public void close() {
		for (Service service : services.values()) {
			service.onDestroy();
		}
		server.stop(0);
	}
}
