/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file, expanding
 * the current partial playlist from string-array resources, and saving a playlist to an
 * app-private file. Each request records its progress in a PlaylistStatus. setStatus writes that
 * status to a field and to a private SharedPreferences file, so other components can poll it
 * through readStatus, isLoading and the like. The outcome is then reported by a local broadcast
 * that carries that status. A loaded or expanded playlist is handed to AudioService and kept in
 * the static currentPlaylist, which is set just before the success broadcast. A CANCEL request is
 * handled in onStartCommand on the main thread, where it flags the shared playlistFile and
 * expander that the worker is using.
 */
package seven.quranmalayalam.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import seven.quranmalayalam.music.sh.Playlist.PlaylistExpander;
import seven.quranmalayalam.music.sh.Playlist.PlaylistExpander.ExpandState;
import seven.quranmalayalam.music.sh.Playlist.PlaylistFile;
import seven.quranmalayalam.music.sh.Playlist.PlaylistFile.FileState;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast9608_PlaylistManager extends IntentService {

	// LOCAL BROADCAST
	
	private LocalBroadcastManager localBroadcastManager;
	
	// LOCAL PLAYLIST
	
	private volatile PlaylistFile playlistFile;
	/**
	 * Written by the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; playlistFile is replaced by each load or save, expander by each expand.
	 */
	private volatile PlaylistExpander expander;
	
	/**
	 * Last status passed to setStatus in this instance; every broadcast copies its name into
	 * EXTRA_STATUS, and onDestroy leaves a save alone while it is SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand; the load branch checks it after loading and
	 * the expand branch before expanding.
	 */
	private volatile boolean cancelled;
	
	// CURRENT PLAYLIST
	
	private static Playlist currentPlaylist;
	
	// CONSTRUCTORS
	
	/**
	 * Creates the service with a named worker thread.
	 */
	public Podcast9608_PlaylistManager() {
	
		// Set the name of the worker thread
		
		super("Podcast9608_PlaylistManager");
	}

	// STATIC METHODS
	
	/**
	 * Create an {@link Intent} for the action to load a playlist.
	 * 
	 * @param context Context in which the service is being started.
	 * @param filename Filename to be loaded.
	 * @return An {@link Intent} for the action to load a playlist.
	 */	
	static Intent createLoadIntent(Context context, String filename) {
		
		// The explicit component routes the intent to this service; ACTION_LOAD is private, so
		// other classes build load requests through this method.
		Intent loadIntent = new Intent(ACTION_LOAD, 
			null, 
			context, 
			Podcast9608_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist accepts a file of any age when maxAge is zero or less; without this extra,
		// onHandleIntent would fall back to one day.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // NO MAXIMUM AGE.
		
		return loadIntent;
	}
	
	/**
	 * Get the prefix for the intent action string. The action strings are used to 
	 * create an {@link Intent} and in an {@link IntentFilter} that is registered 
	 * with {@link LocalBroadcastManager}. The {@link IntentFilter} using those
	 * intents can be matched by filters to deliver the broadcast. 
	 * 
	 * @return String The prefix for the intent action string; never {@code null}. 
	 */
	public static String getActionPrefix() {
			
		// Every action and broadcast constant below begins with this prefix, so a receiver can
		// match actions with startsWith on it.
		return PREFIX;
	}

	/**
	 * Get the current loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		
		// Null until a load or expand succeeds or setCurrentPlaylist is called; the field is
		// static, so it outlives the service instance and is shared by every caller in the
		// process.
		return currentPlaylist;
	}
	
	/**
	 * Get the playlist status from the shared preferences.
	 * @param context
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Stays UNKNOWN when nothing has been stored yet, for example before the first request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			
			// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
			// constant; setStatus stores status.name(), so values it wrote parse back.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Get whether a playlist is being loaded.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		// True for LOADING or EXPANDING and false for every other status, including STALE and
		// NOT_FOUND.
		return ((status == PlaylistStatus.LOADING) || 
					(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {		

		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get whether a playlist is being saved.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts here too, because an expand request may end with a save.
		return ((status == PlaylistStatus.SAVING) || 
					(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Set the current playlist.
	 * 
	 * @param currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		
		// The EXPAND and SAVE actions act on whatever playlist is stored here when they are
		// handled.
		Podcast9608_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	// LIFE CYCLE EVENTS
	
    @Override
    public void onCreate() {

    	super.onCreate();
    	
    	// Get a local broadcast manager instance to send 
    	// local broadcasts. 

    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {

    	// While the status is SAVING the file is left untouched so the save can complete;
    	// otherwise a file still LOADING or SAVING is marked CANCELLED so a running load can see
    	// it.
    	if ((status != PlaylistStatus.SAVING) &&
    			(playlistFile != null) && 
    				((playlistFile.state == FileState.LOADING) || 
    						(playlistFile.state == FileState.SAVING))) {
    		
    		playlistFile.state = FileState.CANCELLED;
    	}

    	if ((expander != null) && 
    				((expander.state == ExpandState.PENDING) || 
    						(expander.state == ExpandState.RUNNING))) {
    		
    		// An expander in any other state is left as it is.
    		expander.cancel();
    	}

    	super.onDestroy();
    }
    
    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so load, expand and
     * save never overlap; each branch except CANCEL ends with a broadcast that reports the
     * outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
       	if (intent != null) {
    		
    		final String action = intent.getAction();
    		
    		if (ACTION_LOAD.equals(action)) {
    		
    			String filename = null;
    			// Default age limit when no extra is given: one day.
    			long maxAge = DateUtils.DAY_IN_MILLIS;
				Playlist playlist = null;
				
				// Written before the extras are read, so isLoading reports true from here until
				// loadPlaylist or an error branch replaces the status.
				setStatus(PlaylistStatus.LOADING);

				if (intent.hasExtra(EXTRA_FILENAME)) {

					filename = intent.getStringExtra(EXTRA_FILENAME);
				}
				
				if (intent.hasExtra(EXTRA_MAX_AGE_MILLISECS)) {
					
					maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							DateUtils.DAY_IN_MILLIS);
				}					


				// A missing or empty filename skips loading and takes the ERROR_LOADING branch.
				if ((filename != null) && (!(("".equals(filename))))) {
					
					// LOAD THE PLAYLIST.
					
					playlist = loadPlaylist(filename, maxAge);
		
					// Any of the three cancel signals overrides the result, so a playlist that
					// loaded just before a CANCEL is dropped and not made current.
					if ((cancelled) || 
							((playlistFile != null) && (playlistFile.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	
						broadcastError(filename, null);
						
						return;
					}
				
					// BROADCAST RESULTS.
					
					if (playlist != null) {

						broadcastLoadOK(filename, playlist);
					}
					else {
		
						// Here a null playlist means loadPlaylist left STALE, NOT_FOUND or
						// ERROR_LOADING, and broadcastLoadError carries that status.
						broadcastLoadError(filename);
					}
				}						
				else {
					
					// ERROR NO FILENAME

					setStatus(PlaylistStatus.ERROR_LOADING);
    				
    				// filename is null or empty here; broadcastError adds it only when non-null,
    				// so an empty name is still sent.
    				broadcastError(filename, null);
				}
    			
    		} else 
    			
    		if (ACTION_EXPAND.equals(action)) {
    			
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpanding = false;
				// The partial playlist comes from the static field, so a load or
				// setCurrentPlaylist must have run first; with none, the request ends in
				// ERROR_EXPANDING with neither filename nor id.
				Playlist partialPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
    			if (partialPlaylist != null) { 
    				
    				int filesResId = 0;
    				int titlesResId = 0;
    				int descriptionsResId = 0;
    				int trackTypesResId = 0;
    				
    		   		String playlistId = partialPlaylist.id;
    		   		
    				// EXPAND THE PARTIAL PLAYLIST.
    				
    				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				// The caller must supply all four IDs; a missing extra becomes 0, and
    				// getStringArray throws Resources.NotFoundException for that ID.
    				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving follows only when the extra is true and the filename is not empty; a
    				// null filename with the extra true still sets the flag, and savePlaylist then
    				// reports ERROR_SAVING.
    				if (("".equals(filename)) || (!(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))) {
    					
    					saveAfterExpanding = false;
    				} 
    				else {
    					
    					saveAfterExpanding = true;
    				} 
    				
    				// A CANCEL that arrived before this point ends the request before any
    				// expansion work.
    				if (cancelled) {
    					
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					
    					broadcastError(null, partialPlaylist.id);
    					
    					return;
    				}
    				else if (partialPlaylist != null) {
    				
	    				Resources res = getResources();
	    				if (res != null) {
	    					
	    					// EXPAND THE PLAYLIST
	    				
			   				expander = new PlaylistExpander(
			   						partialPlaylist.id, 
			   						partialPlaylist.name);
			   				
			   				if (expander != null) {

			   					String[] files = res.getStringArray(filesResId);
			   					String[] titles = res.getStringArray(titlesResId);
			   					String[] descriptions = res.getStringArray(descriptionsResId);
			   					String[] trackTypes = res.getStringArray(trackTypesResId);
				    					
					    		// Header fields are copied from the partial playlist so the built
					    		// playlist keeps them; the tracks come from the four arrays.
					    		expander.title = partialPlaylist.title;
					    		expander.subtitle = partialPlaylist.subtitle;
					    		expander.description = partialPlaylist.description;
					    		expander.artwork = partialPlaylist.artwork;
			 
			   					// expand fills tracks from the four parallel arrays and build
			   					// produces the Playlist; a cancel during this call is caught by
			   					// the check below.
			   					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			   				}
	    				}
    				}

    				if ((expander != null) && (expander.isCancelled())) {
    					
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					
    					broadcastError(null, playlistId);
    					
    					return;
    				}

    				if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
		   				// AudioService receives the expanded playlist before broadcastExpanded makes it
		   				// currentPlaylist.
		   				AudioService.onPlaylistExpanded(expandedPlaylist);

		   				broadcastExpanded(expandedPlaylist);
	    				
	    				// The save runs on this same worker thread after the EXPANDED broadcast,
	    				// so receivers learn of the new playlist before the save result arrives.
	    				if (saveAfterExpanding) {
	    					
	    					// save the playlist.
	    					
	    					savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    				}
    				}
    				else {

    					// Reached when resources were unavailable or no expanded playlist was
    					// built.
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					
    					broadcastError(null, playlistId);
    				}
    			}
    			else {
    				
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				
    				broadcastError(null, null);
    			}

    		} else 
    			
    		if (ACTION_SAVE.equals(action)) {

    			// savePlaylist sets this again; setting it here first lets onDestroy see SAVING
    			// even before the save starts.
    			setStatus(PlaylistStatus.SAVING);
    			
    			// Saves whatever is current when this intent is handled, which may differ from the
    			// playlist current when it was sent.
    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    			
    		} else
    			
    		if (ACTION_CANCEL.equals(action)) {
    			
    			// handled in onStartCommand.
    		}
    	}
    }
    
    /**
     * Runs on the main thread before the intent is queued, so ACTION_CANCEL acts while the worker
     * is busy. It is then queued too, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
       	if (intent != null) {
    		
    		final String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action)) {
    			
    			// The worker reads this flag and the states set below; together they let a load or
    			// expand already under way end as cancelled.
    			cancelled = true;
    			
    			if (playlistFile != null) {
    				
    				playlistFile.state = FileState.CANCELLED;
    			}
    			
    			if (expander != null) {
    				
    				expander.cancel();
    			}
    			
    			// Requests the service stop, which leads to onDestroy cancelling whatever is still
    			// marked as running.
    			stopSelf();
    		} else {
    			
    			// DO NORMAL PROCESSING.
    			
    			return super.onStartCommand(intent, flags, startId);
    		}
    	}
    	
    	// A null intent and ACTION_CANCEL are still handed to super; onHandleIntent ignores them.
    	return super.onStartCommand(intent, flags, startId);    	
	}
    
	// PRIVATE METHODS
    
    private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		
    	playlistFile = new PlaylistFile();				
    	if (playlistFile != null) {
			try {
		        // Taken before the read, so the time spent loading does not count toward the
		        // file's age.
		        long timeNow = System.currentTimeMillis();

		        playlistFile.load(this, filename);
		        
		        // A cancelled read returns null without changing the status; onHandleIntent then
		        // reports CANCELLED_LOADING.
		        if ((playlistFile.isCancelled()) ||
		        		(playlistFile.state == FileState.ERROR)) {

		        	if (playlistFile.state == FileState.ERROR) setStatus(PlaylistStatus.ERROR_LOADING);
		        	return playlist;
		        }
		        
				// With maxAge one day (86,400,000 ms) and a file stamped 90,000,000 ms before
				// timeNow, age exceeds maxAge and the result is STALE; a timestamp later than
				// timeNow gives a negative age, also STALE unless maxAge is zero or less.
				long age = timeNow - playlistFile.timestamp;
				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
					
		    		playlist = new Playlist(playlistFile, this);
		    		
		    		setStatus(PlaylistStatus.FRESH);
		    		
		    		// AudioService gets the playlist here, before onHandleIntent broadcasts it and
		    		// makes it current.
		    		AudioService.onPlaylistLoaded(playlist);
				}
				else {
					// INFORM UI THAT THE PLAYLIST IS STALE!
					
					setStatus(PlaylistStatus.STALE);

					// Nothing is returned for a stale file, so onHandleIntent sends
					// PLAYLIST_NOT_LOADED with status STALE.
					return playlist;
				}
	    				
			} 
			catch (FileNotFoundException e) {

				// This catch has to come before the IOException one, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
					
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
			    			
		// Bad input is rejected before any file is opened, with ERROR_SAVING and the filename when
		// it is not null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
				
			// BROADCAST ERROR.

			broadcastError(filename, null);

			return;
		}

		// SAVE THE PLAYLIST. 

		setStatus(PlaylistStatus.SAVING);

		// Replacing playlistFile lets onStartCommand and onDestroy reach this save.
		playlistFile = new PlaylistFile(playlist);
		if (playlistFile == null) return;
		
		try {
			DataOutputStream out = null;
			
			try {
				playlistFile.state = FileState.SAVING;
				
				// openFileOutput with MODE_PRIVATE creates or truncates a file in the app's
				// private storage; the buffer is flushed in the finally below.
				out = new DataOutputStream(
						new BufferedOutputStream(
								openFileOutput(filename, MODE_PRIVATE)));
				
				playlistFile.write(out);
				
				playlistFile.state = FileState.DONE;
			} 
			catch (IOException e) {
				
				// The state is marked first and the exception rethrown, so the outer catch handles
				// status and broadcast in one place.
				playlistFile.state = FileState.ERROR;
				
				throw (e);
			} 
			finally {
			
				if (out != null) {
					try {
						out.flush();
					}
					finally {
						// Sits in the inner finally, so the stream is closed even when flush
						// throws.
						out.close();
					}
				}
			}
		}
		catch (IOException e) {
			
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// BROADCAST ERROR.
			
			broadcastError(filename, null);
			
			return;
		}

		// Reached only when write, flush and close all succeeded.
		setStatus(PlaylistStatus.SAVED);
		
		// BROADCAST SUCCESSFUL SAVE.

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
    }
	
	private void setStatus(PlaylistStatus status) {
	
		// SAVE THE STATUS.
		
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	// BROADCASTS
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so callers must call setStatus first; receivers use
		// it to tell which failure occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastLoadError(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoadOK(String filename, Playlist playlist) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Made current before sending, so a receiver calling getCurrentPlaylist sees this
		// playlist; only its id travels in the intent.
		currentPlaylist = playlist;
	
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Same order as for a load: current first, then the broadcast with the id only.
		currentPlaylist = playlist;
	
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	
	
	// CONSTANTS
	
	// ALL ACTIONS
	
	private static final String PREFIX = 
			"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.";

	// BROADCASTS
	
	public static final String ACTION_ERROR = 	
			"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_PLAYLIST_SAVED = 
			"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_PLAYLIST_LOADED = 
			"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_EXPANDED = 
			"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// INTENT SERVICE
	
	private static final String ACTION_LOAD = 
			"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.action.LOAD";
	
	/**
	 * SAVE, CANCEL and EXPAND are public so other components can start this service with them,
	 * while LOAD requests come from createLoadIntent.
	 */
	public static final String ACTION_SAVE = 
			"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = 
			"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.action.CANCEL";

	public static final String ACTION_EXPAND = 
			"seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager.action.EXPAND";
	
	// STATUS
	
	public static final String EXTRA_STATUS = 
			"seven.quranmalayalam.music.sh.PlaylistManager.extra.STATUS";

	// LOAD
	
	public static final String EXTRA_MAX_AGE_MILLISECS = // MAXIMUM AGE BEFORE THE PLAYLIST IS STALE.
			
			"seven.quranmalayalam.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// EXPAND
	
	private static final String EXTRA_FILES_RES_ID = 
   			"seven.quranmalayalam.music.sh.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each of these four extras holds an int resource ID of a string array, read by the EXPAND
	 * branch.
	 */
	private static final String EXTRA_TITLES_RES_ID = 
   			"seven.quranmalayalam.music.sh.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
   			"seven.quranmalayalam.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
   			"seven.quranmalayalam.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Sent with loaded and expanded broadcasts and some errors; receivers fetch the playlist
	 * itself from getCurrentPlaylist.
	 */
	public static final String EXTRA_PLAYLIST_ID =
   			"seven.quranmalayalam.music.sh.PlaylistManager.extra.PLAYLIST_ID";

	// SAVE (used with EXPAND)

	public static final String EXTRA_FILENAME = 
			"seven.quranmalayalam.music.sh.PlaylistManager.extra.FILENAME";
	
	/**
	 * Read as a boolean with default false; EXPAND saves only when this is true and EXTRA_FILENAME
	 * is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "seven.quranmalayalam.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // SHARED PREFERENCES

	private static final String PREFS =
            "seven.quranmalayalam.music.sh.Podcast9608.PlaylistManager";
	/**
	 * Key in the PREFS file holding a PlaylistStatus name, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
}
