/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the rest of the app through local broadcasts. The entry point is
 * onHandleIntent, which sends a load to loadPlaylist, builds an expand inline from string-array
 * resources, and sends a save to savePlaylist. onStartCommand handles cancel intents on the main
 * thread and flags the running loader or expander. The last playlist is held in a static field.
 * Each status change is written to SharedPreferences, so other components can poll it through the
 * static getStatus helpers without binding to the service.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**********************************************
 * PlaylistManager:
 * Manages playlist I/O and status.
 *
 **********************************************/
public class Audio174616_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is visible to getCurrentPlaylist
	 * callers. It is replaced only after a load or expand succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status. setStatus keeps it equal to the persisted value, and
	 * broadcastError reads it for the EXTRA_STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can mark
	 * a load in progress on the worker thread as CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker thread between steps of a
	 * load or expand.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	
	// STATUS
	static private final String STATUS = "STATUS";
	/**
	 * Name of the preferences file that holds the STATUS key written by setStatus and read by
	 * getStatus.
	 */
	static private final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager";
	
	// INTENTS
	static private final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.action.LOAD";
	static private final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.action.SAVE";
	static private final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.action.EXPAND";
	static private final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.action.CANCEL";

	/**
	 * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist. Intents that
	 * leave the extra out get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context packageContext, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio174616_PlaylistManager.class);
        	intent.putExtra(EXTRA_FILENAME, playlistFileName);
        	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        	return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the header read was
	 * cancelled or failed. When cancelled the status is left at LOADING; when failed it is set
	 * to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so age counts from the start of the request,
				// not from when the header finished loading.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
					// Example: with the default max age of 86,400,000 ms and a timestamp two days
					// old, age is 172,800,000, so the status becomes STALE and null is returned. A
					// timestamp in the future gives a negative age and is also treated as STALE.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist here, before onHandleIntent
						// sends PLAYLIST_LOADED and before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioX) {
				ioX.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string comes from status.name()
	 * in setStatus, so valueOf can map it back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(name);
		}
		return playlistStatus;
	}
	
	public static String getPrefix() {
		return "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
    		Audio174616_PlaylistManager.currentPlaylist = playlist;
    	}
	
	static private final String PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static private final String ERROR = "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.ERROR";

	/**
	 * A null or empty file name skips the write, and listeners get an ERROR broadcast carrying
	 * ERROR_SAVING. Otherwise the playlist is wrapped in a new loader and written, then
	 * PLAYLIST_SAVED or ERROR is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (null == playlist || null == playlistFileName || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == playlistLoader) {
			return;
		}
		try {
			playlistLoader.save(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED);
			broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	static private final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS";
	static private final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * commit() writes synchronously, so once this returns, a getStatus call from another component
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status field is attached to the broadcast, so each caller sets the status before
	 * calling this. Filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != playlistFileName) {
			broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (null != playlistID) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private static final String PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	private static final String PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static private final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * These three predicates read the persisted status rather than the field, so any
	 * ContextWrapper can call them from outside the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this LocalBroadcastManager, so it reaches only receivers
		// registered in the same process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a write in progress can finish.
		// Loads and expands still pending or running are flagged as cancelled.
		if (status != PlaylistStatus.SAVING && null != playlistLoader) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != playlistExpander) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	public Audio174616_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio174616_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Cancellation is handled here because onStartCommand runs on the main thread at once,
			// while onHandleIntent would only see this intent after the current request finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still queued, cancel included. onHandleIntent ignores ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String FILENAME = EXTRA_FILENAME;
				final String playlistFileName = intent.getStringExtra(FILENAME);
				final String MAX_AGE_MILLISECS = EXTRA_MAX_AGE_MILLISECS;
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used only when the intent
				// has no max-age extra.
				final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000; // one day
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if (null == playlistFileName || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
					
					// Cancellation is checked before the result, so a load that finished after a
					// cancel is still reported as CANCELLED_LOADING through an ERROR broadcast,
					// not PLAYLIST_LOADED.
					if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (null != playlist) {
							// send broadcast to anyone left (will be in onReceive() on UI thread)
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast, so receivers that
							// call getCurrentPlaylist get the newly loaded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
							
							return;
						} else {
							// send broadcast to anyone left (will be in onReceive() on UI thread)
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The status extra tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastManager.sendBroadcast(broadcast);
							
							return;
						}
						
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion starts from the current playlist. Its id and name seed the
				// expander, and the new playlist takes its place only on success.
				final Playlist previousPlaylist = currentPlaylist;
				if (null != previousPlaylist) {
					final String playlistID = previousPlaylist.id;
					final String FILES_RES_ID = EXTRA_FILES_RES_ID;
					final int RES_ID_DEFAULT = 0;
					final int filesResID = intent.getIntExtra(FILES_RES_ID, RES_ID_DEFAULT);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, RES_ID_DEFAULT);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, RES_ID_DEFAULT);
					final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, RES_ID_DEFAULT);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test. With the save flag set,
					// savePlaylist then rejects it with ERROR_SAVING and an ERROR broadcast.
					final boolean saveAfterExpanding = (! "".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					// A cancel that arrived before this request began is reported at once, without
					// reading any resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
					} else if (null != previousPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
							if (null != playlistExpander) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] mimes = resources.getStringArray(typesResID);
								// These metadata fields are copied from the previous playlist so
								// the built playlist keeps them. The four string arrays supply the
								// new tracks.
								playlistExpander.description = previousPlaylist.description;
								playlistExpander.category = previousPlaylist.category;
								playlistExpander.author = previousPlaylist.author;
								playlistExpander.options = previousPlaylist.options;
								playlist = playlistExpander.expand(files, titles, descriptions, mimes).build();
							}
						}
					}
					// A cancel that arrives while expand() runs is reported as CANCELLED_EXPANDING
					// even when a playlist was built. In that case currentPlaylist is not
					// replaced.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist.
						// currentPlaylist is swapped afterwards.
						AudioService.onPlaylistExpanded(playlist);
						if (null != playlist) {
							// send broadcast to anyone left (will be in onReceive() on UI thread)
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The save uses whatever currentPlaylist holds when this request runs. If it is
				// null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
}
