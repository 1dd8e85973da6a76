package seven.quranmalayalam.music.sh;

import android.content.ContentProvider;

/** 
 * Base class for content providers backed by an SQLite database.
 */

abstract public class SQLiteContentProvider extends ContentProvider {

	// FIELDS

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
