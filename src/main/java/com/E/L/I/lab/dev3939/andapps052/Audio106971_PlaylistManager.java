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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status is also written to SharedPreferences, so other components can poll it through the static
 * is... helpers without binding.
 */
public class Audio106971_PlaylistManager
extends IntentService
{
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance; it is replaced only after a
	 * successful load or expand.
	 */
	private static  Playlist          loadedPlaylist;
	private                  LocalBroadcastManager broadcaster;
	/**
	 * Assigned on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it.
	 */
	private volatile boolean                   cancelled;

	public Audio106971_PlaylistManager()
	{
		super("Audio106971_PlaylistManager");
	}


/*FUNCTIONS *****************************************************************************************/


	/**
	 * Reads the load/expand status from SharedPreferences
	 * @param wrapper context used to open the preferences
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// The file name must match the one in writeStatus.
		final SharedPreferences preferences =
				wrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager", MODE_PRIVATE);
		// A stored name that no longer matches a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if (preferences != null && preferences.contains(KEY_STATUS))
			ret = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return ret;
	}


	/**
	 * Builds an intent that loads the given file without an age limit.
	 * @param context context the intent is created for
	 * @param fileName file to load
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String fileName )
	{
		final Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.action.LOAD", null,
				context,Audio106971_PlaylistManager.class);
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", fileName);
		// 0 turns off the age check in loadPlaylist; an intent without this extra gets one day
		// (86400000 = 24*60*60*1000 ms) instead.
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return loadIntent;
	}

	/**
	 * Loads (and validates if necessary) a Playlist from storage.
	 * <p/>
	 * A value of &gt; 0 for maxAgeMillisecs is the maximum age
	 * (in millisecs) that the file can be while still considered acceptable. If the file is
	 * older than this (or dated in the future) it will not be read.
	 * @param filename file to load
	 * @param maxAgeMillisecs maximum accepted age of the file
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist newlyLoadedPlaylist = null;
			loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try
			{
				// Taken before reading, so the age is measured from when the load started.
				final long loadTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load writes no status here, leaving LOADING, and a failed one writes
				// ERROR_LOADING; both return null.
				if (!loader.isCancelled() && !loader.hasFailed())
				{


					// Example: file stamped 30 minutes before the load gives 1800000 ms, accepted
					// under the one-day default. A timestamp in the future gives a negative age,
					// which is rejected whenever a limit is set.
					final long fileAgeMillisecs = loadTimeMillisecs - loader.timestamp;
					if (	maxAgeMillisecs <= 0 ||
							(fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs))
					{
						newlyLoadedPlaylist = loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newlyLoadedPlaylist);
					}
					else
						writeStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					writeStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException e)
			{
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		return newlyLoadedPlaylist;
	}
	/**
	 * Saves the load/expand status in SharedPreferences
	 * @param status the new status
	 */
	private void writeStatus(	final PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so readStatus elsewhere sees the new value once this returns.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status as an error.
	 * @param fileName file concerned, may be null
	 * @param playlistId playlist concerned, may be null
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever writeStatus stored last, so callers write the error status before calling
		// this.
		errorIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS",   status.name());
		if (fileName != null)
			errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		// broadcaster is set in onCreate; local broadcasts reach only receivers in this process.
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Actions and broadcasts use this prefix; extra keys use a different one.
	 */
	public static String getActionPrefix() { return "com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager."; }

	/**
	 * Saves the provided playlist to storage. A null playlist or an empty
	 * filename is reported as a saving error.
	 * @param playlist playlist to save
	 * @param filename file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (	playlist == null        ||
				filename == null        ||
				"".equals(filename)           )
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			writeStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so CANCEL can reach it; onDestroy leaves it alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try
				{
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * @param playlist the playlist to keep as the loaded one
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param wrapper context used to read the stored status
	 * @return whether the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param wrapper context used to read the stored status
	 * @return whether the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param wrapper context used to read the stored status
	 * @return whether the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

/*OVERRIDES *****************************************************************************************/

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}// End of override onCreate

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only loads and expands are cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		super.onDestroy();
	}// End of override onDestroy

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.action.LOAD".equals(action) )
			{
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename))
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading because loadPlaylist returns null for both a cancelled
					// and a failed load. Testing this first makes a cancel report
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
					{
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (	playlist != null &&
								playlist != null	)
					{
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(
								"com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(
								"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
								filename);
						loadedIntent.putExtra(
								"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					else
					{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent
							.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, also
						// when the loader failed without throwing.
						notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS",
								status.name());
						notLoadedIntent.putExtra(
								"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.action.EXPAND".equals(action))
			{
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Read once so the branch works on a single playlist even if setLoadedPlaylist
				// replaces the field meanwhile.
				final Playlist playlist = loadedPlaylist;
				if (  playlist != null )
				{
					final String playlistId = playlist.id;
					// All four ids are required. The default 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A missing filename is null, not "", so it passes this check; savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
								"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					// Catches a CANCEL that arrived while this intent was still queued.
					if (cancelled)
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null)
					{
						final Resources resources =getResources();
						if (resources != null)
						{
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null)
								{
									final String files[] = resources
										.getStringArray(filesResId);
									final String titles[] = resources
										.getStringArray(titlesResId);
									final String descriptions[] = resources
										.getStringArray(descriptionsResId);
									final String trackTypes[] = resources
										.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.options = playlist.options;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expandedPlaylist = expander.expand(
											files, titles,
											descriptions, trackTypes)
											.build();
								}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null)
					{
						writeStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent
								.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(
								"com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Runs on the same worker thread after the EXPANDED broadcast; its
						// SAVING/SAVED status then overwrites EXPANDED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else
					{
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.action.SAVE".equals(action))
			{
				writeStatus(PlaylistStatus.SAVING);
				// A null loadedPlaylist or filename ends in ERROR_SAVING plus an error broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME"));
			} else if ("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.action.CANCEL".equals(action))
			{
				//The only thing for us to do here is exit, which the call to onStartCommand will
				//do.
			}
		}
	}// End of override onHandleIntent

	/**
	 * Runs on the main thread, so CANCEL can stop the loader or expander while the worker thread
	 * is busy. The intent is still passed to super and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps052.Audio106971.PlaylistManager.action.CANCEL".equals(action) )
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}// End of override onStartCommand

/*PRIVATE CONSTANTS *********************************************************************************/
	
	private static final String KEY_STATUS = "STATUS";

}// End of class Audio106971_PlaylistManager
