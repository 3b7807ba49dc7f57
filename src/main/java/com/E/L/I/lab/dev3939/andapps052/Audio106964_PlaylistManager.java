/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand on the main thread. Each action
 * records its progress through setStatus, which writes the status to a volatile field and to a
 * private preferences file, so static helpers such as isLoading can read it from any
 * ContextWrapper. Results go out as local broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, the last carrying the status name. The static
 * currentPlaylist links the actions: expand and save both work on it, so a successful load or a
 * call to setCurrentPlaylist must come first.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in the background.
 * <p/>
 * Receives an intent to load, expand, or save a playlist,
 * handles the action in a separate thread,
 * and sends a broadcast upon completion
 * (or if an error occurs during the requested action).
 * <p/>
 * Stores the status of the most recent action in SharedPreferences.
 */
public class Audio106964_PlaylistManager extends IntentService {

    /**
     * Action to load a playlist from a local file.
     */
    private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.action.LOAD";
    /**
     * Action to expand a playlist, i.e. giving each track a title and description.
     */
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.action.EXPAND";
    /**
     * Action to save a playlist to a local file.
     */
    private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.action.SAVE";
    /**
     * Action to cancel loading or expanding a playlist.
     */
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.action.CANCEL";

    /**
     * Default maximum age of a playlist file to load.
     */
    private static final long MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY; // 86400000
    /**
     * Loader and expander are created on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread, hence volatile; loader is also reused for
     * saving, which onDestroy tells apart by the SAVING status.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Used to send local broadcasts.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set when a cancel action arrives.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so it must be set before either is sent. It starts as UNKNOWN for each
     * service instance, while the copy in preferences persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Most recently loaded/expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The name given to IntentService names its worker thread, on which onHandleIntent runs.
     */
    public Audio106964_PlaylistManager() {
        super("Audio106964_PlaylistManager");
    }

    /**
     * Creates an intent for action ACTION_LOAD (load a playlist from a local file)
     * for the given file, with no maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 turns off the age check in loadPlaylist, which applies only when maxAgeMilis >
        // 0; an intent without the extra would get the one-day default in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null,
                context,
                Audio106964_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param maxAgeMilis Don't load if the file is older than {@code maxAgeMilis} milliseconds
     *                    before the current system time.
     * @return the loaded playlist (an instance of the Playlist class), or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilis) {
        // Returns null on cancel, failure, stale file, missing file or I/O error; each case except
        // a plain cancel also stores a matching status, and a plain cancel leaves LOADING for
        // onHandleIntent to turn into CANCELLED_LOADING.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // This local status shadows the field; only values passed to setStatus reach the field
            // and preferences.
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            try {
                // The start time is taken before reading, so the age below is measured from when
                // the request began rather than after a slow read.
                long startTime = System.currentTimeMillis();
                // First read the file, including its last modified time.
                loader.load(this, filename);

                // Return null if the loader was cancelled or failed.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: startTime 200,000,000 and a file timestamp of 100,000,000 give an age
                // of 100,000,000 ms, above the one-day 86,400,000, so the file is STALE; a
                // timestamp later than startTime gives a negative age, also STALE. With
                // maxAgeMilis 0 neither test runs.
                long ageMilis = startTime - loader.timestamp;
                // Don't load the playlist if the file is too old.
                if (maxAgeMilis > 0 && (ageMilis < 0 || ageMilis > maxAgeMilis)) {
                    status = PlaylistStatus.STALE;
                    setStatus(status);
                    return null;
                } else {
                    // Then build the playlist.
                    playlist = loader.getPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);
                    // Pass the loaded playlist to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException fe) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    /**
     * Static so any ContextWrapper, not only this service, can read the status setStatus
     * committed; the preferences name and "STATUS" key must match setStatus. With no stored key
     * the result is UNKNOWN; a stored string naming no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager", MODE_PRIVATE);
        if (preferences != null ) {
            if (preferences.contains("STATUS")) {
                String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Prepend to actions in an {@code Intent} to identify them as actions for this service.
     */
    public static String getActionPrefix() {
        // Each ACTION_ constant is this prefix followed by "action." and a name, e.g. the prefix
        // plus "action.LOAD" gives ACTION_LOAD.
        return "com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist file to disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename ends with ERROR_SAVING and an ERROR
        // broadcast before any file is touched; a null filename just leaves the FILENAME extra
        // out.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set here too because expand-then-save calls this method directly, not through
        // ACTION_SAVE; while status is SAVING, onDestroy leaves the loader below running.
        setStatus(PlaylistStatus.SAVING);

        // A loader wrapping the given playlist does the writing and replaces any loader left from
        // an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);

            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the current status of this playlist manager in a preferences file.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first so broadcastError, which reads it, sees the new value; commit
        // writes synchronously, so static readers such as isLoading see the change once this
        // returns.
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, since the STATUS extra is the current field value; filename
     * and playlist ID extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        // Pass the status to the broadcast receiver.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static, so it is shared by every instance of the service in the process and outlasts a
     * single run of the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast sent from the worker
        // thread finds the manager set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding if still running.
        if (status != PlaylistStatus.SAVING) {
            // While status is SAVING the loader is the save loader and is left running; otherwise
            // a pending or running load is marked CANCELLED by setting its state directly.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle actions passed via {@code onStartCommand}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so loads,
        // expands and saves in this service never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check so isLoading reports true at once; a
                // null or empty filename then becomes ERROR_LOADING with an ERROR broadcast.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME");
                // Without the extra the one-day default applies; createLoadIntent always sends 0,
                // which means no age limit.
                long maxAgeMilis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", Audio106964_PlaylistManager.MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilis);
                // The cancel checks come before the result, so a cancel seen after loadPlaylist
                // returned a playlist still ends as CANCELLED_LOADING, with no PLAYLIST_LOADED
                // broadcast and no change to currentPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null playlist without a cancel means stale, not found, an I/O error or a
                    // loader failure; the status extra tells which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The field status here is the one loadPlaylist stored, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String expanderUUID = null;

                // Read once, so the whole expansion works on one playlist even if currentPlaylist
                // is replaced meanwhile.
                Playlist original = currentPlaylist;
                if (original != null) {
                    expanderUUID = original.id;

                    // A missing resource-ID extra gives 0, which getStringArray below rejects with
                    // Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null one does not: with the flag
                    // set, savePlaylist then receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist;
                    // cancelled is never cleared in this class, so after a cancel every later
                    // expand handled by this instance stops here.
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, original.id);
                        playlist = null;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Carry over the playlist's times and flag to the expander.
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.category = original.category;
                                expander.options = original.options;
                                // expand takes the four arrays read from the resource IDs, and
                                // build() yields the playlist that replaces currentPlaylist on
                                // success.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel from onStartCommand during expansion is checked after it, so even a
                    // built playlist is dropped with CANCELLED_EXPANDING and is neither handed to
                    // AudioService nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expanderUUID);
                        return;
                    }

                    if (playlist != null) {
                        status = PlaylistStatus.EXPANDED;
                        setStatus(status);
                        // The audio service receives the expanded playlist; currentPlaylist is
                        // then replaced with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get that
                        // before PLAYLIST_SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, expanderUUID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor ID.
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after its checks; a null currentPlaylist or
                // missing filename ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, which lets a cancel
     * reach a load or expand still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Cancel loading or expanding.
                if (loader != null) {
                    // The loader is marked cancelled even while it is saving, unlike in onDestroy.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super.onStartCommand below still queues the cancel intent, which onHandleIntent
                // then ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
