/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) one at a time
 * on the IntentService worker thread and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in the volatile status field and in a private SharedPreferences
 * file, so static helpers such as readStatus and isExpanding can query progress from any
 * ContextWrapper without a running instance. Load stores its result in the static loadedPlaylist;
 * expand reads that playlist, replaces it with the expanded one and can chain into save. Cancel is
 * acted on in onStartCommand on the main thread, which marks the current loader or expander
 * cancelled while a queued job may still be running.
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

public class Audio174613_PlaylistManager extends IntentService {
	private static final String KEY_STATUS = "STATUS";

	private static final String PUNCT = ".";
	private static final String PACKAGE = "com.E.L.I.lab.dev3939.andapps052";
	private static final String PACKAGE_ROOT = PACKAGE + PUNCT;

	/**
	 * Actions are built by concatenation, so ACTION_LOAD is the package name followed by
	 * ".Audio174613.PlaylistManager.action.LOAD"; getActionPrefix exposes this prefix to other
	 * code.
	 */
	private static final String ACTION_PREFIX =
			PACKAGE_ROOT + "Audio174613" + PUNCT + "PlaylistManager" + PUNCT;

	private static final String PREFERENCES_FILE = PACKAGE_ROOT + "Audio174613"
			+ PUNCT + "PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast" + PUNCT;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extras use a different prefix from actions, without the "Audio174613" segment, so callers
	 * must build extra keys from these constants rather than from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = PACKAGE_ROOT + "PlaylistManager"
			+ PUNCT + "extra" + PUNCT;
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy set its state to CANCELLED from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; nothing in this class resets it, so the flag also affects any job
	 * handled afterwards by the same instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives one service instance; written by a successful load, a successful
	 * expand and setLoadedPlaylist, and read by the expand and save jobs.
	 */
	private static Playlist loadedPlaylist;

	public Audio174613_PlaylistManager() {
		super("Audio174613_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra falls back to one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio174613_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null if the loader was cancelled or failed on open, or if the file is stale, missing
	 * or unreadable. Every case except a cancelled loader sets a status here.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// Taken before load so the file's age is measured from the start of the job.
				long now = System.currentTimeMillis();

				playlistFile.load(this, fileName);

				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long lastModifiedAge = now - playlistFile.timestamp;

				// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives an
				// age above the limit, so the result is STALE; a timestamp in the future gives a
				// negative age and is also STALE.
				if ((maxAgeMillis > 0)
						&& ((lastModifiedAge < 0)
								|| (lastModifiedAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// AudioService is told of the new playlist here, but loadedPlaylist is only set by
				// onHandleIntent and only if no cancel was seen.
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored value is parsed with valueOf, which throws
	 * IllegalArgumentException for a string that is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);

		if ((preferences != null) && preferences.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty name or playlist ends with ERROR_SAVING and an error broadcast; a null
		// fileName is simply left out of that broadcast.
		if ((playlist == null) || (fileName == null)
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);

		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, fileName);

			// SAVED is committed before the broadcast so a receiver that calls readStatus sees the
			// final state.
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit() writes synchronously, so the persisted status is on disk before any broadcast that
	 * follows a setStatus call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failing status first and then call this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			error.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These predicates read only the persisted status, not the instance field, which is why they
	 * are static and take a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) || (status
				== PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) || (status
				== PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method relies on it being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* Don't interrupt a save in progress.
		 */
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day; createLoadIntent always sends 0, which
			// disables the limit.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

			// A load that produced a playlist is still reported as cancelled if the flag is set or
			// if the loader, or an expander left from an earlier expand job, reports cancelled.
			if (!cancelled
					&& ((playlistFile == null)
					|| !playlistFile.isCancelled())
					&& ((expander == null)
					|| !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
		} /*load*/ else if (ACTION_EXPAND.equals(action)) {
			Playlist expandedPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);

			Playlist originalPlaylist = getLoadedPlaylist();
			// Taken up front so every error broadcast below can name the playlist even when
			// expansion gives no result.
			String originalId = (originalPlaylist != null)
					? originalPlaylist.id : null;

			// Missing resource extras default to 0, which is passed straight to getStringArray.
			int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off; a null name with the flag set still reaches
			// savePlaylist, which rejects it with ERROR_SAVING.
			boolean shouldSave = "".equals(saveFileName) ? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			boolean shouldExpand = true;

			// With no loaded playlist there is nothing to expand, and the job ends with
			// ERROR_EXPANDING below.
			if (originalPlaylist == null) {
				shouldExpand = false;
			} else if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
			} else {
				Resources resources = getResources();

				if (resources != null) {
					expander = new Playlist.PlaylistExpander(
							originalPlaylist.id,
							originalPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(resId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(
								descriptionsId);
						String[] trackTypeKeys = resources.getStringArray(
								trackTypesId);

						// The expander receives the id and name in its constructor; the remaining
						// metadata is copied here so the expanded playlist keeps it.
						expander.description =
								originalPlaylist.description;
						expander.category = originalPlaylist.category;
						expander.author = originalPlaylist.author;
						expander.options = originalPlaylist.options;
						expandedPlaylist = expander.expand(files, titles,
								descriptions, trackTypeKeys).build();
					}
				}
			}
			// Checked after expand returns, because a cancel from onStartCommand can arrive while
			// expand is running.
			if (shouldExpand && (expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalId);
				return;
			}
			if (shouldExpand) {
				if (expandedPlaylist != null) {
					// Order matters: EXPANDED is stored, AudioService is notified, loadedPlaylist
					// is replaced and announced, and only then is the expanded playlist saved.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (shouldSave) {
						savePlaylist(expandedPlaylist, saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalId);
			}
		} /*expand*/ else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when nothing has been loaded or no
			// file name is given.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(getLoadedPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} /*save*/ else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here so a cancel takes effect while a queued job is still running.
		if (intent != null) {
			String action = intent.getAction();

			// This runs on the main thread, so it can mark the loader and expander while the
			// worker thread is still inside onHandleIntent; stopSelf then lets onDestroy cancel
			// whatever is left.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel included, for onHandleIntent, where a cancel
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
