/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. A load reads a stored playlist and accepts it only if it
 * is recent enough; an expand rebuilds the shared current playlist from four string-array
 * resources; a save writes it out. The current playlist lives in a static field that all three
 * actions and the static accessors share. Each step records a status both in a volatile field and
 * in shared preferences, so other components can query it through readStatus. A cancel request is
 * handled as soon as it arrives, ahead of the queue, and flags the work in progress.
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

public class Audio174617_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * A max age of 0 tells loadPlaylist to accept the stored playlist whatever its age, so intents
	 * built here never yield STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio174617_PlaylistManager.class);
		intent.putExtra(Audio174617_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio174617_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The prefix is shared by the ACTION_ and BROADCAST_ names but not by the EXTRA_ keys, whose
	 * package path lacks the Audio174617 segment.
	 */
	public static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.";
	}

 	/**
 	 * Static so that every service instance and the static accessors see the same playlist, since
 	 * IntentService instances come and go between requests.
 	 */
 	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onHandleIntent writes these fields on the worker thread, while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio174617_PlaylistManager() {
		super("Audio174617_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, playlistLoader holds the saving loader created in savePlaylist,
		// so it is left running instead of being marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The loader and expander are checked as well as the flag, so a cancel that
					// lands on either object during this request is also seen as cancelled.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before broadcasting, so a receiver that
								// calls getCurrentPlaylist gets the new one.
								Audio174617_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status says why: STALE, NOT_FOUND, or ERROR_LOADING, also when the
							// loader reported failure.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio174617_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes through, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlistExpanded;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlistExpanded = null;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// Missing resource extras default to 0, which is passed straight
								// to getStringArray.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.options = playlist.options;
								playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlistExpanded = null;
							}
						} else {
							playlistExpanded = null;
						}
					} else {
						playlistExpanded = null;
					}
					// This early return skips the EXPANDED broadcast, so a cancelled expansion
					// never replaces currentPlaylist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; the static playlist is swapped and receivers
						// are notified only afterwards.
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Audio174617_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio174617_PlaylistManager.currentPlaylist = playlistExpanded;
							broadcast.putExtra(Audio174617_PlaylistManager.EXTRA_PLAYLIST_ID, playlistExpanded.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlistExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio174617_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Null checks are left to savePlaylist, which turns a missing playlist or filename
				// into ERROR_SAVING plus an error broadcast.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent joins the worker queue, so a
		// cancel takes effect while an earlier request is still running instead of waiting behind
		// it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The CANCEL intent is still queued by super, and onHandleIntent then ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

 	/**
 	 * Returns the playlist only when loading succeeds and it passes the age test; in every other
 	 * case it returns null with the reason left in status.
 	 */
 	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before loading starts, so a cancel arriving from onStartCommand or
		// onDestroy can reach this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long startTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed open returns null; a cancel leaves status at LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Only a failure is stored, as ERROR_LOADING
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, with a max age of 1000 a timestamp 500 ms before the start
					// gives 500 and FRESH, while 1500 ms gives STALE; a timestamp later than the
					// start gives a negative difference and is STALE unless the max age is 0 or
					// less.
					final long timeDiffMillisecs = startTimeMillisecs - playlistLoader.timestamp;
					// A non-positive max age accepts the stored playlist regardless of its age
					if (maxAgeMillisecs <= 0 || (timeDiffMillisecs >= 0 && timeDiffMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only on the fresh path.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Shared by ACTION_SAVE and by expand-then-save, which is why it sets SAVING itself.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field's previous loader, which lets onDestroy recognise that a save is
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				} catch (final IOException e) {
					e.printStackTrace();
					// Handled below
				}
			}
		}
		// The flag becomes true only after save returns, so invalid arguments and IOException both
		// end here with ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The volatile field serves this instance, and the preference serves readStatus callers
	 * elsewhere, even after this service is destroyed.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus sees the new value at once.
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			final String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * The extra carries the status field as it stands now, so callers must run setStatus before
	 * this to report the right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// The filename and id extras are added only when non-null, so receivers must expect either
		// one to be missing.
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that the next expand or save will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio174617_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last value any instance wrote, not
	 * live work.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True only while a load or expand is in progress; FRESH, EXPANDED and the error states all
	 * return false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus tempStatus = readStatus(context);
		return tempStatus == PlaylistStatus.LOADING
				|| tempStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during the save step of an expand-then-save, because savePlaylist sets SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus tempStatus = readStatus(context);
		return tempStatus == PlaylistStatus.SAVING
				|| tempStatus == PlaylistStatus.EXPANDING;
	}

}
