/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports results to other components as local broadcasts. Each stage is recorded in the
 * status field and also committed to shared preferences, so static helpers such as isLoading can
 * query progress from outside the service. The static currentPlaylist is shared with other
 * classes: a load or an expand replaces it, and save and expand read from it. Cancel requests
 * reach onStartCommand on the main thread. There they set a volatile flag and mark the active
 * loader or expander cancelled, and the worker checks for this after each step.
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

public class Audio106984_PlaylistManager extends IntentService {
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by onStartCommand and read by the worker after a load or before an
     * expand. Nothing here resets it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save. Keeping it in a field lets onStartCommand and onDestroy
     * mark the running loader CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance. It changes through setCurrentPlaylist, a
     * successful load and a successful expand.
     */
    private static Playlist currentPlaylist;
    private static final String PACKAGE_NAME = "com.E.L.I.lab.dev3939.andapps052.Audio106984";
    private static final String CLASS_NAME = Audio106984_PlaylistManager.class.getSimpleName();
    /**
     * The preferences file name is also the base of every action string, so an action reads as
     * PREFS_NAME followed by ".action.LOAD" and so on. Extras use their own prefix.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Zero or less turns off the age check. When the extra is absent, onHandleIntent falls back to
     * one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * The IntentService uses the class's simple name to name its worker thread.
     */
    public Audio106984_PlaylistManager() { super(CLASS_NAME); }    
    
    // constructs intent to load playlist from saved file, with no age limit
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that targets this service. The 0L age below makes loadPlaylist skip
        // the staleness test.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio106984_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    /**
     * Returns a playlist only when the file loads, the loader is neither cancelled nor failed, and
     * the age check passes. In every other case it returns null and sets a status explaining why.
     * The current time is taken before load runs, so time spent reading does not add to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a cancel arriving during load can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {              
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Builds only when the loader reports neither done nor failed. Otherwise this
                // returns null; a failed loader sets ERROR_LOADING, a done one leaves the status
                // as the caller set it.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (now - loader.timestamp);
                    // For example, with a maximum of 86,400,000 ms and a file saved 90,000,000 ms
                    // ago, the age exceeds the limit and the result is STALE and null. A negative
                    // age, meaning the timestamp is later than now, also counts as stale.
                    if((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    // reads saved status from shared preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a stored STATUS entry the result is UNKNOWN. A stored string that names no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            String strStatus = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(strStatus);
        }
        return readStatus;
    }
    static public String getActionPrefix() { return ACTION_PREFIX; }
    static void setCurrentPlaylist(Playlist playlist) {  currentPlaylist = playlist; }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
        // error broadcast below.
        if((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is recorded before the write starts. isSaving then reports it, and onDestroy
            // leaves this loader to finish rather than marking it cancelled.
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
                // Returning here keeps a successful save from falling through to the error path.
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Reached either through invalid arguments or after an IOException from the save.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    // updates "status" field for this service and saves status in shared preferences
    private void updateStatus(PlaylistStatus streamStatus) {
        // The field is set first because broadcastError reads status to fill EXTRA_STATUS, so
        // callers update the status before they broadcast.
        status = streamStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString("STATUS", streamStatus.name());
                // commit writes synchronously, so a readStatus issued right after this sees the
                // new value.
                editor.commit();
            }
        }
    }
    /**
     * Each extra is added only when present: load errors pass a filename, expand errors pass a
     * playlist id, and both may be null.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(i);
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }
    static boolean isLoading(ContextWrapper context) { 
        PlaylistStatus sts = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end
        // with a save when EXTRA_SAVE_AFTER_EXPANDING is set.
        return ((PlaylistStatus.LOADING == sts) || (PlaylistStatus.EXPANDING == sts));
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus sts = readStatus(context);
        return ((PlaylistStatus.SAVING == sts) || (PlaylistStatus.EXPANDING == sts));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so it has to exist before
        // onHandleIntent runs.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left to complete its write. Otherwise a
        // pending or running loader is marked CANCELLED.
        if( (status != PlaylistStatus.SAVING) &&
            (loader != null) && (loader.isPending() || loader.isRunning())) { 
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) { 
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
           
                // load playlist from file
                if((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority: even when a playlist was built, a cancel flag
                    // set during the load yields CANCELLED_LOADING and no playlist broadcast.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so a receiver
                            // that calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason for the failure: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, this.status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currPlaylist = currentPlaylist;
                if(currPlaylist != null) {
                    String id = currPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing. getStringArray
                    // throws Resources.NotFoundException for such an id, and nothing here catches
                    // it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is set and the filename is non-empty. A
                    // null filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This check runs before an expander is built, so a cancel that arrived
                    // earlier skips the expansion entirely.
                    if(cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                    } else {                 
                        // expand playlist
                        if(currPlaylist != null) {
                            Resources res = getResources();
                            if(res != null) {
                                // Stored in the field so that onStartCommand can cancel it while
                                // expand is running.
                                expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                                if(expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(typesResId);
                                    Playlist.PlaylistExpander exp = expander;
                                    exp.description = currPlaylist.description;
                                    exp.author = currPlaylist.author;
                                    exp.category = currPlaylist.category;
                                    exp.options = currPlaylist.options;
                                    // The metadata is copied from the current playlist. The four
                                    // resource arrays are then passed in parallel to expand before
                                    // build produces the new playlist.
                                    playlist = exp.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander takes priority over any playlist it may have built.
                    if((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if(playlist != null) { 
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. It also replaces
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // The save runs after the expand broadcast, and it reports its own SAVED
                        // or error broadcast. The status therefore moves from EXPANDED to SAVING
                        // and then on to the save's result.
                        if(save) { savePlaylist(playlist, filename); }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }                
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static currentPlaylist holds. If it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // does nothing on this thread
            }
        }        
    }
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, ahead of the worker's queue,
        // so a cancel can reach a load or expand that is already in progress. The cancel intent
        // itself is still queued by super and later reaches the empty branch in onHandleIntent.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
          cancelled = true;
          if(loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
          if(expander != null) { expander.cancel(); }
          // Asks the service to stop. onDestroy then repeats the cancellation for any loader or
          // expander that is still pending or running.
          stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
