/*
 * Loads, expands and saves a playlist in the background, recording each step as a status in shared
 * preferences and announcing results by broadcast. Intents are handled one at a time on the
 * IntentService worker thread by onHandleIntent. LOAD reads a file through PlaylistLoader and
 * rejects stale files. EXPAND rebuilds the loaded playlist with tracks from string-array resources
 * through PlaylistBuilder. SAVE writes the loaded playlist to a file. EXPAND and SAVE both read
 * the static loaded playlist, so a LOAD or setLoadedPlaylist must fill it first, while CANCEL is
 * caught early in onStartCommand.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio347043_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers through the static accessors; it is null until a
	 * load or expand succeeds or setLoadedPlaylist is called.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; cancelled is only ever set to true, never cleared.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio347043_PlaylistManager() {
        super("Audio347043_PlaylistManager");
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Returns null when the loader is cancelled, the file is stale, missing or unreadable; in the
     * last three cases the reason is stored as the status, and FRESH is stored on success. For
     * example, with a one-day limit of 86,400,000 ms and a file modified two days before loading
     * began, the age is 172,800,000 ms, so the status becomes STALE and nothing is returned.
     */
    private Playlist loadPlaylist(String filename, long maxLastModifiedAge) {
    	loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// Taken before open so the age is measured from the start of the load, not from
				// when the file was read.
				long loadStartTime = System.currentTimeMillis();
	    		
				loader.open(this, filename);
				// A cancelled load leaves the status at LOADING; the caller spots the cancel
				// through loader.isCancelled().
				if (loader.isCancelled() || loader.isCancelPending()) return playlist;
	    		
	    		long lastModifiedAge = loadStartTime - loader.lastModified;
	    		// A limit of zero or less skips this test, and a negative age means the timestamp
	    		// lies after the load began.
	    		if (maxLastModifiedAge > 0 
	    				&& (lastModifiedAge < 0 
	    						|| lastModifiedAge > maxLastModifiedAge)) {
	    			// Playlist file is too old or has a bad time stamp.

					setStatus(PlaylistStatus.STALE);
					return null;
	    		}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
    	return playlist;
    }
    
    /**
     * Lets other components read the last status without talking to the service; it gives UNKNOWN
     * when nothing has been stored yet. The stored text must be a constant name written by
     * setStatus, since valueOf accepts nothing else.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences sharedPrefs = context.getSharedPreferences("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		if (sharedPrefs.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return status;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast, as does an IOException; only a successful save broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		loader = new Playlist.PlaylistLoader(playlist);
    		
    		if (loader == null) return;
    		
    		try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

    			Intent bcIntent = new Intent();
    			bcIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			bcIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", filename);
    			sendBroadcast(bcIntent);

    			// Returning here skips the error status and error broadcast below.
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so once this returns, readStatus in any component already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
    	SharedPreferences sharedPrefs = 
    		getSharedPreferences("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The current status name is always included so receivers can tell which step failed; filename
     * and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent bcIntent = new Intent();
    	bcIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager.broadcast.ERROR");
    	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	bcIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) bcIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null) bcIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	sendBroadcast(bcIntent);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the persisted status, not the field, so they work from outside the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A busy loader that is not saving is told to finish its current step and then cancel; a
		// save in progress is left alone. The expander is cancelled if it has started.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isLoading() || loader.isSaving()))
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.COMPLETE_THEN_CANCEL;
		if (expander != null && (expander.isStarted() || expander.isExpanding()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is nothing to do.
		if (intent == null) return;
		
		String action = intent.getAction();
		
		if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME");
			// The default is one day. A value of zero or less disables the staleness
			// check.
			long maxLastModifiedAge = 
				intent.getLongExtra(
						"com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			// Checked before loadPlaylist so an empty name is reported as ERROR_LOADING without
			// touching the loader.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxLastModifiedAge);

			// Cancellation wins over any result, including a playlist that did load.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Playlist loading has been cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status sent here is the reason stored by loadPlaylist, such as STALE, NOT_FOUND
			// or ERROR_LOADING.
			if (playlist == null) {
				// Playlist cannot be loaded
				Intent bcIntent = new Intent();
				bcIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.STATUS", status.name());
				bcIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcIntent);
				return;
			}
			else {
				// Stored before the broadcast so receivers can fetch it at once with
				// getLoadedPlaylist.
				setLoadedPlaylist(playlist);

				// Playlist has been loaded
				if (playlist != null) {
					Intent bcIntent = new Intent();
					bcIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcIntent);
				}
			}
		}
		else
		if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist sourcePlaylist = getLoadedPlaylist();
			
			String sourcePlaylistId = 
				(sourcePlaylist != null ? sourcePlaylist.id : null);

			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Each id must name a string-array resource; the four arrays are passed together to
			// addTracks.
			int filesResId = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off, but a null one passes this test and later ends
			// in ERROR_SAVING from savePlaylist.
			boolean saveAfterExpanding = 
				(!"".equals(filename)
					&& intent.getBooleanExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			Playlist expandedPlaylist = null;
			
			// No return here: expandedPlaylist stays null, and the cancelled flag keeps the final
			// branch from overwriting this status with ERROR_EXPANDING.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
			}
			else
			if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = 
						new Playlist.PlaylistBuilder(
								sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						String files[] =
							resources.getStringArray(filesResId);
						String titles[] =
							resources.getStringArray(titlesResId);
						String descriptions[] =
							resources.getStringArray(descriptionsResId);
						String trackTypes[] =
							resources.getStringArray(trackTypesResId);
						
						// Reads the volatile field once so the calls below all use the same
						// builder.
						Playlist.PlaylistBuilder currentExpander = expander;
						// Metadata is copied from the source so the expanded playlist keeps the
						// same id, title, description, version, author and link.
						currentExpander.description = sourcePlaylist.description;
						currentExpander.version = sourcePlaylist.version;
						currentExpander.author = sourcePlaylist.author;
						currentExpander.link = sourcePlaylist.link;
						expandedPlaylist = 
							currentExpander.addTracks(files, titles, descriptions, trackTypes).
												build();
					}
				}
			}
			
			// Catches a cancel that arrived while tracks were being added or built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Playlist has been expanded
				if (expandedPlaylist != null) {
					// Replacing the loaded playlist means a later SAVE writes the expanded
					// version.
					setLoadedPlaylist(expandedPlaylist);

					Intent bcIntent = new Intent();
					bcIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					sendBroadcast(bcIntent);
				}
				
				// If requested then save the expanded playlist
				if (saveAfterExpanding) {
					// Saving runs inside the same intent, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (!cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
		}
		else
		if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever playlist is loaded at this moment; if none is loaded, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = getLoadedPlaylist();
			String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
			return;
		}
		else
		if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do
		}
		else {
			// Invalid action
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy with earlier work; the queued CANCEL itself
			// does nothing in onHandleIntent.
			if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347043.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.COMPLETE_THEN_CANCEL;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The superclass queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
