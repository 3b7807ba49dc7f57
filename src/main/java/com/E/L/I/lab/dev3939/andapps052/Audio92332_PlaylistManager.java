/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each branch records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences under "STATUS", so the static readStatus
 * helpers can check progress from any context. A successful load or expand stores its result in
 * the static currentPlaylist, which later expand and save requests use as their input, so an
 * expand needs an earlier load or setCurrentPlaylist. Cancel requests are caught in onStartCommand
 * on the main thread, which flags the in-flight loader or expander, while onHandleIntent checks
 * those flags after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio92332_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance, since an IntentService stops once its queue is
     * empty; load and expand successes and setCurrentPlaylist write it, and expand and save read
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread; the same field holds the loader for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean  cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; broadcasts read their EXTRA_STATUS from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Doubles as the SharedPreferences file name and as the prefix of every action and broadcast
     * name.
     */
    private static final String PRE_NAME = "com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager";
    // Extras use a prefix without the "Audio92332" part
    private static final String EXTRA_PRE_NAME = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager";

    public Audio92332_PlaylistManager() {
        super("Audio92332_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the broadcast manager is
        // ready before the first send.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * PRE_NAME plus "." followed by suffixes such as "broadcast.PLAYLIST_LOADED" rebuilds the
     * private broadcast names below; the extras use EXTRA_PRE_NAME and do not share this prefix.
     */
    public static String getActionPrefix() {
        return PRE_NAME + ".";
    }

    /**
     * Returns UNKNOWN when there are no preferences or no "STATUS" key; setStatus stores name(),
     * which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences(PRE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These read the persisted value, so they report the last status any instance set, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * A save in progress is not flagged, so it runs to completion, while the expander is cancelled
     * whatever the status.
     */
    @Override
    public void onDestroy() {
        // Cancel any in progress loading or expanding
        if (status != PlaylistStatus.SAVING && playlistStorage != null)
            if (playlistStorage.isPending() || playlistStorage.isRunning())
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The value is in milliseconds despite the variable name; if the extra is absent
                // the limit is A_DAY, while createLoadIntent passes 0.
                long maxSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, A_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxSecs);
                    // The check comes after the load because a cancel can arrive on the main
                    // thread while it runs; the expander test also covers an expander left from an
                    // earlier expand in this instance.
                    if (   cancelled
                            || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            // We found the playlist on disk, so broadcast this fact
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only when the load succeeds and was
                            // not cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            // We couldn't load the playlist, so broadcast this fact
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist set, for example STALE when
                            // the file is three days old and the limit is one day, or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {  // broadcast this
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Build a new Playlist or modify an existing one
                Playlist playlist = null;
                // Base this off currentPlaylist
                Playlist basePlaylist = currentPlaylist;
                // Expansion needs a current playlist; without one it reports ERROR_EXPANDING with
                // neither filename nor id.
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // All four resource IDs are needed, because the default 0 is not a valid
                    // resource ID and getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test too; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // returns the new Playlist or null if none was created
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        playlist = null;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                playlistBuilder.category = basePlaylist.category;
                                playlistBuilder.author = basePlaylist.author;
                                playlistBuilder.description = basePlaylist.description;
                                playlistBuilder.options = basePlaylist.options;
                                playlist =
                                        playlistBuilder
                                                .expand(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // Check to see if it's been cancelled
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {  // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) { // success !
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the service and all its clients know the current playlist has changed
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            // We created the playlist, so broadcast this fact
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save reuses the expand filename and sets its own status and
                        // broadcast, so the final status becomes SAVED or ERROR_SAVING rather than
                        // EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {  // error !
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {  // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports ERROR_SAVING when there is no current playlist or the
                // filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist to disk
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives, not after earlier intents
     * finish, so a cancel can reach an operation already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // If there is an asynchronous operation in progress, cancel it
            if (playlistStorage != null)
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null) playlistBuilder.cancel();
            // We're done
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated first so broadcasts use the new value; commit writes the preference
     * synchronously on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences
                = getSharedPreferences(PRE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers call setStatus before this; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the playlist is stale, cancelled or failed, or when loading throws; on
     * cancellation the status stays LOADING and the caller reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // now is taken before the load, so the age does not include loading time. With
                // maxAge 86,400,000 and a timestamp 90,000,000 ms before now the age is too large,
                // so the result is STALE and null; a future timestamp gives a negative age, which
                // is also stale, and maxAge 0 turns the check off.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                long age = now - playlistStorage.timestamp;
                if (   !playlistStorage.isCancelled()  // cancelled
                        && !playlistStorage.hasFailed()) {
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Send message to the service to load this new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The loader is replaced by one that wraps the playlist, and the SAVING status keeps onDestroy
     * from flagging it; success returns early, and every other path falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (   playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static final String ACTION_LOAD =
            PRE_NAME + ".action.LOAD";

    /**
     * The intent names this class explicitly, so only this service receives it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio92332_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_EXPAND =
            PRE_NAME + ".action.EXPAND";


    private static final String ACTION_CANCEL =
            PRE_NAME + ".action.CANCEL";

    private static final String ACTION_SAVE =
            PRE_NAME + ".action.SAVE";

    /**
     * The broadcast names are private; receivers elsewhere rebuild them from getActionPrefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            PRE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PRE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PRE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PRE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PRE_NAME + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_PRE_NAME + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PRE_NAME + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PRE_NAME + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PRE_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PRE_NAME + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PRE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PRE_NAME + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PRE_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PRE_NAME + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds.
     */
    private static final long A_DAY = 1000L * 60 * 60 * 24;

    /**
     * Reads the same static field that load and expand successes write.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Lets callers provide the base for an expand or the playlist a save writes, without loading
     * it first.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
}
