/*
 * Runs playlist work on a background worker thread, one intent at a time: it loads a playlist
 * file, expands the current playlist with track data taken from string-array resources, and saves
 * a playlist to a file. Callers start it with action intents, such as the one built by
 * createLoadIntent, and learn the outcome from local broadcasts that carry the file name, the
 * playlist id or a status name. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static isLoading, isExpanding and isBusySaving checks can read
 * progress from any context. The loaded or expanded playlist is kept in a static field that later
 * expand and save requests read. A cancel request is handled in onStartCommand on the main thread,
 * so it does not wait in the worker queue.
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

public class Audio489413_PlaylistManager extends IntentService {

    /**
     * Used to build the action names and returned by getPrefix; the extras use their own separate
     * prefix.
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra";
    private static final String ACTION_PREFIX = PREFIX + "action";

    //Intent actions--
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    //Intent extras--
    private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    //Broadcast intent actions--
    private static final String BROADCAST_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.ERROR";

    //Preference settings keys--
    private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Static so that it outlives one service instance: IntentService stops itself once its queue
     * is empty, and a later instance handling EXPAND or SAVE still sees the playlist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent runs on the worker thread, while onStartCommand and
     * onDestroy read and change these fields on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;//Not initialized unless/until needed
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistBuilder;
	
    public Audio489413_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio489413_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio489413_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // A value of 0 turns off the age check, because loadPlaylist tests age only when
        // maxAgeMillisecs > 0; without the extra, onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//Not using max age for explicit loads
        return intent;
    }

    /**
     * Loads the specified playlist if it exists and optionally checks its age
     * before loading--
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while load
        // runs on the worker thread.
        loader = new Playlist.PlaylistLoader();//S.b. non-null now.
        if (loader == null) {
            return playlist;//Something is wrong here!
        }
        PlaylistStatus err = PlaylistStatus.UNKNOWN;
        long now;
        try {//Load just the file header, to (maybe) check the timestamp
            // Age is measured from the start of the request. Example: now 1,000,000 and timestamp
            // 900,000 give an age of 100,000, which passes a one-day limit; a timestamp later than
            // now gives a negative age and also counts as stale.
            now = System.currentTimeMillis();
            loader.load(this, fileName);
            // On cancellation the status is left as LOADING so that onHandleIntent can turn it
            // into CANCELLED_LOADING; a failure is recorded as ERROR_LOADING. Both cases return
            // null.
            if (loader.isCancelled() || loader.hasFailed()) {//Interruption check
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = now - loader.timestamp;//timestamp written in millisecs.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // The full playlist is built only after the cancel, failure and age checks have
            // passed.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores currentPlaylist and sends
            // BROADCAST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file maps to NOT_FOUND with no stack trace; any other IOException maps to
            // ERROR_LOADING. The caller then sends this status in BROADCAST_NOT_LOADED.
            err = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            err = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(err);
        return playlist;
    }

    /**
     * Reads the persistent status and returns it.
     * @param context a ContextWrapper
     * @return the persistent PlaylistStatus enum value for this PlaylistManager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            // valueOf throws if the stored string is not an enum name; in this class the key is
            // written only by setStatus, using status.name().
            result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist if it exists. Broadcasts appropriate message.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // If for some reason we get here without a valid playlist to save...
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // Bad input ends with ERROR_SAVING and an error broadcast that carries no playlist id.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        // Recorded before writing so that isBusySaving reports true, and so that onDestroy leaves
        // the loader alone during the save.
        setStatus(PlaylistStatus.SAVING);
        
        // Saving reuses the loader field, wrapping the given playlist in a new loader that
        // replaces any earlier one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;//Should not happen.
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILE_NAME, fileName);
            // The saved broadcast carries only the file name.
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first because broadcastError and the NOT_LOADED broadcast read it; commit
     * writes synchronously, so a readStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Gives receivers the current status name, so they can tell which failure or cancellation
        // occurred.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading, because the expanded playlist replaces the current one.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end with a save.
     */
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class depends on this being set, so none can be sent before
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning())) {
            //Killed while loading only, not saving
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null
            && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            // With the extra missing, the limit is one day (24 × 60 × 60 × 1000 = 86,400,000 ms);
            // createLoadIntent always passes 0, so its loads never go stale.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);//One day
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Checked after the load returns: if any cancel marker is set, the result is
            // CANCELLED_LOADING even when a playlist was read, and that playlist is not stored.
            if (cancelled || loader != null && loader.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = null;
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored statically so that later EXPAND and SAVE requests act on this
                    // playlist.
                    currentPlaylist = playlist;//Hopefully this is safe
                    broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // Reached only when the result is null and nothing was cancelled, so status holds
            // STALE, NOT_FOUND or ERROR_LOADING and is sent in EXTRA_STATUS.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist that was already loaded or set through
            // setCurrentPlaylist.
            Playlist srcPlaylist = currentPlaylist;//Presumably the file was already loaded and current playlist ready to use.
            if (srcPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String srcPlaylistId = srcPlaylist.id;
            // The caller must supply all four resource ids; they default to 0, and getStringArray
            // throws Resources.NotFoundException for an id it cannot find.
            int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String newFileName = intent.getStringExtra(EXTRA_FILE_NAME);
            // A missing file name passes this test, since !"".equals(null) is true; the later
            // savePlaylist call then reports ERROR_SAVING.
            boolean saveAfterExpanding =    !"".equals(newFileName)
                                        &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist.id);
                playlist = null;
            } else if (srcPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Kept in a field so that a cancel intent or onDestroy can call cancel() on it
                    // while expand runs.
                    playlistBuilder = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                    if (playlistBuilder != null) {
                        String[] mediaList = res.getStringArray(filesRes);
                        String[] mediaTitles = res.getStringArray(titlesRes);
                        String[] mediaDescriptions = res.getStringArray(descriptionsRes);
                        String[] trackTypes = res.getStringArray(trackTypesRes);

                        Playlist.PlaylistExpander builder = playlistBuilder;
                        // The source id and name go to the constructor and the other metadata is
                        // copied here, so the expanded playlist keeps the source's identity.
                        builder.description = srcPlaylist.description;
                        builder.author = srcPlaylist.author;
                        builder.category = srcPlaylist.category;
                        builder.options = srcPlaylist.options;
                        playlist = builder
                            .expand(mediaList, mediaTitles, mediaDescriptions, trackTypes)
                            .build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }

            // Did Activity or User call off expansion while we were busy?
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);//came here from ACTION_EXPAND
                // AudioService gets the expanded playlist, not the source one.
                AudioService.onPlaylistExpanded(playlist);
                Intent broadcastIntent = null;
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;//Hopefully this is safe
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    // The save runs on this same worker thread after the expanded broadcast, so
                    // receivers get BROADCAST_EXPANDED first and then BROADCAST_SAVED or an error.
                    savePlaylist(playlist, newFileName);// Do not await broadcast message, but go about other business
                }
                return;
            }
            // Reached when there are no resources or when the builder returns null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, srcPlaylistId);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; when there is none, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;//Hopefully this is safe
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            savePlaylist(playlist, fileName);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // By the time a cancel reaches the worker, onStartCommand has already acted on it.
            return;//Deal with it in onStartCommand(), instead of onHandleIntent()
        }
    }//onHandleIntent()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel checks.
            stopSelf();
        }
        // The super call still queues the intent, so a cancel also passes through onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}//class Audio489413_PlaylistManager
