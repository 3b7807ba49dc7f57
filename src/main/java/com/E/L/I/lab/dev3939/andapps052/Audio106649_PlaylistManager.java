/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through LocalBroadcastManager. Progress is written to a private SharedPreferences file so that
 * static helpers such as isLoading can query it from other components. onStartCommand handles
 * CANCEL at once on the main thread by flagging the loader and expander. onHandleIntent processes
 * LOAD, EXPAND and SAVE one at a time. The static currentPlaylist is set by broadcastPlaylistLoad
 * and read by EXPAND and SAVE, and setStatus must precede each broadcast because broadcastError
 * reports the status field.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio106649_PlaylistManager extends IntentService {

	// broadcasts
	static private final String ACTION_PLAYLIST_LOADED = 
		"com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static private final String ACTION_PLAYLIST_NOT_LOADED = 
		"com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static private final String ACTION_PLAYLIST_EXPANDED = 
		"com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static private final String ACTION_PLAYLIST_SAVED = 
		"com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	static private final String ACTION_MANAGER_ERROR = 
		"com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager.broadcast.ERROR";	

	// actions
	static private final String ACTION_LOAD = 
		"com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager.action.LOAD";
	static private final String ACTION_EXPAND = 
		"com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager.action.EXPAND";
	static private final String ACTION_SAVE = 
		"com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager.action.SAVE";
	static private final String ACTION_CANCEL = 
		"com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager.action.CANCEL";
		
	// extras
	static private final String EXTRA_FILENAME =  
		"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_FILES_RES_ID =  
		"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID =  
		"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID =  
		"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID =  
		"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS =  
		"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_PLAYLIST_ID = 
		"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID";	
	static private final String EXTRA_STATUS = 
		"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS";
	static private final String EXTRA_SAVE_AFTER_EXPANDING =  
		"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING";			
	
	static private final String STATUS_FILE =
		"com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager";
	static private final String STATUS_KEY = "STATUS";
			
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences statusPrefs = context.getSharedPreferences(
			STATUS_FILE, MODE_PRIVATE);
		return (statusPrefs != null && statusPrefs.contains(STATUS_KEY)) ? 
			PlaylistStatus.valueOf(statusPrefs.getString(
				STATUS_KEY, PlaylistStatus.UNKNOWN.name())) :
				PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * 24 hours is 86,400,000 ms; this default applies only when a LOAD intent lacks the max-age
	 * extra.
	 */
	static private final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * LOADING and EXPANDING both count as loading, while isBusy counts SAVING and EXPANDING, so
	 * EXPANDING satisfies all three helpers.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * This field is static, so it is shared by every service instance and by callers in the same
	 * process.
	 */
	static private Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This flag is set only by CANCEL and is never cleared on this instance.
	 */
	private volatile boolean cancelled;

	public static String getPrefix() {
		return "com.E.L.I.lab.dev3939.andapps052.Audio106649.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist newCurrent) {
		currentPlaylist = newCurrent;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			Audio106649_PlaylistManager.ACTION_LOAD, null, context,
			Audio106649_PlaylistManager.class);
		intent.putExtra(Audio106649_PlaylistManager.EXTRA_FILENAME,
			filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a load started from this
		// intent never reports STALE.
		intent.putExtra(Audio106649_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	public Audio106649_PlaylistManager() {
		super("Audio106649_PlaylistManager");
	}

	@Override 
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override 
	public void onDestroy() {
		// While saving, the loader wraps the playlist being written, so it is not marked
		// cancelled; the expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL has to act here because the worker thread is busy with the current intent.
			// super still queues the intent, but onHandleIntent matches no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename fails straight away with ERROR_LOADING and never
				// touches the loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);						
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;					
				}
				// Cancellation is checked only after the load returns, so any of the three cancel
				// signals yields CANCELLED_LOADING even when a playlist was read.
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
					if (playlist != null) {			
						broadcastPlaylistLoad(
							ACTION_PLAYLIST_LOADED,
							PlaylistStatus.FRESH,
							filename,
							playlist);						
					} else {
						// Carries whatever status loadPlaylist left, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING; a reported read failure gives ERROR_LOADING.
						broadcastPlaylistLoad(
							ACTION_PLAYLIST_NOT_LOADED,
							status,
							filename,
							playlist);					
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;			
				if (oldPlaylist != null) {
					String currentId =  oldPlaylist.id; 
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAs = intent.getStringExtra(EXTRA_FILENAME);
					// A null saveAs passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING for it.
					boolean saveAfterExpanding =
						!"".equals(saveAs) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id );
					} else if (oldPlaylist != null) {
						Resources r = getResources();
						if  (r != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
								oldPlaylist.name);
							if (expander != null) {
								String[] files = 
									r.getStringArray(filesResId);
								String[] titles = 
									r.getStringArray(titlesResId);
								String[] descriptions = 
									r.getStringArray(descriptionsResId);
								String[] trackTypes = 
									r.getStringArray(trackTypesResId);
								expander.options =
									oldPlaylist.options;
								expander.description = 
									oldPlaylist.description;
								expander.author =
									oldPlaylist.author;
								expander.category =
									oldPlaylist.category;

								newPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}
					// The expander is checked for cancellation only after expand has finished, so
					// a cancelled expansion produces no EXPANDED broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
						return;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before the broadcast replaces
						// currentPlaylist with the new one.
						AudioService.onPlaylistExpanded(newPlaylist);							
						broadcastPlaylistLoad(
							ACTION_PLAYLIST_EXPANDED,
							status,
							null,
							newPlaylist);					
						// Saving runs after the broadcast, so listeners see EXPANDED before the
						// status moves to SAVING or SAVED.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, saveAs);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}			
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeToLoad = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// The elapsed time is the load start time minus the file's timestamp, and a
				// negative value counts as stale. For example, with maxAge 86,400,000 a file 25
				// hours old returns null with STALE.
				long elapsedTimeSinceLoading = timeToLoad - loader.timestamp;
				if (maxAge > 0 && (elapsedTimeSinceLoading < 0L 
					|| elapsedTimeSinceLoading > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null; 
				} else 	{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent broadcasts it and
					// stores it as currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
					return playlist; 
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null &&
			filename != null && !"".equals(filename)) {				
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one wrapping the playlist to save; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences(
			STATUS_FILE, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String currentId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_MANAGER_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (currentId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, currentId);
		broadcastManager.sendBroadcast(errorIntent);
	}	
				
	private void broadcastPlaylistLoad(String action,
		PlaylistStatus status, String filename,
		Playlist playlist) {

		Intent resultIntent = new Intent();
		resultIntent.setAction(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// the status is only reported when no playlist is available
		if (playlist != null) {
			currentPlaylist = playlist;
		} else {
			resultIntent.putExtra(EXTRA_STATUS, status.name());
		}
		if (filename != null)
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlist != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID,
				playlist.id);
		broadcastManager.sendBroadcast(resultIntent);
	}
	
}
