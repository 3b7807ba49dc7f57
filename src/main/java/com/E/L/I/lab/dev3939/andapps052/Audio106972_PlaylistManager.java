/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread and reports each outcome through local broadcasts. Every status change goes both to a
 * volatile field and to shared preferences, so the static query helpers can read the state from
 * other components. LOAD stores its result in the static loadedPlaylist. EXPAND and SAVE then read
 * that field, so a load must come first. EXPAND builds a new playlist from four string-array
 * resources, puts it back in the static field and can save it. CANCEL is handled on the main
 * thread in onStartCommand: it sets a flag and cancels the current loader or expander, and
 * onHandleIntent checks for that once the work returns.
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

public class Audio106972_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.action.LOAD";
    /**
     * Evaluates to 86,400,000 ms (one day), which still fits in int arithmetic. It is used only
     * when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 3600 * 1000 * 24 * 1;
    public static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   = "com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_NOT_LOADED     = "com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED       = "com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_LOADED         = "com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED          = "com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR          = "com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME           = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS  = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID       = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID      = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID        = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS        = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread. setStatus keeps the preferences copy in step with this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the latest loader, or the saver built by savePlaylist, and is replaced on every load
     * and save. onStartCommand and onDestroy write its state from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand writes this flag, so once set it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance between intents. LOAD and EXPAND write it,
     * while EXPAND, SAVE and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio106972_PlaylistManager()
    {
        super("Audio106972_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist only compares ages when
     * maxAgeMillisecs is above 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(Audio106972_PlaylistManager.ACTION_LOAD, null, context, Audio106972_PlaylistManager.class);
        result.putExtra(Audio106972_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio106972_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }



    /**
     * Returns null whenever the file is stale, missing, failed or cancelled, and sets the matching
     * status except on a cancel. On success it sets FRESH and hands the playlist to AudioService
     * before the caller broadcasts anything.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // create a context-free loader
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null)
        {
            try {
                // The time is read before the load, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(Audio106972_PlaylistManager.this, playlistFileName);

                // If the loader ends cancelled or failed without throwing, playlist stays null; a
                // cancel leaves the caller's status as it is, a failure sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    long lastModified = playlistStore.timestamp;
                    long elapsed = now - lastModified;
                    // Example: with maxAge 86,400,000 and a timestamp two days old, elapsed is
                    // 172,800,000, which exceeds the limit, so the status becomes STALE. A
                    // timestamp in the future gives a negative elapsed and is also treated as
                    // stale.
                    if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * for any stored text that is not a PlaylistStatus name, and only setStatus writes this key
     * here.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        return result;

    }

    public static String getPreferencesName() {
        return "com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist newPlaylist)
    {
        loadedPlaylist = newPlaylist;
    }

    /**
     * A null or empty name, or a null playlist, is rejected with ERROR_SAVING before anything is
     * written. Otherwise the status goes SAVING then SAVED, and BROADCAST_SAVED carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        if ((playlist == null) || (playlistFileName == null) || "".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Assigning the saver to playlistStore makes it visible to cancel. onDestroy, however,
        // leaves it alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, playlistFileName);

                setStatus(PlaylistStatus.SAVED);

                // broadcast that playlist has been saved
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this one sees the new
     * value. It blocks, which is tolerable because every call comes from onHandleIntent on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // save status to preferences
        SharedPreferences preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.Audio106972.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putString("STATUS", newStatus.name());
                    editor.commit();
                }
            }
        }

    /**
     * The status extra is read from the field at the moment of sending, so each caller sets the
     * failure status immediately before calling this, as every call site does.
     */
    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(Audio106972_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so this works from any component without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean result;
        result = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        boolean result;
        PlaylistStatus ps = getStatus(contextWrapper);
        // EXPANDING also counts as loading.
        result = ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        boolean result;
        PlaylistStatus ps = getStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand can end in a save.
        result = ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active save is not interrupted. A pending or running loader is marked CANCELLED in
        // either branch.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } else if (playlistStore.isRunning())
            {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whether it is running or still pending.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning()) {
                playlistExpander.cancel();
            } else if (playlistExpander.isPending()) {
                playlistExpander.cancel();
                }
        }

            super.onDestroy();
        }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        // IntentService calls this on a single worker thread, one queued intent at a time.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so isLoading reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName  = intent.getStringExtra(Audio106972_PlaylistManager.EXTRA_FILENAME);
                final long
                        maxAgeMillisecs = intent.getLongExtra(Audio106972_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing filename ends the request with an error broadcast and no load attempt.
                if ((playlistFileName == null) || "".equals(playlistFileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

                // Checked after the load returns. A cancel from any of these three sources is
                // reported as CANCELLED_LOADING rather than as not loaded.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                // broadcast that playlist has been loaded
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast;
                        broadcast = new Intent();
                        broadcast.setAction(Audio106972_PlaylistManager.BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before sending, so a receiver that calls
                        // getLoadedPlaylist sees this playlist.
                        Audio106972_PlaylistManager.setLoadedPlaylist(playlist);
                        broadcast.putExtra(Audio106972_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                        String playlistId = playlist.id;
                        broadcast.putExtra(Audio106972_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                else
                {
                    Intent broadcast;
                    broadcast = new Intent();
                    broadcast.setAction(Audio106972_PlaylistManager.BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here can be STALE, NOT_FOUND or ERROR_LOADING, also when the
                    // loader failed without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(Audio106972_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcast);
                    }
            }

            else if (ACTION_EXPAND.equals(action)) {
                // The EXTRA_FILENAME here names the target for an optional save, not a source to
                // load from.
                setStatus(PlaylistStatus.EXPANDING);

                // Playlist to expand is already assigned (by load).
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                Playlist expandedPlaylist = null;
                //expand playlist
                int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFileName = intent.getStringExtra(Audio106972_PlaylistManager.EXTRA_FILENAME);

                // after expanding, save?  Only if requested and the filename is not empty.
                boolean saveAfterExpanding = (!("".equals(playlistFileName))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {

                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source playlist's id and name, and the next
                        // lines copy its remaining attributes across.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(resIdFiles);
                            String[] titles = resources.getStringArray(resIdTitles);
                            String[] descriptions = resources.getStringArray(resIdDescriptions);
                            String[] trackTypes = resources.getStringArray(resIdTrackTypes);

                            // set playlist attributes;
                            playlistExpander.category = playlist.category;
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.options = playlist.options;

                            // The four arrays are passed in the same order as their resource
                            // extras, and build() produces the finished playlist.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion wins over any result the expander produced.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // broadcast that playlist has been expanded and loaded
                if (expandedPlaylist != null) {
                    // On success AudioService is notified first. The static playlist is then
                    // replaced, so a later SAVE writes the expanded version, and an optional save
                    // follows, moving the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast;
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                    }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    }

                }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever loadedPlaylist holds, either the loaded or the expanded
                // playlist. If nothing has been loaded, savePlaylist gets null and reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // save the expanded playlist
                Playlist playlist = loadedPlaylist;
                String playlistFileName = intent.getStringExtra(Audio106972_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
                }

            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
                }

        }
    }

    /**
     * This runs on the main thread for every start request, before the intent is queued, so a
     * cancel takes effect while an earlier intent is still running on the worker thread. The
     * cancel intent is still passed to super and queued, where onHandleIntent ignores it. stopSelf
     * leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
                }
            }

        return super.onStartCommand(intent, flags, startId);
        }
}
