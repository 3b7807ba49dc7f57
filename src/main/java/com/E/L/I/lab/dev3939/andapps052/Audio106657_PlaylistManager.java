/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports the outcomes as local broadcasts. Each step records a PlaylistStatus both in
 * the volatile status field and in private SharedPreferences, so the static getStatus helpers can
 * read progress from any context without a service instance. The current playlist lives in a
 * static field: LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE
 * writes it to a file, so EXPAND and SAVE depend on an earlier successful LOAD or a
 * setLoadedPlaylist call. CANCEL is acted on in onStartCommand on the main thread, so it can
 * interrupt a request already running in onHandleIntent.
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

public class Audio106657_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX                    = "com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.";
	private static final String EXTRA_PREFIX                     = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.";

	private static final String ACTION_LOAD                      = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND                    = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                      = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL                    = ACTION_PREFIX + "action.CANCEL";

	/**
	 * All broadcast actions reuse ACTION_PREFIX, which getActionPrefix returns; the extras use
	 * EXTRA_PREFIX, which is a different string.
	 */
	private static final String BROADCAST_ERROR                  = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME                   = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                     = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Name of the private preferences file; the status is stored in it under PREFERENCE_STATUS as
	 * the enum constant's name.
	 */
	private static final String PREFERENCES = "com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance: a playlist loaded by one request stays
	 * available to later EXPAND and SAVE requests and to getLoadedPlaylist while the process
	 * lives.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Last status written by setStatus; broadcastError and the NOT_LOADED broadcast read it, so it
	 * must be set before those broadcasts are built. onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so later LOAD and EXPAND requests
	 * handled by this instance report a cancellation.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio106657_PlaylistManager()
	{
		super("Audio106657_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio106657_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 turns off the staleness check in loadPlaylist, which applies only when
		// the limit is positive; without this extra, onHandleIntent would use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads filename and returns the playlist, or null when it is stale, missing, failed or
	 * cancelled; all outcomes but cancellation leave a matching status for onHandleIntent to
	 * report. On success the status becomes FRESH and AudioService is told before the playlist is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load runs, so the age is measured from the start of the request
				// rather than from after the read.
				long lastLoaded = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Returns null; a failed loader sets ERROR_LOADING, a cancelled one leaves the
				// status unchanged.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: a limit of 86400000 and a playlist timestamp 90000000 ms before
				// lastLoaded give an age above the limit, so the result is STALE; a timestamp
				// later than lastLoaded gives a negative age, which is also STALE.
				long playlistAgeMillis = lastLoaded - playlistLoader.timestamp;
				long timeOutMillis = maxAgeMillisecs;
				if (timeOutMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > timeOutMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus from any instance, and returns
	 * UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the stored
	 * string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio106657_PlaylistManager.PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename; a null
	 * playlist, a null or empty filename, or an IOException instead sets ERROR_SAVING and sends an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit returns only after the write, so the new status is stored before the next step and
	 * the static helpers read the same value as this field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status field into the broadcast, so callers set the status first; a null
	 * filename or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These helpers compare against the persisted status, so callers outside the service can poll
	 * progress without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this LocalBroadcastManager, so receivers must register with
		// it rather than with the context, and only this process sees them.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Marks a pending or running loader cancelled unless the status is SAVING, in which case
		// the loader is left alone; a pending or running expander is cancelled regardless of
		// status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A missing or empty filename ends the request with ERROR_LOADING and an error
				// broadcast, without touching loadedPlaylist.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a cancel that arrived meanwhile replaces whatever
				// status loadPlaylist set with CANCELLED_LOADING and drops the result; a cancelled
				// expander left from an earlier EXPAND also counts.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist changes only on a successful load that was not cancelled.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status tells receivers why: STALE, NOT_FOUND, or ERROR_LOADING, also
					// when the loader reported failure.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = loadedPlaylist;
				Playlist playlistExpanded = null;
				if (playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving follows only when the flag is set and the filename is not empty.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}
					if (!cancelled)
					{
						if (playlistToExpand != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The constructor takes only id and name; the remaining metadata
								// is copied field by field below.
								playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (playlistExpander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] audioTypes = res.getStringArray(trackTypesResId);
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.author = playlistToExpand.author;
									playlistExpander.category = playlistToExpand.category;
									playlistExpander.options = playlistToExpand.options;
									playlistExpanded = playlistExpander.expand(files, titles, descriptions, audioTypes).build();
								}
							}
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					// A cancel that arrived while expand ran, from onStartCommand or onDestroy,
					// discards the result and leaves loadedPlaylist unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlistExpanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded result, not the playlist expanded from.
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces loadedPlaylist, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = playlistExpanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so receivers get that before
						// PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding)
							savePlaylist(playlistExpanded, filename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else	// no loaded playlist to expand ...
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Called on the main thread as each start request arrives, before the request is queued for
	 * onHandleIntent, which lets CANCEL flag and stop the loader and expander of a request already
	 * running. The cancel intent still goes to super, so it is also queued and reaches the empty
	 * CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
