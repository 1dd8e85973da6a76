package seven.quranmalayalam.music.sh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage state. Its callers pass no Context, so the application context is kept
 * once through {@link #init(Context)}; before that the network answers are false.
 */
public class ConnectivityHelper {

	// APPLICATION CONTEXT

	private static volatile Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	// NETWORK

	/**
	 * @return true when the active network is connected or connecting.
	 */
	public static boolean isOnline() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * @return true when the active network is connected.
	 */
	public static boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetworkInfo() {
		Context context = appContext;
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	// STORAGE

	/**
	 * @return true when external storage is mounted for reading and writing.
	 */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
