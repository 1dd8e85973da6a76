/*
 * Runs an Android service that keeps the active AudioCacheMap of audio URIs to cached files and
 * drives separate loader, saver, updater and downloader services through intents. Their local
 * broadcasts come back through four inner receivers, which update the map and clear the matching
 * loadingFile or savingFile marker. Maps move between this service and those workers through the
 * static cacheMaps registry, keyed by cache file name, because the intents carry only names. Each
 * status change raises lastChangeTime, and saveCurrent starts a save only while that time is newer
 * than lastSaveTime. Downloads raise activeDownloads and put the service in the foreground; when
 * the count falls back to zero, the service saves and leaves the foreground.
 */
package seven.quranmalayalam.music.sh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Manages audio cache files and the downloads that fill them.
 */
public class AudioCacheService extends Service implements AdapterState {

    // actions
    public static final String ACTION_START = "seven.quranmalayalam.music.sh.AudioCache.action.START";
    /**
     * onStartCommand matches these actions; ACTION_START and ACTION_SET_ITEM have empty branches,
     * so they only make sure the service is running.
     */
    public static final String ACTION_SAVE_CACHE = "seven.quranmalayalam.music.sh.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "seven.quranmalayalam.music.sh.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "seven.quranmalayalam.music.sh.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "seven.quranmalayalam.music.sh.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "seven.quranmalayalam.music.sh.AudioCache.action.DELETE";

    // broadcast actions
    public static final String BROADCAST_ALREADY_IN_CACHE = "seven.quranmalayalam.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * All of these go out through localBroadcaster, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    public static final String BROADCAST_CANCELLED = "seven.quranmalayalam.music.sh.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "seven.quranmalayalam.music.sh.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "seven.quranmalayalam.music.sh.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "seven.quranmalayalam.music.sh.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "seven.quranmalayalam.music.sh.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "seven.quranmalayalam.music.sh.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "seven.quranmalayalam.music.sh.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "seven.quranmalayalam.music.sh.AudioCache.broadcast.STATUS_CHANGE";

    // extra parameter keys
    public static final String EXTRA_AUTOPLAY = "seven.quranmalayalam.music.sh.extra.AUTOPLAY";
    /**
     * EXTRA_AUTOPLAY_INTENT carries a PendingIntent that the receivers send once a download that
     * asked for autoplay has finished.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "seven.quranmalayalam.music.sh.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "seven.quranmalayalam.music.sh.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "seven.quranmalayalam.music.sh.extra.FILE";
    public static final String EXTRA_FROM_URI = "seven.quranmalayalam.music.sh.extra.FROM_URI";
    public static final String EXTRA_MERGE_AND_DELETE = "seven.quranmalayalam.music.sh.extra.MERGE_AND_DELETE";
    /**
     * Only saveCache sets this; when true, ACTION_SAVE_CACHE saves only if hasPendingChanges() is
     * true.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "seven.quranmalayalam.music.sh.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "seven.quranmalayalam.music.sh.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "seven.quranmalayalam.music.sh.extra.STATUS";

    /**
     * The receivers read these keys from the broadcasts of the loader, saver, updater and
     * downloader, and the service writes them into the intents it sends to those services.
     */
    private static final String EXTRA_FILENAME = "seven.quranmalayalam.music.sh.extra.FILENAME";
    private static final String EXTRA_KEY = "seven.quranmalayalam.music.sh.extra.KEY";
    private static final String EXTRA_PATH = "seven.quranmalayalam.music.sh.extra.PATH";
    private static final String EXTRA_TO_PATH = "seven.quranmalayalam.music.sh.extra.TO_PATH";
    /**
     * Each download is stamped with the cache file that was current when it started;
     * FileDownloaderReceiver compares it with currentFile to decide whether the event belongs to
     * the active cache.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "seven.quranmalayalam.music.sh.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "seven.quranmalayalam.music.sh.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "seven.quranmalayalam.music.sh.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "seven.quranmalayalam.music.sh.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Read as longs from PROGRESS broadcasts and cast to int for the notification progress bar.
     */
    private static final String EXTRA_PROGRESS_BYTES = "seven.quranmalayalam.music.sh.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "seven.quranmalayalam.music.sh.extra.TOTAL_BYTES";

