/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, reporting each
 * outcome as a local broadcast and writing a status name to private SharedPreferences so other
 * components can poll it through readStatus and the is* helpers. onHandleIntent picks a branch by
 * action: load goes through loadPlaylist, expand rebuilds the static currentPlaylist from four
 * string-array resources with a Playlist.PlaylistExpander, and save passes currentPlaylist to
 * savePlaylist. currentPlaylist is set by successful load and expand broadcasts or by
 * setCurrentPlaylist, so expand and save need one of those first. Cancel intents are caught in
 * onStartCommand on the main thread, which flips volatile fields that the worker thread checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio489418_PlaylistManager extends IntentService {

    /**
     * Action names start with the string getActionPrefix returns; load, expand and save are
     * matched in onHandleIntent, while cancel is acted on in onStartCommand.
     */
    protected static final String ACTION_LOAD_PLAYLIST = "com.E.L.I.lab.dev3939.andapps052.Audio489418.PlaylistManager.action.LOAD";

    protected static final String ACTION_SAVE_PLAYLIST = "com.E.L.I.lab.dev3939.andapps052.Audio489418.PlaylistManager.action.SAVE";

    protected static final String ACTION_EXPAND_PLAYLIST = "com.E.L.I.lab.dev3939.andapps052.Audio489418.PlaylistManager.action.EXPAND";

    protected static final String ACTION_CANCEL_PLAYLIST = "com.E.L.I.lab.dev3939.andapps052.Audio489418.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process get it.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio489418.PlaylistManager.broadcast.PLAYLIST_LOADED";

    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio489418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps052.Audio489418.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    protected static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps052.Audio489418.PlaylistManager.broadcast.PLAYLIST_SAVED";

    protected static final String BROADCAST_PLAYLIST_ERROR = "com.E.L.I.lab.dev3939.andapps052.Audio489418.PlaylistManager.broadcast.ERROR";

    /**
     * Resource ids of string arrays read during expansion; a missing extra reads as 0.
     */
    protected static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID";

    protected static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID";

    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    protected static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID";

    protected static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds PlaylistStatus.name() of the status current when the broadcast was built.
     */
    protected static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS";

    /**
     * Only read when EXTRA_FILENAME is not the empty string.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrored to SharedPreferences by setStatus; onDestroy reads it to decide whether the loader
     * may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused for both loading and saving; onStartCommand and onDestroy mark it cancelled from
     * another thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared with AudioService callers
     * through the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio489418_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio489418_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * without any age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio489418_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio489418_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 makes loadPlaylist skip the staleness check, so an old file still loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return  intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this; onCreate runs before any intent reaches
        // onHandleIntent.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String filename;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set before validation so isLoading reports true as soon as handling starts.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // With a null filename the error broadcast carries no EXTRA_FILENAME.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over a loaded playlist: the result is dropped and
                    // currentPlaylist is left unchanged.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else {
                        // The status extra says why nothing was loaded: STALE, NOT_FOUND,
                        // or ERROR_LOADING, which includes a loader that failed.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever currentPlaylist holds; without a prior load or
                // setCurrentPlaylist it fails at once with ERROR_EXPANDING.
                playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // The id is kept so error broadcasts can name the playlist after the local
                    // variable is set to null.
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpansion;

                    // Only the empty string turns saving off here; a null filename with the save
                    // flag set reaches savePlaylist, which answers with ERROR_SAVING.
                    if ("".equals(filename))
                        saveAfterExpansion = false;
                    else
                        saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The playlist is set to null, so unless the expander field reports cancelled,
                    // the checks below send a second error broadcast with ERROR_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    }
                    else if (playlist != null) {
                        Resources r = getResources();

                        if (r == null)
                            playlist = null;
                        else {
                            // The expander receives id and name here and the remaining metadata
                            // just below, so the expanded playlist keeps the source playlist's
                            // identity.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander == null) {
                                playlist = null;
                            }
                            else {
                                // Resources.getStringArray throws Resources.NotFoundException for
                                // id 0 or any unknown id, and nothing here catches it.
                                final String[] playlistFiles = r.getStringArray(filesResId);
                                final String[] playlistTitles = r.getStringArray(titlesResId);
                                final String[] playlistDescriptions = r.getStringArray(descriptionsResId);
                                final String[] playlistTrackTypes = r.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.options = playlist.options;
                                // The four arrays feed expand, and build produces a new Playlist
                                // that replaces the local reference.
                                playlist = this.expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion discards the result even though build
                    // succeeded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else {
                            // Status is set first so isExpanding is false by the time listeners
                            // react; broadcastPlaylistExpanded also stores the result in
                            // currentPlaylist, so a following save writes the expanded playlist.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);

                            if (saveAfterExpansion)
                                savePlaylist(playlist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
                // the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // (onStartCommand handles the cancel action)
            }
        }
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or any IOException, with
     * status set to say which; on cancellation status stays LOADING and the caller sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null)
            return  null;
        try {
            // Taken before load, so the time spent reading does not add to the file's age.
            final long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // An early stop returns null; a failed read stores ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: maxAge 86400000 and a timestamp 25 hours old give 90000000 ms, more than
            // maxAge, so STALE; a timestamp in the future gives a negative age and is STALE too.
            final long ageInMillis = now - this.loader.timestamp;
            if (maxAge > 0L && (ageInMillis < 0L || ageInMillis > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return  null;
            }
            // The playlist is built only after the age check passes; currentPlaylist is set later,
            // by broadcastPlaylistLoaded.
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return  playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with an ERROR_SAVING broadcast and
     * writes nothing.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from loading; onDestroy leaves it running while status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null)
                return;
            try {
                // SAVED and its broadcast follow only when save returns without throwing.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * A null playlist sends nothing, and no error broadcast either.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Reads status at call time, so every caller sets status before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending for the same reason as in broadcastPlaylistLoaded.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
    }


// getters and setters
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance; the SharedPreferences copy serves static readers in
        // other components.
        this.status = status;
        // The preferences file name is the action prefix without its trailing dot, matching
        // readStatus; commit writes synchronously, so a poll right after sees the new value.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(ManagerStatusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Expansion counts as loading too.
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus status = Audio489418_PlaylistManager.readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return Audio489418_PlaylistManager.readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = Audio489418_PlaylistManager.readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return  currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps052.Audio489418.PlaylistManager.";
    }

    /**
     * Key shared by setStatus and readStatus in the same preferences file.
     */
    private static String ManagerStatusKey = "STATUS";

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must name the same file setStatus writes to, or readers always get UNKNOWN.
        SharedPreferences prefs = c.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        // Without a stored key the result is UNKNOWN; a stored name that matches no PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains(Audio489418_PlaylistManager.ManagerStatusKey))
            status = PlaylistStatus.valueOf(prefs.getString(Audio489418_PlaylistManager.ManagerStatusKey, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, so a save under way when the service
        // is destroyed can still finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so work already
        // running on the worker thread sees the cancel at its next check.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
