/*
 * Runs playlist loading, expansion and saving as background jobs, each picked by an intent action
 * and reported through local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE one at a
 * time on the IntentService worker thread. onStartCommand reacts to CANCEL as soon as it is
 * delivered and flags whatever loader or expander the worker is using. Every step records its
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through readStatus and the is helpers. A loaded or expanded playlist lands in a static field
 * that EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist call must come before them.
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

public class Audio174611_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
     * while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared here, so it also stops later LOAD and EXPAND jobs
     * handled by this same service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it, so setStatus must
     * run before any broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance and thread: LOAD and EXPAND replace it, and EXPAND and SAVE use it
     * as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Only assigned in onCreate, so the broadcast helpers must not run before the service has been
     * created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps052"
            + ".Audio174611.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps052"
            + ".Audio174611.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps052"
            + ".Audio174611.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps052"
            + ".Audio174611.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps052"
            + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps052"
            + ".PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps052"
            + ".PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps052"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps052"
            + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps052"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps052"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps052"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps052"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The prefix with its trailing dot removed, so the preferences file name ends in
     * "PlaylistManager" rather than "PlaylistManager.".
     */
    private static final String PREFS_NAME = getPrefix().substring(0,
            getPrefix().length() - 1);
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +
            "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() +
            "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() +
            "broadcast.ERROR";

    public Audio174611_PlaylistManager() {
        super(Audio174611_PlaylistManager.class.getSimpleName());
    }

    /**
     * Puts a max age of 0 in the intent, which switches off the staleness check in loadPlaylist;
     * without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio174611_PlaylistManager
                .class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader ends
     * cancelled or failed. When cancelled the status is left as the caller set it; when failed
     * it is set to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxHours) {
        Playlist playlist = null;
        PlaylistStatus status;

        // A new loader per call is kept in the field so a CANCEL arriving during load can mark
        // this exact instance as cancelled.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began and not from when it ended.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxHours 86,400,000 and a file timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE.
                    long age = now - playlistFile.timestamp;
                    // A non-positive limit disables the age check; a negative age counts as stale.
                    if (maxHours > 0L
                            && (age < 0L || age > maxHours)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistFile.getPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);
                    // AudioService is notified only on a fresh, complete load; stale, failed and
                    // cancelled loads skip it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status
                    .name()));
        }
        return status;
    }

    /**
     * The same text is also written out literally in the ACTION_ constants, so changing it here
     * does not rename the actions.
     */
    public static String getPrefix() {
        return "com.E.L.I.lab.dev3939.andapps052.Audio174611.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Null, an empty filename or a missing playlist is reported as ERROR_SAVING plus an error
     * broadcast without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field means a later CANCEL or onDestroy targets this save loader;
        // onDestroy skips it while status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a status read right after this call from another component
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the error status first and then
     * broadcast.
     */
    private void broadcastError(String filename, String existingPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (existingPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, existingPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context, including
     * when no instance of this service is alive.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio174611_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled on teardown, but a save in progress is left alone
        // so the file is not cut short.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() ||
                    playlistFile.isRunning()) {
                playlistFile.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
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
                // The default of 24 hours in milliseconds applies only when the intent lacks the
                // extra; createLoadIntent always supplies it.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the result is used, so a load that finished just as CANCEL
                    // arrived is still reported as cancelled, even with a playlist in hand.
                    if (cancelled ||
                            playlistFile != null &&
                                    playlistFile.isCancelled() ||
                            expander != null &&
                                    expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success; a stale or missing
                            // file leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Not-loaded covers stale, not found and read errors; the status extra
                        // tells receivers which one it was.
                        Intent broad = new Intent();
                        broad.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broad.addCategory(Intent.CATEGORY_DEFAULT);
                        broad.putExtra(EXTRA_STATUS, status.name());
                        broad.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broad);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                // Taken once into a local, so the expansion works on one consistent playlist even
                // if the static field changes meanwhile.
                Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String existingPlaylistId = p.id;
                // All four resource ids must be supplied; a missing one stays 0, which
                // getStringArray rejects by throwing Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still honours the extra and
                // then fails in savePlaylist with ERROR_SAVING.
                saveAfterExpanding = ("".equals(filename))
                        ? (false)
                        : (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // Only catches a CANCEL that arrived before expansion started; one arriving during
                // expand is caught by the expander check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                }
                if (p != null) {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(p.id, p.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // Metadata is copied from the source playlist, so the expanded
                            // playlist keeps its id, name, category, description, options and
                            // author.
                            expander.category = p.category;
                            expander.description = p.description;
                            expander.options = p.options;
                            expander.author = p.author;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null &&
                        expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                }
                // Status is set to EXPANDED before the broadcast, and a follow-up save then moves
                // it on to SAVING and SAVED or ERROR_SAVING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; doing it here too makes the status
                // reflect the job even before the null checks run.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service after the current job; its onDestroy then cancels any
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