    // shared preferences
    private static final String PREFS_KEY = "AudioCacheService";
    /**
     * Prefix of a boolean preference key: PREF_NOT_FOUND + "abc" gives "notfound_abc".
     * markNotFound sets it, and mergeFile reads it to skip files already known to be missing.
     */
    private static final String PREF_NOT_FOUND = "notfound_";

    // objects
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is null while unregistered; onCreate creates and registers one only when the
     * field is null, and onDestroy unregisters it and nulls it again.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; the broadcast helpers and the status listener dereference it, so they
     * depend on onCreate having run first.
     */
    LocalBroadcastManager localBroadcaster;

    // object registry
    private static Map<String, AudioCacheMap> cacheMaps;

    // set of active downloads
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by startDownload and not yet finished. The receivers decrement it
     * and clamp it at 0; reaching 0 triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;

    // cache state
    private long lastChangeTime;
    /**
     * hasPendingChanges compares lastChangeTime with lastSaveTime. Example: a change at 1000 and a
     * save starting at 1200 (saveStartTime), then another change at 1300; when SAVED arrives,
     * lastSaveTime becomes 1200, which is below 1300, so the map still counts as changed.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the active cache file; empty means none is selected yet. It is the default for save
     * and load requests and is stamped on each download.
     */
    private String currentFile = "";
    /**
     * A file waiting to be loaded; the saver receiver starts its loader once the running save ends
     * in any way, then clears it.
     */
    private String pendingFile = "";
    /**
     * loadingFile and savingFile hold the name the loader or saver is working on. Requests for the
     * same name are skipped, and result broadcasts for other names are ignored; an empty string
     * means idle.
     */
    private String loadingFile;
    private String savingFile;

    // AdapterState interface
    private CacheStatusListener listener;

    // cache map
    AudioCacheMap cacheMap;

