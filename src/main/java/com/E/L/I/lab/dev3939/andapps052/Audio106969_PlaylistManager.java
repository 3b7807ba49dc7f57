/*
 * Loads, expands and saves playlists on the IntentService worker thread, recording progress as a
 * PlaylistStatus in SharedPreferences and reporting each outcome through local broadcasts. Callers
 * send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent handles the first three one at a time,
 * while onStartCommand acts on CANCEL at once by flagging the loader and expander the worker is
 * using. The static loadedPlaylist carries state between requests: LOAD fills it, EXPAND reads and
 * replaces it, and SAVE writes it. A LOAD (or setLoadedPlaylist) must therefore come before
 * EXPAND, and EXPAND before saving an expanded version.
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

public class Audio106969_PlaylistManager extends IntentService {

    /**
     * The action, extra and preference prefixes are not all the same string, so receivers must
     * match against these constants rather than rebuilding the names.
     */
    private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.";
    private static final String PREFS_NAMESPACE = "com.E.L.I.lab.dev3939.andapps052.Audio106969.PlaylistManager";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /** time limit after which a cached playlist should no longer be regarded as fresh (if <=0, use any age): */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Key under PREFS_NAMESPACE that readStatus reads, letting other components query progress
     * without holding a reference to the service.
     */
    private static final String K_STATUS = "STATUS";
    /**
     * In-memory copy of the last status set. It is read on the main thread in onDestroy and put
     * into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance while the process lives. It is handed from
     * LOAD to EXPAND to SAVE.
     */
    private static com.E.L.I.lab.dev3939.andapps052.Playlist loadedPlaylist;
    /**
     * Written on the worker thread and touched from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset for this instance, so later requests handled by
     * the same instance also see it.
     */
    private volatile boolean cancelled;

    public Audio106969_PlaylistManager () {
        super("Audio106969_PlaylistManager");
    }

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    /**
     * A maxAge of 0 turns off the freshness check in loadPlaylist. Without this extra,
     * onHandleIntent falls back to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio106969_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // don't check time
        return i;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(K_STATUS))
            status = PlaylistStatus.valueOf(
                    prefs.getString(K_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        return status;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist () {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist (Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so only a load-side loader is
        // marked cancelled. The expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {  // i.e. doesn't just re-write existing playlist
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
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
                // With no extra, maxAge is 86,400,000 ms (24 h). A value of 0 or less accepts any
                // age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // 24h

                // A null or empty name is reported as ERROR_LOADING before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load playlist from disk
                Playlist p = loadPlaylist(filename, maxAge);
                // Checked after loading returns because a CANCEL can arrive on the main thread
                // while load runs. The expander from an earlier EXPAND is checked too.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) {
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // expand the loaded playlist
                Playlist p = loadedPlaylist;
                String playlistId = null;
                if (p != null) {
                    playlistId = p.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four array resource IDs are needed. An ID left at the default 0 makes
                // Resources.getStringArray throw Resources.NotFoundException.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename)
                        ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                // A cancel that arrived before this point skips expansion, leaving expanded null.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                } else {
                    expanded = expandPlaylist(p, filesId, titlesId, descriptionsId, trackTypesId);
                }

                // Checked after expandPlaylist returns because the main thread may cancel the
                // expander while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before broadcast receivers
                    // are.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;  // again so that we can save the expanded version
                        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds at this moment, expanded or not.
                // savePlaylist handles a missing playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on failure, cancellation, a stale file or a missing file, with the reason left
     * in status.
     */
    private Playlist loadPlaylist (String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return p;
        try {
            // Captured before load, so the time spent reading is not counted in the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return p;

            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds maxAge, so the result is STALE and null. A timestamp in the future gives a
            // negative age and is also STALE.
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                p = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so onDestroy (which skips it while
     * SAVING) and CANCEL refer to the save. Every path except the early return on success ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The four string arrays are passed to expand side by side. The metadata copied from the
     * partial playlist carries over into the built result. Returns null when there is no partial
     * playlist or no Resources.
     */
    private Playlist expandPlaylist (
            Playlist partialPlaylist, int filesId, int titlesId, int descriptionsId,
            int trackTypesId
    ) {
        Playlist playlist = null;
        if (partialPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
                // Assigned to the field before the arrays are read, so a CANCEL arriving during
                // expansion can reach it.
                expander = new Playlist.PlaylistExpander(
                        partialPlaylist.id, partialPlaylist.name
                );
                if (expander == null)
                    return playlist;
                String[] files = res.getStringArray(filesId);
                String[] titles = res.getStringArray(titlesId);
                String[] descriptions = res.getStringArray(descriptionsId);
                String[] trackTypes = res.getStringArray(trackTypesId);
                expander.description = partialPlaylist.description;
                expander.author = partialPlaylist.author;
                expander.category = partialPlaylist.category;
                expander.options = partialPlaylist.options;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new value as soon as
     * this returns. Every call comes from the worker thread.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(K_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is the current status, so callers set the status first. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

}
