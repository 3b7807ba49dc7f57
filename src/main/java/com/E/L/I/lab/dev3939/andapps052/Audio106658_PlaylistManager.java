/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file
 * through a PlaylistLoader and checks its age, an expand intent builds a playlist from four
 * string-array resources with a PlaylistExpander, and a save intent writes the current playlist.
 * Each step records its PlaylistStatus both in the status field and in private shared preferences,
 * so the static helpers can read progress from any context, and outcomes are reported as local
 * broadcasts whose actions start with the action prefix. The static currentPlaylist is the input
 * to expand and save, so a load or expand must come first. Cancel intents are handled in
 * onStartCommand on the main thread, where they flag the loader or expander in use.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves {@link Playlist}
 * objects in the background and reports the results through local broadcasts. The last status
 * is also kept in shared preferences and can be read with {@link #getStatus(ContextWrapper)},
 * {@link #isLoading(ContextWrapper)}, {@link #isExpanding(ContextWrapper)} and
 * {@link #isSaving(ContextWrapper)}.
 */
public class Audio106658_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand and is what expand and save read.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing sets it back to false, so after a cancel every later load or expand in the same
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save and kept in a field so that onStartCommand and onDestroy
     * can reach the one in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by each expand; a cancelled expander left here also makes a later load in the same
     * instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcasts read it from here rather than from
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Every action and broadcast name below is this prefix plus a suffix.
     */
    private final static String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
    private final static String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
    private final static String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
    private final static String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED");
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
    private final static String BROADCAST_ERROR = ACTION_PREFIX.concat("broadcast.ERROR");
    /**
     * Extras use their own prefix, separate from the action prefix.
     */
    private final static String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX.concat("FILENAME");
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("MAX_AGE_MILLISECS");
    private final static String EXTRA_STATUS = EXTRA_PREFIX.concat("STATUS");
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("PLAYLIST_ID");
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("FILES_RES_ID");
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("TITLES_RES_ID");
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("DESCRIPTIONS_RES_ID");
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("TRACK_TYPES_RES_ID");
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("SAVE_AFTER_EXPANDING");
    private final static String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager";
    private final static String STATUS_PREF_KEY = "STATUS";
    // one day
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public Audio106658_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio106658_PlaylistManager");
    }

    /**
     * The max age is set to 0, which turns the staleness check in loadPlaylist off because that
     * check applies only to positive values; a load intent without this extra would fall back to
     * one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio106658_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets other classes build or match the same action and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; stored values come only from setStatus as enum
     * names, so valueOf finds a matching constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF_KEY)) {
            final String statusName = preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand can end by saving.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the service context, so it is set here; every broadcast below relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the work
        // already running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation checks.
            this.stopSelf();
        }

        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader belongs to a save and is left alone; otherwise a
        // loader that is pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() ||
                loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander!= null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so a null or empty filename goes LOADING
                // then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over any result: the service flag, the loader, or an
                    // expander still cancelled from an earlier expand all lead to
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist changes only on this successful path.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist already loaded; with none, ERROR_EXPANDING is
                // broadcast with no filename or id.
                final Playlist playlist1 = currentPlaylist;
                if (playlist1 != null) {
                    Playlist playlist = null;
                    final String playlistId = playlist1.id;
                    // Each id defaults to 0 when absent and is passed to getStringArray, so
                    // callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off; a missing filename passes this
                    // test, so the expanded broadcast is followed by ERROR_SAVING from
                    // savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                    } else {
                        if (playlist1 != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander gets the current playlist's id and name and below
                                // copies its description, author, category and options; only the
                                // tracks come from the resources.
                                expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descripions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = playlist1.description;
                                    expander.author = playlist1.author;
                                    expander.category = playlist1.category;
                                    expander.options = playlist1.options;
                                    playlist = expander.expand(files, titles, descripions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander takes precedence over a playlist it may still have
                    // built.
                    if (expander!= null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                            // Status goes to EXPANDED before the playlist is handed to
                            // AudioService and broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the current playlist here means a later save intent
                                // writes the expanded version.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        // Saving runs inside the same handler, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            if (ACTION_CANCEL.equals(action)) {
                // do nothing, handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
     * through a new loader and broadcasts the filename on success.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            final Context context = this;
            // Set again here because the expand path calls this method without the save handler's
            // own setStatus.
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field while status is SAVING, which makes onDestroy leave it
            // uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(context, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saveIntent);
                } catch (IOException e) {
                    // Write failures end as ERROR_SAVING with an error broadcast naming the file.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast carries the current status, so callers set the failure status first and
     * receivers tell failures apart by EXTRA_STATUS; a null filename or id is left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns a playlist only when loading finished unfailed, uncancelled and fresh; t is the
     * maximum age in milliseconds, and zero or less accepts any age.
     */
    private Playlist loadPlaylist(final String filename, final long t) {
        final Context context = this;
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against when the load began.
                final long now = System.currentTimeMillis();
                loader.load(context, filename);
                // If the loader was stopped, the result is null and the status stays LOADING; if
                // it failed, the result is null and the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadedAt = loader.timestamp;
                    final long age = now - loadedAt;
                    // With t = 86400000 and a timestamp 90000000 ms before now, age is 90000000 >
                    // t, so the result is STALE and null; a timestamp later than now gives a
                    // negative age and is also STALE.
                    if (t > 0 && (age < 0 || age > t)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch yields a playlist, and only this one tells AudioService
                        // about it.
                        playlist = loader.getPlaylist(context);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one because FileNotFoundException is
                // its subclass; a missing file ends as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Updates the field, then preferences; commit writes before returning on the worker thread, so
     * getStatus called elsewhere sees the new value right away.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
}