    // foreground notification
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for both the foreground notification and
     * the progress updates, so they share one channel and one look.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The listeners and a first map are created here, before onCreate, so the field holds a usable
     * map from the start; onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {

        this.currentFile = "";
        this.pendingFile = "";

        // callback for deleted cache items
        this.mapListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String fileUri, String filePath, boolean success) {
                // A successful delete from the map gives BROADCAST_DELETED with URI and path; a
                // failure gives BROADCAST_ERROR with a formatted "unable to delete" message naming
                // the path.
                if (success)  {
                    broadcastDeleted(fileUri, filePath);
                } else {
                    broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file,filePath));
                }
            }
        };

        // shared cache map
        this.cacheMap = new AudioCacheMap(this.mapListener);

        // callback for changes in item status
        this.statusListener = new CacheStatusListener() {
            @Override
            public void onStatusChanged(String fileUri, CacheItem.CacheStatus status) {
                // Every status change marks the map as changed, which is what lets saveCurrent and
                // the only-if-changed save request actually save.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as the enum constant's name string, next to the file URI
                // under EXTRA_FILE.
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILE, fileUri);
                AudioCacheService.this.localBroadcaster.sendBroadcast(intent);
                // The AdapterState listener is told only after the broadcast has been sent, and
                // only when one is set.
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fileUri, status);
                }
            }
        };
    }

    // callback for deleted cache items
    private AudioCacheMap.DeleteListener mapListener;

    /**
     * Uses the same EXTRA_FROM_URI / EXTRA_TO_PATH key pair as the downloaded and downloading
     * broadcasts.
     */
    final void broadcastDeleted(String fileUri, String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        this.localBroadcaster.sendBroadcast(intent);
    }

    // callback for changes in item status
    private CacheStatusListener statusListener;

    /**
     * Sent for cancelled loads and saves; the name travels under the private EXTRA_FILENAME key.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass the audio URI as filename, so EXTRA_FILE holds a URI here.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a merge, with the loaded file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    //////////////////////////////////
    // service
    //////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance; onUnbind returning true asks
        // the system to call onRebind for later binds.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // initialize local broadcaster
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        // Initialised here because startDownload and deleteCachedFile ask
        // ConnectivityHelper.isOnline() before doing anything.
        ConnectivityHelper.init(this);

        // cache notification manager
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // set up notification channel for API level 26 (and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must equal the channel id used in getNotificationBuilder. The
            // channel is low importance, hidden on the lock screen, and has no badge, lights or
            // vibration, so progress updates stay quiet.
            final String channelId = "audio_cache";
            final String title = getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, title, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // application cache map
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            // Replaces the map only when it is null or the EMPTY instance, so a map made in the
            // constructor is kept.
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        // Attaching the status listener is what makes status changes raise lastChangeTime and
        // broadcast STATUS_CHANGE.
        this.cacheMap.statusListener = this.statusListener;

        // file downloader
        if (this.downloaderReceiver == null) {
            // Listens for the five FileDownloader events that FileDownloaderReceiver handles; it
            // is registered on the local broadcaster, so only in-process broadcasts arrive.
            IntentFilter filter = new IntentFilter("seven.quranmalayalam.music.sh.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("seven.quranmalayalam.music.sh.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("seven.quranmalayalam.music.sh.FileDownloader.broadcast.PROGRESS");
            filter.addAction("seven.quranmalayalam.music.sh.FileDownloader.broadcast.CANCELLED");
            filter.addAction("seven.quranmalayalam.music.sh.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        // saver
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.quranmalayalam.music.sh.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("seven.quranmalayalam.music.sh.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("seven.quranmalayalam.music.sh.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcaster.registerReceiver(this.saverReceiver, filter);
                // Starting with an empty savingFile means no saver result is matched until
                // startSaver names a file.
                this.savingFile = "";
            }
        }

        // loader
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }

        // updater
        if (this.updaterReceiver == null) {
            // Gets the AudioCacheUpdater results for downloads recorded into a cache file other
            // than the active one.
            IntentFilter filter = new IntentFilter("seven.quranmalayalam.music.sh.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("seven.quranmalayalam.music.sh.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("seven.quranmalayalam.music.sh.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed before the final save, so the saver's result broadcast for that save
     * is not handled by this instance. The map stays reachable through the static registry after
     * cacheMap is nulled.
     */
    @Override
    public void onDestroy() {

        // unregister file downloader
        if (this.downloaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        // unregister saver
        if (this.saverReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFile before saveCurrent keeps the final save from being skipped as a
            // duplicate of a save still marked as running.
            this.savingFile = "";
        }

        // unregister loader
        if (this.loaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        // unregister updater
        if (this.updaterReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // save cache map if there are pending changes
        saveCurrent();

        // unregister handlers
        if (this.cacheMap != null) {
            // Detaching the listeners stops a map that is still held in the static registry from
            // calling back into a destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        // clear object references
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every start intent is expected to carry an action; START_NOT_STICKY means the system does
     * not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // get the action
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {

            // nothing to do

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            // An empty or missing name falls back to currentFile; if that is empty too, startSaver
            // ignores the request.
            String path = intent.getStringExtra(EXTRA_FILENAME);
            boolean only_if_changed = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if ((path == null || path.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0) {
                path = this.currentFile;
            }
            // Without EXTRA_ONLY_IF_CHANGED the save always runs; with it, it runs only when
            // lastChangeTime is newer than lastSaveTime.
            if (!only_if_changed || hasPendingChanges()) {
                saveFile(path);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            // Uses the same fallback to currentFile; startLoader drops empty names and the name
            // already being loaded.
            String path = intent.getStringExtra(EXTRA_FILENAME);
            if ((path == null || path.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0) {
                path = this.currentFile;
            }

            startLoader(path);

        } else if (action.equals(ACTION_SET_ITEM)) {

            // nothing to do

        } else if (action.equals(ACTION_DOWNLOAD)) {

            // Same path as startDownload from a bound client; the boolean result is dropped here.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {

            // Offline, or when the item is not cached, deleteCachedFile does nothing.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);

        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    //////////////////////////////////
    // receivers
    //////////////////////////////////

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * A loader result carries EXTRA_MERGE_AND_DELETE when mergeFile requested it; that flag
         * chooses between merging into the active cache and a plain load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // LOADED without a name is ignored.
            if ("seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (merge_and_delete) {
                        // merge the cache to the active cache and delete the cache file
                        boolean merged = false;
                        // Merging the current file into itself is skipped; merged stays false and
                        // nothing is broadcast.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
                            // get the loaded map
                            AudioCacheMap map = AudioCacheService.getMap(filename);
                            // If the loader registered no map under this name, nothing is merged,
                            // deleted or marked.
                            if (map != null) {
                                if (map != null) {
                                    // The loaded map takes over as the active one: it gets this
                                    // service's listeners and absorbs the entries of the previous
                                    // active map through mergeFrom.
                                    map.deleteListener = AudioCacheService.this.mapListener;
                                    map.statusListener = AudioCacheService.this.statusListener;
                                    if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        map.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = map;
                                    // The combined map is filed under the current file's name, so
                                    // the next save of currentFile writes the merged entries; an
                                    // empty currentFile is ignored by registerMap.
                                    AudioCacheService.registerMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                }
                                // remove the cache file and mark it as not found
                                File fp = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = fp.getAbsolutePath();
                                if (fp.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Marking the file as not found makes mergeFile skip it from now
                                // on, and removing it from the registry drops the map registered
                                // under its name.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Raising lastChangeTime makes the merged map count as changed, so the
                            // next saveCurrent writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // load the cache
                        if (filename.equals(AudioCacheService.this.currentFile)) {
                            // With migrate true, selectFile adopts the map registered under this
                            // name and merges the previous active entries into it.
                            selectFile(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingFile)) {
                                AudioCacheService.this.pendingFile = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            // Clearing loadingFile lets a later load of the same name start again.
                            AudioCacheService.this.loadingFile = "";
                        } else if (filename.equals(AudioCacheService.this.loadingFile)) {
                            // The loader has registered the map under its name; the next load of
                            // that file may start.
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }

            } else if ("seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Cancellations for names other than the one being loaded are ignored.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }

            } else if ("seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // In merge mode a missing file is only remembered as missing; in a plain load it
                // is reported as an error, but only when it is the file being loaded.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge_and_delete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }

            } else if ("seven.quranmalayalam.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Errors while loading for a merge are not reported and leave no not-found mark,
                // so a later mergeFile call tries the same file again.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!merge_and_delete && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }

            }
        }
    }

    // loader receiver helpers
    private static void markNotFound(Context context, String filename) {
        // Null or empty names are ignored. apply() writes the flag to disk asynchronously.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Only the result for savingFile counts; results for other names leave the save state
            // alone.
            if ("seven.quranmalayalam.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // lastSaveTime is set only on a successful save, to the time the save started,
                    // so changes made while it ran stay pending. A cancelled or failed save
                    // leaves hasPendingChanges true, so saveCurrent tries again.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(i);
                    // After a save ends in any way, savingFile is cleared and a waiting
                    // pendingFile gets its loader.
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }

            } else if ("seven.quranmalayalam.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // A cancelled save leaves lastSaveTime as it was, so the changes stay pending.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }

            } else if ("seven.quranmalayalam.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }

            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded into a cache file that was not active.
     * The keys it reads are the ones FileDownloaderReceiver put into the updater's start intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("seven.quranmalayalam.music.sh.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay fires the PendingIntent; a CanceledException, raised when its
                    // target has gone, is ignored.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only downloads still in the pending set touch the counters; otherwise
                    // clients just get the downloaded broadcast.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            // An emptied set is dropped to null; isPending and addPendingDownload
                            // both handle null.
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads running the count goes from 2 to 1 and the
                        // service stays in the foreground; the next finish brings it to 0, which
                        // saves the map and removes the notification.
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else if ("seven.quranmalayalam.music.sh.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // A cancel or error from the updater only settles the bookkeeping; it sends no
                // broadcast to clients.
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("seven.quranmalayalam.music.sh.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Handles the downloader's events for the active map, either when the download was stamped
     * with currentFile or when the active map already has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: with currentFile "a" and a download stamped "b", forCurrentCache is false,
            // and the event still updates the active map only if that map contains the URI.
            boolean forCurrentCache = (cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFile));

            if ("seven.quranmalayalam.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // The download is added to the pending set here without changing activeDownloads,
                // which startDownload already raised.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || cacheMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_DOWNLOADING);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FROM_URI, fromUri);
                    i.putExtra(EXTRA_TO_PATH, toPath);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(i);
                }

            } else if ("seven.quranmalayalam.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The active map is updated first; the cache file named in the event is
                    // handled separately below.
                    if (forCurrentCache || cacheMap.contains(fromUri)) {

                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Completed is set before the DOWNLOADED status, so listeners reacting to
                        // the status change already see the item as cached.
                        AudioCacheService.this.cacheMap.setCompleted(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Downloads stamped with currentFile always count as pending, so the
                        // counter goes down even when the URI is no longer in the pending set.
                        boolean wasPending = (forCurrentCache || AudioCacheService.this.isPending(fromUri));
                        if (wasPending) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        } else {
                            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        }
                    }
                    // A download stamped with another cache file is recorded in that file by
                    // AudioCacheUpdater; this runs whether or not the active map also had the URI.
                    if (!forCurrentCache) {
                        // record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("seven.quranmalayalam.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying all downloader extras carries the autoplay flag and
                                // intent over, so the updater's SAVED result can trigger playback.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            i.putExtra(EXTRA_KEY, fromUri);
                            i.putExtra(EXTRA_PATH, toPath);
                            // Started as a foreground service, so on newer platforms the updater
                            // has to call startForeground soon after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }

            } else if ("seven.quranmalayalam.music.sh.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || cacheMap.contains(fromUri))) {
                    // Missing extras default to 0; the values are cast to int for the progress
                    // bar.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String contentText = intent.getStringExtra(EXTRA_TO_PATH);
                    if (contentText == null) {
                        contentText = "";
                    } else {
                        // show only the file name
                        int i = contentText.lastIndexOf('/');
                        if (i < 0)
                            i = contentText.lastIndexOf('\\');
                        if (i >= 0)
                            contentText = contentText.substring(i + 1);
                    }
                    // Notifying with the foreground notification's id replaces that notification
                    // instead of adding a second one.
                    NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                    builder.setContentText(contentText)
                            .setProgress((int)total, (int)progress, false);
                    Notification notification = builder.build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("seven.quranmalayalam.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Sets CANCELLED and settles the counters the same way as a finished download,
                    // but sends no broadcast.
                    if (forCurrentCache || cacheMap.contains(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (forCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("seven.quranmalayalam.music.sh.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cacheMap.contains(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // With a message, the error broadcast carries the URI under
                        // EXTRA_FROM_URI; without one, broadcastError sends an empty EXTRA_FILE.
                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_ERROR);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            i.putExtra(EXTRA_FROM_URI, fromUri);
                            AudioCacheService.this.localBroadcaster.sendBroadcast(i);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        // Every end of a pending download reaches the same settle-and-stop step,
                        // so the foreground state lasts only while something is downloading.
                        if (forCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }
        }
    }

    //////////////////////////////////
    // helper methods
    //////////////////////////////////

    final void startLoader(String filename) {
        // start the loader for the specified filename
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            // loadingFile is set before the loader starts and is cleared by LOADED, CANCELLED,
            // FILE_NOT_FOUND or ERROR for that name; until then repeat requests are dropped.
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.loadingFile = filename;
            startService(intent);
            // clear pending file if it matches
            if (filename.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * The saver's intent carries only the name, so the map is published in the static registry
     * under that name before the saver starts. Empty names, a null map, or the name already being
     * saved are ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.savingFile = filename;
            // The start time is noted before the saver runs; SAVED copies it into lastSaveTime, so
            // changes made during the save stay pending.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered under the name, an empty map is created, registered and filled by
     * a loader, and the old entries are not merged. When one is registered, it becomes active and,
     * if migrate_existing is set, first absorbs the old active entries.
     */
    private void selectFile(String filename, boolean migrate_existing) {
        // look up the registered map
        AudioCacheMap map = getMap(filename);
        // The loader's later LOADED broadcast for this name calls selectFile again with migrate
        // true, which merges the new map's entries into whatever the loader registered.
        if (map == null) {
            // create a new map
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.statusListener;
            // register the new map
            AudioCacheService.registerMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = this.mapListener;
            map.statusListener = this.statusListener;
            // Merging is skipped when the registered map already is the active one, which would
            // merge a map into itself.
            if (migrate_existing && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        // make it the current cache
        this.currentFile = filename;
    }

    /**
     * Both times start at 0, so a fresh instance has nothing to save until the first status change
     * or merge.
     */
    private boolean hasPendingChanges() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Built once with the same "audio_cache" channel as onCreate; it is ongoing and alerts only
     * once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            Context context = getApplicationContext();
            String channelId = "audio_cache";
            int smallIcon = android.R.drawable.stat_sys_download;
            this.notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(smallIcon)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return this.notificationBuilder;
    }

    // saves the cache of the given service, or asks the service to do so if it isn't bound
    static void saveCache(Context context, AudioCacheService service) {
        // A bound instance saves directly. Otherwise the request goes through onStartCommand with
        // only-if-changed set; if no instance is running, the new one starts with both times at 0
        // and saves nothing.
        if (context != null) {
            if (service != null) {
                service.saveCurrent();
                return;
            }
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    // object registry helpers
    public static void registerMap(String filename, AudioCacheMap map) {
        // A null map removes the entry and an empty name is ignored; the guards keep null keys and
        // values out of ConcurrentHashMap, which rejects them.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the active map under the given name whether or not anything has changed.
     */
    private void saveFile(String filename) {
        AudioCacheService.this.startSaver(filename, cacheMap);
    }

    private void saveCurrent() {
        // Saves only when changed, and under currentFile; an empty currentFile makes startSaver
        // ignore the request.
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            startSaver(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
        }
    }

    /**
     * ArraySet keeps one entry per URI, so repeated DOWNLOADING events do not grow the set.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<String>();
        this.pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or while no downloads are pending.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    //////////////////////////////////
    // methods for AdapterState interface
    //////////////////////////////////

    @Override
    public final int getIndex(String fileUri) {
        // Returns -1 once onDestroy has nulled the map.
        int index = -1;
        if (this.cacheMap != null) {
            index = this.cacheMap.indexOf(fileUri);
        }
        return index;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fileUri) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (this.cacheMap != null) {
            status = this.cacheMap.getStatus(fileUri);
        }
        return status;
    }

    public final CacheItem getCacheItem(String fileUri) {
        CacheItem item;
        if (this.cacheMap != null) {
            item = this.cacheMap.getItem(fileUri);
        } else {
            // Without a map, an empty item is returned.
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasEntry(String fileUri) {
        boolean exists = false;
        if (this.cacheMap != null) {
            exists = this.cacheMap.contains(fileUri);
        }
        return exists;
    }

    public final boolean isCached(String fileUri) {
        boolean completed = false;
        if (this.cacheMap != null) {
            completed = this.cacheMap.isCached(fileUri);
        }
        return completed;
    }

    public final String getFilePath(String fileUri) {
        String filePath = "";
        if (this.cacheMap != null) {
            filePath = this.cacheMap.getFilePath(fileUri);
        }
        return filePath;
    }

    public final void setProgress(String fileUri, int progress) {
        // After onDestroy the map is null, and these setters do nothing.
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fileUri, progress);
        }
    }

    public final void setStatusAt(String fileUri, int positionMs, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatusAt(fileUri, positionMs, status);
        }
    }

    public final void setStatus(String fileUri, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fileUri, status);
        }
    }

    public final void setCompleted(String fileUri, boolean completed) {
        if (this.cacheMap != null) {
            this.cacheMap.setCompleted(fileUri, completed);
        }
    }

    /**
     * Never overwrites and passes no autoplay intent, so autoplay relies on the flag alone.
     */
    public final boolean queueDownload(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or handed to FileDownloader;
     * returns false for a null or empty URI, a missing map, or no network.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // An item marked as cached is reused only if its file still exists; if the file is
                // missing, the code falls through and downloads it again.
                if (!overwrite && this.cacheMap.isCached(fromUri)) {
                    final String toPath = this.cacheMap.getFilePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, toPath);
                        this.localBroadcaster.sendBroadcast(intent);
                        return true;
                    }
                }
                // check network connectivity
                if (ConnectivityHelper.isOnline()) {
                    // Only a download handed to FileDownloader is counted and shown; its end
                    // stops the foreground notification again.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // The count is raised before startForeground, matching the decrement each
                    // receiver makes when the download ends.
                    this.activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    // The QUEUED status also raises lastChangeTime through the status listener, so
                    // the new entry gets saved.
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    // ensure cache directory exists
                    new File(this.cacheMap.getDirectory()).mkdirs();
                    // pick the filename
                    String fileName = this.cacheMap.createFileName(fromUri);
                    // The file name is stored before getFilePath is called below, which builds the
                    // target path from it.
                    this.cacheMap.setFileName(fromUri, fileName);
                    // start the download service
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, this.cacheMap.getFilePath(fromUri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // This stamp is what FileDownloaderReceiver compares with currentFile to set
                    // forCurrentCache.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimes = new ArrayList<String>();
                    unacceptableMimes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimes);
                    startService(intent);
                    // The URI is marked pending right away, so a second request for it returns
                    // true without starting another download.
                    addPendingDownload(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Works only online and only on items marked as cached. It returns true for any cached item,
     * even one whose path is empty and so is left untouched.
     */
    public final boolean deleteCachedFile(String fileUri) {
        boolean result = false;
        if (this.cacheMap != null && fileUri != null && fileUri.length() > 0) {
            // check network connectivity
            if (ConnectivityHelper.isOnline()) {
                // The item stays in the map; a successful delete only clears its completed flag
                // and resets it to READY.
                if (this.cacheMap.isCached(fileUri)) {
                    final String filePath = this.cacheMap.getFilePath(fileUri);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        // The delete runs on a background task, and the map is updated in its
                        // callback; a file already gone is reset at once without any broadcast.
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        AudioCacheService.this.cacheMap.setCompleted(fileUri, false);
                                        AudioCacheService.this.cacheMap.setStatus(fileUri, CacheItem.CacheStatus.READY);
                                        AudioCacheService.this.broadcastDeleted(fileUri, filePath);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file,filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            this.cacheMap.setCompleted(fileUri, false);
                            this.cacheMap.setStatus(fileUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    // true means the delete was started or was not needed, not that it succeeded.
                    result = true;
                }
            }
        }
        return result;
    }

    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = this.cacheMap.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast
            // later updates the status and the counters.
            if (status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("seven.quranmalayalam.music.sh.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Stamped with currentFile so the cancel event is matched to the active cache like
                // the download itself.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
                startService(intent);
            }
        }
    }

    // set the active cache file, loading map from cache if necessary
    public final void setActiveFile(String filename) {
        // A null name would throw here. The same name returns at once; if no file is active yet,
        // the current entries are kept and merged into the chosen file.
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    // already active
                    return;
                }
                // The first file chosen absorbs whatever entries were gathered before any file was
                // active.
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    // no active cache file yet, keep the current entries
                    selectFile(filename, true);
                    return;
                }
                // save the current first
                registerMap(this.currentFile, this.cacheMap);
                // The old file is registered and saved unconditionally before switching, so its
                // entries go with it.
                saveFile(this.currentFile);
            }
            // Switching without merging keeps each file's entries apart; this also runs when no
            // map exists.
            selectFile(filename, false);
        }
    }

    // load the file specified by filename and merge its cache into the active cache
    public final void mergeFile(String filename) {
        // Requests a merge load that does not touch loadingFile, so it never blocks or cancels an
        // ordinary load; the result is handled in the loader receiver's merge branch.
        if (filename.length() > 0) {
            // skip files already known to be missing
            boolean not_found = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
                if (prefs != null) {
                    // Files marked by markNotFound, whether already merged and deleted or missing,
                    // are not requested again.
                    not_found = prefs.getBoolean(PREF_NOT_FOUND + filename, false);
                }
            }
            // load the file for merging
            if (!not_found && !filename.equals(this.currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                // This flag routes the loader's result into the merge-and-delete branch instead of
                // a plain load.
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

}
