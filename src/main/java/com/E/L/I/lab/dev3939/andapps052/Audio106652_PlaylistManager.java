package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand, save and cancel intents on one worker thread. Status is
 * saved to shared preferences so the static queries can read it from any context, and each result
 * is sent out as a broadcast.
 */
public class Audio106652_PlaylistManager extends IntentService {

    // Intent action used to cancel a running load or expansion.
    private static final String ACTION_CANCEL =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.action.CANCEL";
    // Intent action used to expand the current playlist from resource arrays.
    private static final String ACTION_EXPAND =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.action.EXPAND";
    // Intent action used to load a playlist from a file.
    private static final String ACTION_LOAD =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.action.LOAD";
    // Intent action for saving the current playlist.
    private static final String ACTION_SAVE =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.action.SAVE";
    /**
     * Static, so it is shared by every instance and by the static accessors. Load, expand and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;
    // Broadcast intent action indicating that the playlist finished expanding.
    public static final String PLAYLIST_EXPANDED =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast intent action indicating that the playlist finished loading.
    public static final String PLAYLIST_LOADED =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast intent action indicating that the playlist could not be loaded.
    public static final String PLAYLIST_NOT_LOADED =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast intent action indicating that the playlist was saved to a file.
    public static final String PLAYLIST_SAVED =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Name of this service's worker thread.
    private static final String PLAYLIST_MANAGER = Audio106652_PlaylistManager.class.getSimpleName();
    // Name of the preferences file holding the last status.
    private static final String STATUS_PREFS =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager";
    // Prefix of the intent actions of the PlaylistManager.
    public static final String ACTION_PREFIX =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.";
    // Broadcast intent action indicating that an error occurred during playlist handling.
    public static final String BROADCAST_ERROR =
            "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.ERROR";
    // Intent "extra" key for flagging whether to save the playlist after it's expanded.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = // boolean
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Intent "extra" key for the maximum age of a saved playlist file before it counts as stale.
    private static final String EXTRA_MAX_AGE_MILLISECS = // long
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Intent "extra" key for the resource identifier of a String array of the files in a
    // full playlist.
    private static final String EXTRA_FILES_RES_ID = // int
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID";
    // Intent "extra" key for the resource identifier of a String array of the title of each track
    // in a full playlist.
    private static final String EXTRA_TITLES_RES_ID = // int
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID";
    // Intent "extra" key for the resource identifier of a String array of a brief description of
    // each track in a full playlist.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = // int
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Intent "extra" key for the resource identifier of a String array of the type of each track
    // in a full playlist.
    private static final String EXTRA_TRACK_TYPES_RES_ID = // int
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Intent "extra" key for the name of the playlist file.
    private static final String EXTRA_FILENAME = // String
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME";
    // Intent "extra" key for the ID of a playlist received in a broadcast intent.
    public static final String EXTRA_PLAYLIST_ID = // String
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID";
    // Intent "extra" key for the status of an event broadcast by the PlaylistManager.
    public static final String EXTRA_STATUS = // String
            "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS";
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    // The current status of playlist handling.
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy may mark these as cancelled while the worker
     * thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    public Audio106652_PlaylistManager() {
        super(PLAYLIST_MANAGER);
    }

    /**
     * Passes a max age of 0, which turns off the stale check. Without the extra, onHandleIntent
     * falls back to 24 hours.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent out_intent = new Intent(ACTION_LOAD, null,
                context, Audio106652_PlaylistManager.class);
        out_intent.putExtra(EXTRA_FILENAME, filename);
        out_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return out_intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale or missing file, or hits an
     * IOException. Status is set for the stale, fresh, failed and exception cases. A cancel
     * without an exception leaves the caller's status in place.
     */
    private Playlist loadPlaylist(final String filename
            , final long max_age_millisecs) {
        PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN;
        Playlist current_playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the file is read, so the age counts from the start of the load.
                final long envisioned_time = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        final Playlist the_playlist;
                        final long modify_age = envisioned_time
                                - loader.timestamp;
                        if (max_age_millisecs > 0) {
                            // A save time in the future counts as stale. Example: with a max of
                            // 86400000 and a save 25 h ago, the age is 90000000, which is over the
                            // limit, so the status is STALE.
                            if ((modify_age < 0) || (modify_age > max_age_millisecs)) {
                                setStatus(PlaylistStatus.STALE);
                                return null;
                            }
                        }
                        the_playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        current_playlist = the_playlist;
                        AudioService.onPlaylistLoaded(the_playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                return current_playlist;
            } catch (final FileNotFoundException fnf_exc) {
                playlist_status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException io_e) {
                io_e.printStackTrace();
                playlist_status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlist_status);
        }
        return current_playlist;
    }

    /**
     * The stored value must be a PlaylistStatus name, as setStatus writes it. valueOf throws
     * IllegalArgumentException for any other string.
     */
    static PlaylistStatus getStatus(
            final ContextWrapper context) {
        PlaylistStatus current_status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs_status = context.getSharedPreferences(
                STATUS_PREFS, MODE_PRIVATE);
        if (prefs_status != null) {
            if (prefs_status.contains("STATUS")) {
                current_status =
                        PlaylistStatus.valueOf(prefs_status.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return current_status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist active_playlist) {
        currentPlaylist = active_playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context)
                == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also in isSaving, since an expansion may be followed by
     * a save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus playlist_status
                = getStatus(context);
        return ((playlist_status == PlaylistStatus.LOADING)
                || (playlist_status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus playlist_status
                = getStatus(context);
        return ((playlist_status == PlaylistStatus.SAVING)
                || (playlist_status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. A
     * successful save gives SAVED and PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist_to_save, final String filename) {
        if ((playlist_to_save == null) || (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist_to_save);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent_to_send;
            intent_to_send = new Intent();
            intent_to_send.setAction(PLAYLIST_SAVED);
            intent_to_send.addCategory(Intent.CATEGORY_DEFAULT);
            intent_to_send.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent_to_send);
        } catch (final IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so getStatus reads the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus playlist_status) {
        status = playlist_status;
        final SharedPreferences prefs_status
                = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs_status != null) {
            final SharedPreferences.Editor edit_prefs = prefs_status.edit();
            if (edit_prefs != null) {
                edit_prefs.putString("STATUS", playlist_status.name());
                edit_prefs.commit();
            }
        }
    }

    /**
     * Takes EXTRA_STATUS from the field, so call setStatus before this. Null arguments are left
     * out of the intent.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        final Intent intent_to_send;
        intent_to_send = new Intent();
        intent_to_send.setAction(BROADCAST_ERROR);
        intent_to_send.addCategory(Intent.CATEGORY_DEFAULT);
        intent_to_send.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent_to_send.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent_to_send.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent_to_send);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        final String action = workIntent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set first so isLoading already reports true while the extras are checked.
            setStatus(PlaylistStatus.LOADING);
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            final long max_age_millisecs
                    = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
                    , 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist loaded_playlist = loadPlaylist(filename, max_age_millisecs);
            // A cancel from any source overrides the status loadPlaylist set and is reported as
            // CANCELLED_LOADING.
            if ((cancelled)
                    || ((loader != null) && (loader.isCancelled()))
                    || ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loaded_playlist != null) {
                final Intent intent_to_send;
                intent_to_send = new Intent();
                intent_to_send.setAction(PLAYLIST_LOADED);
                intent_to_send.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers calling getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = loaded_playlist;
                intent_to_send.putExtra(EXTRA_FILENAME, filename);
                intent_to_send.putExtra(EXTRA_PLAYLIST_ID, loaded_playlist.id);
                broadcaster.sendBroadcast(intent_to_send);
                return;
            }
            // Null without a cancel: the status sent is STALE, NOT_FOUND or ERROR_LOADING.
            final Intent intent_to_send;
            intent_to_send = new Intent();
            intent_to_send.setAction(PLAYLIST_NOT_LOADED);
            intent_to_send.addCategory(Intent.CATEGORY_DEFAULT);
            intent_to_send.putExtra(EXTRA_STATUS, status.name());
            intent_to_send.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent_to_send);
            return;

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Flag an error if there is no playlist to expand.
            final Playlist playlist_to_expand = currentPlaylist;
            if (playlist_to_expand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlist_id = playlist_to_expand.id;
            Resources active_resources = null;
            Playlist fully_expanded_playlist = null;
            // A missing extra gives 0, which names no resource, and getStringArray throws
            // Resources.NotFoundException for it. All four arrays must be supplied.
            final int files_res_id
                    = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id
                    = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id
                    = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id
                    = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            boolean save_after_expansion = false;

            // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
            if (!("".equals(filename))) {
                save_after_expansion
                        = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_to_expand.id);
            } else if (playlist_to_expand != null) {
                if ((active_resources = getResources()) != null) {
                    // Keeps the id and creation time, plus the copied title, position, description
                    // and shuffle flag, so the expanded playlist stands in for the original.
                    expander
                            = new Playlist.PlaylistExpander(
                            playlist_to_expand.id,
                            playlist_to_expand.name);
                    if (expander != null) {
                        expander.author = playlist_to_expand.author;
                        expander.category = playlist_to_expand.category;
                        expander.description = playlist_to_expand.description;
                        expander.options = playlist_to_expand.options;
                        fully_expanded_playlist
                                = expander.expand(active_resources.getStringArray(files_res_id),
                                active_resources.getStringArray(titles_res_id),
                                active_resources.getStringArray(descriptions_res_id),
                                active_resources.getStringArray(track_types_res_id))
                                .build();

                    }
                }
            }
            // A cancel that arrives during expand() is only noticed here, after it returns.
            if ((expander != null) && expander.isCancelled()) {
                // if flagged as cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }

            if (fully_expanded_playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist, while currentPlaylist is replaced only
                // afterwards.
                AudioService.onPlaylistExpanded(fully_expanded_playlist);
                // Let the app know that the playlist has been expanded.
                final Intent intent_to_send;
                intent_to_send = new Intent();
                intent_to_send.setAction(PLAYLIST_EXPANDED);
                intent_to_send.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = fully_expanded_playlist;
                intent_to_send.putExtra(EXTRA_PLAYLIST_ID, fully_expanded_playlist.id);
                broadcaster.sendBroadcast(intent_to_send);
                if (save_after_expansion) {
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(fully_expanded_playlist, filename);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist_id);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist_to_save = currentPlaylist;
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist_to_save, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
            return;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work already
     * running on the worker thread. The cancel intent is still passed to super.
     */
    @Override
    public int onStartCommand(final Intent workIntent, final int flags, final int startId) {
        if (workIntent == null) {
            return super.onStartCommand(workIntent, flags, startId);
        }
        final String action = workIntent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels any loader or expander that
            // has started.
            stopSelf();
        }
        return super.onStartCommand(workIntent, flags, startId);
    }

}
