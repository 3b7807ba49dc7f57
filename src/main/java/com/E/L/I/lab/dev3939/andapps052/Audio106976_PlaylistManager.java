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

/** A background {@link IntentService} that loads, expands and saves playlists.
 * Uses {@link LocalBroadcastManager} to report loading, expansion and saving status.
 */
public class Audio106976_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string derives from this prefix, and getActionPrefix exposes it,
	 * so changing it changes every action that receivers filter on.
	 */
	private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.";
	/** <p>
	 * The play-list load intent action.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** <p>
	 * Prefix of the play-list status broadcast actions.
	 */
	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/** <p>
	 * The play-list loaded broadcast action.
	 */
	static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	/** <p>
	 * The play-list not loaded broadcast action.
	 */
	static final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_ACTION_PREFIX	+ "PLAYLIST_NOT_LOADED";
	/** <p>
	 * The play-list expanded broadcast action.
	 */
	static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	/** <p>
	 * The play-list saved broadcast action.
	 */
	static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	/** <p>
	 * The play-list error broadcast action (loading/expanding etc.).
	 */
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	/** <p>
	 * Status-providing Shared-Preference.
	 */
	private static final String STATUS_PREF = "com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager";
	/** <p>
	 * Key of the status record in {@link #STATUS_PREF}.
	 */
	private static final String STATUS_KEY = "STATUS";

	// == Intent extras ==
	/** <p>
	 * Name of the play-list file to load or save.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/** <p>
	 * The play-list ID.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/** <p>
	 * Status.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/** <p>
	 * Resource ID of a string array of play-list files.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/** <p>
	 * Resource ID of a string array of play-list titles.
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/** <p>
	 * Resource ID of a string array of play-list descriptions.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/** <p>
	 * Resource ID of a string array of play-list item types.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** <p>
	 * Maximum age (duration in milliseconds) before reloading a playlist
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/** <p>
	 * {@code true} if the play-list should be saved to {@link #EXTRA_FILENAME} once expanded.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// =======================
	/** <p>
	 * Status of the play-list loading/expansion/saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** <p>
	 * The current {@link Playlist} in use.
	 */
	private static Playlist loadedPlaylist;
	/** <p>
	 * Used to allow in-flight loads and expansions to be cancelled.
	 */
	private volatile boolean cancelled;
	/** <p>
	 * The Play-list loader which may be interrupted when a cancel intent arrives.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept in a field so a cancel intent or onDestroy can stop an expansion running on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/** <p>
	 * Broadcaster of play-list status.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService needs a no-argument constructor; the name labels its worker thread.
	 */
	public Audio106976_PlaylistManager() {
		super("Audio106976_PlaylistManager");
	}

	/** <p>
	 * Creates an intent that loads the given play-list.
	 *
	 * @param	context
	 * @param	filename
	 * @return   <tt>Intent</tt> for the supplied context and play-list.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio106976_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
		// old it is. Without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);// no age limit
		return intent;
	}

	/** <p>
	 * Helper method to load a Play-list.
	 *
	 * @param	filename
	 * @param	maxAge
	 * @return	the {@link Playlist} or {@code null} if a fresh play-list wasn't loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Stored in the field before opening so onStartCommand can mark it cancelled while open or
		// read is still running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long started = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed open returns null; only a failed one sets a status
				// (ERROR_LOADING), as the caller checks cancellation itself.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Age is measured from when loading began. With maxAge 86,400,000 and a timestamp
				// 90,000,000 ms earlier, the result is STALE. A future timestamp (negative age)
				// also counts as stale. The check applies only when maxAge > 0.
				final long age = started - loader.timestamp;
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told before the caller broadcasts LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** <p>
	 * Retrieves the current play-list status.
	 * 
	 * @param	context
	 * @return   a {@link PlaylistStatus} value (guaranteed non-{@code null})
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Reads the status persisted by setStatus, so other components can query it without
		// reaching this instance. It is UNKNOWN if nothing has been recorded.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPref = context
				.getSharedPreferences(Audio106976_PlaylistManager.STATUS_PREF,
						Context.MODE_PRIVATE);
		if (statusPref != null) {
			if (statusPref.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException for a stored name matching no
				// PlaylistStatus constant; setStatus stores status.name().
				status = PlaylistStatus
						.valueOf(statusPref.getString(STATUS_KEY, status.name()));
			}
		}
		return status;
	}

	/** <p>
	 * Returns {@link #ACTION_PREFIX}.
	 *
	 * @return   <tt>String</tt> standard action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** <p>
	 * Setter for {@link #loadedPlaylist}.
	 *
	 * @param	playlist
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** <p>
	 * Saves a play-list.
	 *
	 * @param	playlist
	 * @param	filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null or empty playlist or filename skips saving and falls through to ERROR_SAVING and
		// an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later cancel or onDestroy sees the saving
			// loader; onDestroy leaves it alone while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached both for invalid arguments and for an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** <p>
	 * Sets {@code this}-status AND {@link #STATUS_PREF} record in shared-storage
	 *
	 * @param	status
	 */
	private void setStatus(final PlaylistStatus status) {
		// commit() writes synchronously, so the persisted status is in place before any broadcast
		// that follows it.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}

	/** <p>
	 * Sends a play-list error broadcast.
	 *
	 * @param	name
	 * @param	playlistId
	 */
	private void broadcastError(final String name, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure kind from the current status, so callers must call setStatus
		// before this.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (name != null) {
			broadcast.putExtra(EXTRA_FILENAME, name);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/** <p>
	 * Retrieves the {@link Playlist} loaded by {@code this}.
	 * 
	 * @return   the <tt>Playlist</tt>
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * This and the two checks below read the persisted status, not this instance's field, so any
	 * component with a ContextWrapper can use them.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (PlaylistStatus.LOADING == playlistStatus 
				|| PlaylistStatus.EXPANDING == playlistStatus);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (PlaylistStatus.SAVING == playlistStatus 
				|| PlaylistStatus.EXPANDING == playlistStatus);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Let an in-flight save complete, otherwise stop the loader if it's active
		if ((this.status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// stop an active expansion
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			boolean saveAfterExpanding;
			Playlist playlist;
			Intent broadcast;
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports it while the load
				// runs.
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null test, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || 
							((this.loader != null) && loader.isCancelled()) || 
							 ((this.expander != null) && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Null here covers stale, not found and I/O errors; EXTRA_STATUS tells
						// receivers which status loadPlaylist left.
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);

				// Read once so every later step uses the same source playlist even if
				// setLoadedPlaylist replaces the static field meanwhile.
				final Playlist current = loadedPlaylist;
				if (current == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = current.id;

				// A missing extra yields 0, and getStringArray(0) throws
				// Resources.NotFoundException, so all four IDs must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}

				playlist = null;
				Resources resources = getResources();
				if (resources != null) {
					// Assigned to the field before expanding so a cancel can reach it.
					expander = new Playlist.PlaylistExpander(current.id,
							current.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources
								.getStringArray(descriptionsResId);
						final String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// Copied so the expanded playlist keeps the source's description, dates
						// and author.
						expander.description = current.description;
						expander.category = current.category;
						expander.author = current.author;
						expander.options = current.options;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}

				// Checked before the null test so cancellation is reported as CANCELLED_EXPANDING
				// even when expand returned a playlist.
				if ((expander != null) && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, not the source one.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later ACTION_SAVE
						// writes the expanded version.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED before
					// SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is loaded now. If none has been loaded it is null, which
				// savePlaylist reports as ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent handles queued intents
		// one at a time and would only see it after the running one finishes.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			// kill an in-flight load immediately
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// kill an in-flight expansion immediately
			if (expander != null) {
				expander.cancel();
			}
			// Stopping runs onDestroy, which cancels an active expansion and, unless status is
			// SAVING, an active loader.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
