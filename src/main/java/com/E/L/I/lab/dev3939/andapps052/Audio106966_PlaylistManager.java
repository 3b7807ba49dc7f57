/*
 * Runs playlist jobs on a background worker: loading a playlist from a file, expanding the current
 * playlist with tracks taken from string-array resources, and saving a playlist to a file. Each
 * request arrives as an Intent and is handled by onHandleIntent, one at a time. A CANCEL intent is
 * also caught in onStartCommand on the main thread, so it can flag the job that is running. Every
 * change of state passes through setStatus, which keeps it in a volatile field and in private
 * SharedPreferences that the static isLoading, isSaving and isExpanding helpers read. Results go
 * out as local broadcasts, and the last loaded or expanded playlist stays in a static field shared
 * by every instance.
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

/**
 * As an IntentService, its onHandleIntent runs on a worker thread, while onStartCommand and
 * onDestroy run on the main thread.
 */
public class Audio106966_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names below begin with this prefix, while the extra keys use a shorter
	 * prefix without the Audio106966 part.
	 */
	private static final String PACKAGE_PREFIX = "com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.";
    /**
     * Preferences file that holds only the STATUS key, written by setStatus and read by getStatus,
     * so other components can check progress without binding to the service.
     */
    private static final String PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcasts report this in-memory copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent on the main thread and never reset to false, so it stays set for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives a single service instance; EXPAND and SAVE read it, while
	 * LOAD, EXPAND and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy may mark it CANCELLED from the
	 * main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns null on cancellation, failure, staleness or an exception, and the status set here
     * tells which; only a fresh load produces a playlist.
     */
    private Playlist loadPlaylist(String filename, long cutoffAgeInMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();

        if (storage != null)
            try {
                // Taken before the load, so time spent reading the file does not count towards the
                // file's age.
                long currentTimeInMillis = System.currentTimeMillis();

                storage.load(this, filename);
                // Returns null here; a failed load sets ERROR_LOADING first, while a cancelled
                // one leaves the caller's LOADING status in place.
                if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (storage.isCancelled() || storage.hasFailed())
                    return null;

                long fileAgeInMillis = currentTimeInMillis - storage.timestamp;
                // A cutoff of 0 or less turns the check off. With the one-day default of 86400000
                // ms, a file 90000000 ms old is STALE, and so is one whose timestamp lies in the
                // future, giving a negative age.
                if (cutoffAgeInMillis > 0 && (fileAgeInMillis < 0l || fileAgeInMillis > cutoffAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = storage.getPlaylist(this);

                // FRESH is stored before AudioService is told, so a status query made from that
                // callback already sees the success.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Sets the maximum age to 0, so loads started through this helper skip the staleness check,
     * while an intent without the extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.action.LOAD", null, context, Audio106966_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the stored text is always written by setStatus
     * from name(), which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences mSettings = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (mSettings != null && mSettings.contains(STATUS))
            status = PlaylistStatus.valueOf(mSettings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

	public Audio106966_PlaylistManager() {
        super("Audio106966_PlaylistManager");
	}

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    static boolean isExpanding(ContextWrapper cw) {
        if (getStatus(cw) == PlaylistStatus.EXPANDING)
            return true;

        return false;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        switch (status) {
            case LOADING:
            case EXPANDING:
                return true;
        }

        return false;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        switch (status) {
            case SAVING:
            case EXPANDING:
                return true;
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
		}

		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
        // While the status is SAVING, the storage is left alone, so a save in progress is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING)
            if (storage != null && (storage.isRunning() || storage.isPending()))

                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so even a bad request briefly
                // shows as loading.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME");
                long cutoffAgeInMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename sends a general ERROR broadcast, not
                // PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, cutoffAgeInMillis);

                // Because && binds tighter than ||, this is true if the service flag, the loader
                // or the expander was cancelled; it then replaces whatever status loadPlaylist
                // set.
                if (cancelled || (storage != null && storage.isCancelled() || expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
                        playlistLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason, for example STALE, NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }

                return;
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a local snapshot, so a setCurrentPlaylist call made during expansion
                // does not change the playlist being expanded.
                Playlist snapshotPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (snapshotPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = snapshotPlaylist.id;
                // All four resource ids must be supplied; the default 0 is not a valid resource id
                // for getStringArray.
                final int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off, but a missing one passes this test and then
                // makes savePlaylist report ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel that arrived before expansion began skips the resource reads entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, snapshotPlaylist.id);
                } else if (snapshotPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so that a CANCEL handled on the main thread can reach
                        // the running expander.
                        expander = new Playlist.PlaylistExpander(snapshotPlaylist.id, snapshotPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The constructor takes only id and name, so the remaining metadata is
                            // copied across by hand before expanding.
                            expander.description = snapshotPlaylist.description;
                            expander.author = snapshotPlaylist.author;
                            expander.category = snapshotPlaylist.category;
                            expander.options = snapshotPlaylist.options;
                            expandedPlaylist = expander.
                                    expand(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                // A cancellation during expansion outranks any result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, even though currentPlaylist is replaced
                    // only below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, as in LOAD, so receivers see the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                    }

                    // The save runs in the same job, so the status goes from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist has been
                // loaded or expanded yet.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME"));
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
		}
	}

    /**
     * Writes the playlist through a new loader that wraps it, stored in the field, and broadcasts
     * PLAYLIST_SAVED on success or ERROR on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
                return;

            try {
                storage.save(this, filename);
                // SAVED is set only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(playlistSavedIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and persists it; commit is synchronous, so the stored value is
     * on disk before any following broadcast is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences statusSettings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusSettings != null) {
            SharedPreferences.Editor statusSettingsEditor = statusSettings.edit();
            if (statusSettingsEditor != null) {
                statusSettingsEditor.putString(STATUS, status.name());
                // A receiver that calls getStatus when the broadcast arrives therefore reads the
                // status that came with it.
                statusSettingsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status first, as every call site
     * in this class does; the filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
