/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * action intents, and reports each outcome as a local broadcast. A LOAD reads a file through a
 * loader, checks its age and keeps the result in a static current playlist. An EXPAND builds a
 * larger playlist from that current one and four string-array resources, and may then save it; a
 * SAVE writes the current playlist to a file. Every step goes through setStatus, which also
 * commits the status to shared preferences so the static readStatus helpers can answer without a
 * running instance. A CANCEL intent is acted on at once in onStartCommand, through volatile fields
 * that the worker thread checks after loading or expanding.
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
 * IntentService queues each start intent and passes them to onHandleIntent on a single worker
 * thread, so a new request waits until the previous one has finished.
 */
public class Audio106965_PlaylistManager extends IntentService {

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loading/saving task
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expanding task
    private volatile Playlist.PlaylistExpander expander;

    // Local broadcasting
    private LocalBroadcastManager broadcaster;

    // Cancellation indicator
    private volatile boolean cancelled;

    // The current playlist
    private static Playlist currentPlaylist;

    public Audio106965_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio106965_PlaylistManager");
    }

    /**
     * Reads the last status committed by setStatus from the same preferences file, returning
     * UNKNOWN when none has been stored; valueOf throws IllegalArgumentException if the stored
     * text matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Replaces the playlist that a later SAVE writes and a later EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio106965_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the instance field, so they work from any
     * component with a context even when the service is not running; the value is whatever was
     * last committed, which may belong to a finished request.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING ||
                readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING ||
                readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The action and broadcast names begin with this text, and the preferences file name is this
     * text without the final dot; the extra keys use a different prefix that lacks the Audio106965
     * part.
     */
    public static String getPrefix() {
        return "com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.action.LOAD", null, context, Audio106965_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is; an intent
        // without this extra gets the 24-hour default in onHandleIntent instead.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Obtained once the service has its context; every broadcast below goes through it, so
        // only receivers in this process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, including after stopSelf from a CANCEL; a running or pending
     * loader is marked cancelled unless the status is SAVING, and a running or pending expander is
     * always cancelled.
     */
    @Override
    public void onDestroy() {

        // Cancel loader, but only if not SAVING
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent; a null intent, a CANCEL or any other
     * action does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            // Load playlist
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is committed before any checks, so the status readers see the request at
                // once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86,400,000 ms, that is 24 hours; createLoadIntent
                // always passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename ends as ERROR_LOADING, and the error broadcast has
                // no filename extra when it is null.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result: the CANCEL flag or a cancelled loader or
                    // expander gives CANCELLED_LOADING and currentPlaylist is not updated,
                    // although loadPlaylist may already have passed the playlist to AudioService.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {

                        // The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING, also when the loader failed.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(resultIntent);
                    } else if (playlist != null) {

                        // Keep reference to new playlist
                        currentPlaylist = playlist;

                        // Broadcast intent indicating loaded playlist
                        Intent resultIntent = new Intent();
                        // Only the id is sent; currentPlaylist is assigned just before, so a
                        // receiver can fetch the playlist through getCurrentPlaylist.
                        resultIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                }
            }
            // Expand playlist
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Playlist to expand, taken once
                Playlist original = currentPlaylist;
                // With no current playlist the request fails as ERROR_EXPANDING, and the error
                // broadcast carries neither filename nor id.
                if (original != null) {

                    Playlist playlist = null;

                    // Playlist ID
                    String playlistId = original.id;

                    // Resource IDs
                    int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each extra must hold the id of a string-array resource; a missing one gives
                    // 0, which getStringArray cannot resolve.
                    int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Filename to which to save expanded playlist
                    String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME");

                    // Save after expanding?
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived before this point skips the expansion and reports the
                    // id of the playlist that was to be expanded.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else {

                        Resources resources = getResources();
                        if (resources != null) {

                            // Stored in the field before the work starts, so a CANCEL or onDestroy
                            // on another thread can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                expander.description = original.description;
                                expander.author = original.author;
                                expander.category = original.category;
                                expander.options = original.options;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Check for cancellation
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled expander gives CANCELLED_EXPANDING even if build produced a
                        // playlist; neither AudioService nor currentPlaylist gets it.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        // AudioService is told before the broadcast and before the optional save,
                        // so a failed save turns EXPANDED into ERROR_SAVING while the expanded
                        // playlist stays current.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell AudioService about the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            // Keep reference to expanded playlist
                            currentPlaylist = playlist;

                            // Broadcast intent indicating expanded playlist
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }

                        // Save expanded playlist if requested
                        if (saveAfterExpanding) {
                            // saveAfterExpanding is also true for a null filename when the flag is
                            // set, since only the empty string is excluded; savePlaylist then
                            // reports ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {

                        // Reached when resources were unavailable or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save playlist
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.action.SAVE".equals(action)) {

                // Saves whatever currentPlaylist holds when this intent is handled, so a LOAD or
                // EXPAND queued earlier finishes first.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME"));
            }
            // Cancel loading/expanding/saving
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a CANCEL
     * reach work already under way on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.action.CANCEL".equals(action)) {

                // Volatile, so the worker thread sees it at its next check.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent is still passed on below and queued, where onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when it is fresh; a null return leaves STALE, NOT_FOUND or
     * ERROR_LOADING, or for a cancelled loader leaves LOADING unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so reading the file does not add to the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // A finished loader returns null without changing the status; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // With the 24-hour default, a file stamped 3,600,000 ms before now is FRESH
                    // and one stamped 90,000,000 ms before is STALE; a timestamp later than now
                    // gives a negative age, which is STALE unless the limit is 0 or less.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {

                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Tell AudioService we have a new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Else fall through and return null playlist
            } catch (FileNotFoundException ex) {

                // Caught before its superclass IOException, so a missing file gets its own
                // NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves through a loader that wraps the playlist; a null playlist or a null or empty filename
     * skips straight to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null &&
                filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader field, so a CANCEL now targets the save, while onDestroy
            // leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {

                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast intent indicating saved playlist
                Intent intent = new Intent();
                intent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps the error lines below for the invalid-input and IOException
                // paths only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first because broadcastError reads it, and commit writes synchronously, so
     * readStatus in any component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Every failure goes out under this one action; receivers tell cases apart by the STATUS
     * extra, and the filename and id extras appear only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The static field outlives each service instance, so this returns the last loaded, expanded
     * or set playlist even after the service stops, and null before any.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
