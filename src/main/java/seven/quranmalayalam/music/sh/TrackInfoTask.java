package seven.quranmalayalam.music.sh;

import android.os.AsyncTask;

/**
 * A lookup of a track's info, run in the background. Each task keeps its result in a field set
 * by doInBackground and hands it to its callback in onPostExecute, on the main thread. A
 * cancelled task hands over nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {
}
