/*
 * Runs playlist work on IntentService's single worker thread: a load intent reads a playlist file,
 * an expand intent rebuilds the current playlist from string-array resources, and a save intent
 * writes the current playlist to a file. Results go out as local broadcasts. Every status change
 * is also committed to SharedPreferences, so the static query methods can report progress from any
 * component without a reference to the service. The static currentPlaylist is shared by all three
 * actions: load and expand replace it, and save writes whatever it holds. A cancel intent is
 * intercepted in onStartCommand and sets flags that the worker checks after a load or expansion
 * returns.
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

public class Audio106983_PlaylistManager extends IntentService {

    /**
     * Returned by getPrefix.
     */
    private static final String PROPERTY_PREFIX = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager.";
    /**
     * Preferences file that holds only the "STATUS" entry, shared between setStatus and the static
     * getStatus.
     */
    private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager";

    private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps052.Audio106983.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action and broadcast names, so senders and
     * receivers must use these constants rather than build the strings.
     */
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives one service instance and is read by the static getter without the
     * service running.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and read by the worker; it is only ever set to true here.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio106983_PlaylistManager() {
        super("Audio106983_PlaylistManager");
    }


    /**
     * A max age of 0 disables the freshness check in loadPlaylist, so an explicit load accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio106983_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. A cancelled prepare
     * leaves the status unchanged, so the caller still sees LOADING unless it detects
     * cancellation; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filePath, long cacheMaxAgeMillis) {
        // A fresh loader per call; it is kept in the field so a cancel on the main thread can mark
        // it CANCELLED while load runs.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Taken before the load so that the age reflects when the request began.
                long now = System.currentTimeMillis();
                playlistIo.load(this, filePath);
                if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                    if (playlistIo.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: now = 10000 and timestamp = 4000 give an age of 6000, which is stale
                // when the max is 5000. A negative age, meaning a timestamp in the future, also
                // counts as stale. A max of 0 or less skips the check.
                long ageMillisec = now - playlistIo.timestamp;
                if (cacheMaxAgeMillis > 0L && (ageMillisec < 0L || ageMillisec > cacheMaxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after the playlist has been built, so a status of FRESH always
                // has a playlist behind it.
                Playlist playlist = playlistIo.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // Caught before IOException, so a missing file reports NOT_FOUND instead of
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }


    /**
     * Reads the persisted status, so it reflects the last committed setStatus of any instance. It
     * returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getPrefix() {
        return PROPERTY_PREFIX;
    }


    /**
     * Lets other components seed the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null or empty path fails before any I/O. The error broadcast then carries no filename,
     * because broadcastError skips null values.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }
        // The loader is wrapped around the given playlist, and onDestroy leaves it running while
        // the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (playlistIo != null) {
            try {
                playlistIo.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast "playlist saved" message
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filePath);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filePath, null);
            }
        }
    }


    /**
     * Keeps the in-memory copy for broadcasts and onDestroy. commit writes synchronously, so a
     * static getStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * EXTRA_STATUS comes from the current status field, so callers call setStatus before this to
     * report the right failure.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filePath != null) {
            broadcast.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, not the instance field, so they work from a
     * context other than the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast path uses
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless a save is in progress. An active
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistIo != null) {
            if (playlistIo.isPending() || playlistIo.isRunning()) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default max age is 86400000 ms, which is one day.
                // createLoadIntent always supplies 0.
                final long cacheMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                if (filePath != null && !"".equals(filePath)) {
                    playlist = loadPlaylist(filePath, cacheMaxAgeMillis);
                    // Checked after loadPlaylist returns. A cancel that arrives during the load
                    // overrides whatever status loadPlaylist set and ends with an error broadcast,
                    // not a not-loaded one.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                // A null result here means NOT_FOUND, STALE or ERROR_LOADING, and the not-loaded
                // broadcast carries that status.
                if (playlist != null) {
                    // Store the loaded playlist and notify listeners
                    currentPlaylist = playlist;
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filePath);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    // Couldn't load playlist, notify listeners
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Captured once, so a concurrent setCurrentPlaylist does not change which playlist
                // is expanded mid-run.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist result = null;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // A missing resource id defaults to 0, which Resources cannot resolve, so
                    // getStringArray would throw.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string disables saving. A null filename still lets saveAfter
                    // be true, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist in the background
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies metadata from the source, then builds a new
                            // playlist from the four parallel resource arrays.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] sources = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] size_mime = res.getStringArray(typesResId);
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                expander.options = sourcePlaylist.options;
                                result = expander.expand(sources, titles, descriptions, size_mime).build();
                            }
                        }
                    }
                    // Checked before the result, so an expansion cancelled midway is reported as
                    // CANCELLED_EXPANDING even if it returned a partial result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the result, not the source playlist, and runs before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            // Replace the current playlist and notify listeners
                            currentPlaylist = result;
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker call, so the status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(result, filePath);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                }
                else {
                    // Expansion needs a playlist that was loaded or set earlier. Without one, the
                    // error broadcast carries no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and handles a null current playlist or filename
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super, so it is queued and later reaches
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
