package seven.quranmalayalam.music.sh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the result to a callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {

		void onDeleteResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * @return true when every given path was deleted.
	 */
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleteResult(result);
	}
}
