/*
 * Runs playlist load, expand and save requests as an IntentService. onHandleIntent handles one
 * queued intent at a time on a worker thread, while onStartCommand sees a cancel intent as soon as
 * it arrives and marks the running loader or expander cancelled. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so the static getStatus
 * and is… helpers can report progress to other components. Results go out as local broadcasts, and
 * failures go through broadcastError, which reads the status set just before it. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later expand and save intents
 * work on, so a load or setCurrentPlaylist must come first.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.E.L.I.lab.dev3939.andapps052.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps052.Playlist.PlaylistLoader;
import com.E.L.I.lab.dev3939.andapps052.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio106967_PlaylistManager extends IntentService {

    /**
     * getActionPrefix returns this prefix, and every broadcast action sent here is this prefix
     * plus a "broadcast." suffix, for example "broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance: load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by loadPlaylist and savePlaylist on the worker thread; onStartCommand and onDestroy
     * mark it CANCELLED from the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared here, so every later load or
     * expand handled by this instance sees it.
     */
    private volatile boolean cancelled;



    public Audio106967_PlaylistManager() {
        super("Audio106967_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the persisted status is untouched until the
        // first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }



    /**
     * Returns an intent that will instruct this service to load a playlist.
     *
     * @return load playlist intent
     */

    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent for this class. A max age of 0 makes loadPlaylist accept a file of
        // any age, unlike the one-day default onHandleIntent uses when the extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio106967_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  //load any age
        return intent;
    }



    /**
     * Attempts to load a Playlist from a file with the specified fileName.
     *
     * @param maxAgeMillisecs (value less than or equal to zero means age doesn't matter)
     */

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        loader = new PlaylistLoader();
        Playlist p = null;

        if(loader != null) {
            try {
                // now is taken before the load starts, so age is measured from the start of this
                // call.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // Returns null; a failed load is marked ERROR_LOADING, and the caller decides how a
                // cancelled load is reported.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }
                // Example: with maxAgeMillisecs 3,600,000 (one hour) and a timestamp 600,000 ms
                // before now, age is 600,000 and the playlist is FRESH. At 4,000,000 ms old it is
                // STALE and null is returned. A timestamp later than now gives a negative age,
                // which also counts as STALE unless the limit is zero or less.
                long age = now - loader.timestamp;

                if(maxAgeMillisecs <= 0 || (0 <= age && age <= maxAgeMillisecs)) {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before handlePlaylistLoadResult
                    // makes it current.
                    AudioService.onPlaylistLoaded(p);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }



    /**
     * Retrieves the status of Audio106967_PlaylistManager from the
     * Audio106967.PlaylistManager SharedPreferences file.
     *
     * @return playlist manager status
     */

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than an instance field, so any component with a
        // ContextWrapper can query it; the result is UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }



    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }



    /**
     * Stores a Playlist so that it will become the
     * "current" playlist.
     */

    static void setCurrentPlaylist(Playlist p) {
        // Lets callers outside the service choose the playlist that the next expand or save intent
        // will use.
        currentPlaylist = p;
    }



    /**
     * Stores a playlist in a file using the specified fileName.
     */

    private void savePlaylist(Playlist p, String fileName) {
        // A null playlist, or a null or empty name, skips the save and goes straight to
        // ERROR_SAVING plus an error broadcast.
        boolean error = false;
        if (p == null) {
            error = true;
        } else if (fileName == null || "".equals(fileName)) {
            error = true;
        }
        if (!error) {
            // While the status is SAVING, onDestroy leaves this loader uncancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(p);
            if(loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        // The status is set before broadcastError, which copies the current status into the
        // broadcast.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }



    /**
     * Sets the status of the Audio106967_PlaylistManager and persists it
     * to the Audio106967.PlaylistManager SharedPreferences file.
     */
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so the static getStatus readers see the new value as soon
        // as this returns.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }



    /**
     * Sends a broadcast for a particular playlist error.
     */
    private void broadcastError(String fileName, String playlistID) {
        // Callers set the status first, because EXTRA_STATUS carries whatever status holds at this
        // moment. The file name and playlist id are added only when non-null.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        localBroadcastManager.sendBroadcast(broadcast);
    }



    /**
     * Returns the "current" Playlist.
     *
     * @return Playlist currentPlaylist
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    /**
     * Determines if this PlaylistManager is currently expanding a playlist.
     *
     * @return true if this PlaylistManager is currently expanding a playlist
     */

    static boolean isExpanding(ContextWrapper context) {
        // Like the two helpers below, this reads the persisted status, so it reflects the last
        // setStatus call even after that service instance has been destroyed.
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }



    /**
     * Determines if this PlaylistManager is currently loading or expanding a playlist.
     *
     * @return true if this PlaylistManager is currently loading or expanding a playlist
     */

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }



    /**
     * Determines if this PlaylistManager is currently saving or expanding a playlist.
     *
     * @return true if this PlaylistManager is currently saving or expanding a playlist
     */

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast in onHandleIntent needs it, and onCreate runs before
        // any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }



    @Override
    public void onDestroy() {

        // A loader in the middle of a save is left alone. Otherwise a running or pending loader
        // and expander are marked cancelled when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isRunning() || loader.isPending()) {
                loader.state = LoaderState.CANCELLED;
            }
        }

        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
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
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when the intent carries
                // no max age.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                boolean error = false;
                if (fileName == null || "".equals(fileName)) {
                    error = true;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
                    // The cancel flag, a cancelled loader or an expander left cancelled each end
                    // in CANCELLED_LOADING with an error broadcast. Only otherwise is the load
                    // result broadcast.
                    if (!cancelled) {
                        if (loader != null && loader.isCancelled()) {
                            error = true;
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                        } else if (expander != null && expander.isCancelled()) {
                            error = true;
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                        } else {
                            this.handlePlaylistLoadResult(p, fileName);
                        }
                    } else {
                        error = true;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    }
                }

                if (error) {
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                /*
                 A cancel that arrives before or during the expansion
                 leaves the expansion result unused.
                 */
                setStatus(PlaylistStatus.EXPANDING);
                // Works on currentPlaylist. With none set, ERROR_EXPANDING is broadcast with no
                // id.
                Playlist expanded = null;
                boolean saveAfterExpanding = false;
                String fileNameForSave = null;
                String playlistID = null;
                Playlist p = currentPlaylist;

                if (p != null) {
                    boolean error = false;
                    playlistID = p.id;
                    // Resource ids default to 0 when the intent omits them, and they are passed
                    // straight to getStringArray.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileNameForSave = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name also passes this test, so saving may be requested with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileNameForSave)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel seen before the expansion starts is reported here, but control
                    // still reaches the result checks below, which can send a second broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else {
                        if (p != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistExpander(p.id,
                                        p.name);
                                if (expander != null) {
                                    String[] FILES = resources.getStringArray(filesResID);
                                    String[] TITLES = resources.getStringArray(titlesResID);
                                    String[] DESCRIPTIONS = resources.getStringArray(descResID);
                                    String[] types = resources.getStringArray(trackTypesResID);

                                    // The expander starts from the source playlist's id and name
                                    // and takes its description, category, author and options from
                                    // the same playlist.
                                    expander.description = p.description;
                                    expander.category = p.category;
                                    expander.author = p.author;
                                    expander.options = p.options;

                                    expanded = expander.expand(FILES, TITLES, DESCRIPTIONS, types).build();
                                }
                            }
                        } else {
                            error = true;
                        }
                    }

                    // playlistID was taken from the source playlist, so cancel and error
                    // broadcasts name the playlist being expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expanded != null && !error) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, and is told
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, a following save intent stores the expanded version.
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(i);
                        }

                        // Runs on the same worker thread right after the expand broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileNameForSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()

            }
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as each intent arrives, before super queues it, so a cancel
            // reaches a loader or expander still busy on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy. super.onStartCommand still queues the cancel
                // intent, which onHandleIntent ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Broadcasts whether the playlist from the file with the specified
     * fileName was loaded; a loaded playlist becomes the "current" one.
     */
    private void handlePlaylistLoadResult(Playlist p, String fileName) {

        Intent broadcast = null;

        if (p != null) {
            broadcast = new Intent();
            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast, so receivers that call getCurrentPlaylist get this
            // playlist.
            this.currentPlaylist = p;
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
            this.localBroadcastManager.sendBroadcast(broadcast);
        } else {

            broadcast=new Intent();
            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            this.localBroadcastManager.sendBroadcast(broadcast);
        }
    }

}
