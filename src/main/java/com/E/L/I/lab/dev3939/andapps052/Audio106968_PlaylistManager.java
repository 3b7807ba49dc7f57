/*
 * Runs playlist loading, expansion and saving as queued background work: callers start the service
 * with an action intent (createLoadIntent builds the LOAD one), onHandleIntent dispatches it on
 * the IntentService worker thread, and each outcome is announced through a local broadcast
 * carrying the filename, playlist id or status. Each step's PlaylistStatus is also written to
 * private shared preferences, so the static status queries can read it from any context without a
 * service instance. The current playlist lives in a static field that LOAD and EXPAND replace and
 * SAVE writes out, and AudioService is told directly after a load or expansion. CANCEL skips the
 * queue: onStartCommand sets a flag and cancels the live loader or expander, which the worker
 * checks once the load or expansion returns.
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
 * IntentService handles one intent at a time in arrival order, so a SAVE queued after an EXPAND
 * writes whatever playlist that EXPAND left in the static field.
 */
public class Audio106968_PlaylistManager extends IntentService
{
   private LocalBroadcastManager broadcaster;

   /**
    * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
    * hence volatile; each load or save replaces them with a fresh object.
    */
   private volatile Playlist.PlaylistLoader store;
   private volatile Playlist.PlaylistExpander expander;

   /**
    * In-memory copy of the last status passed to setStatus; broadcasts copy its name, and
    * onDestroy reads it to spare a running save.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   private volatile boolean cancelled;  // 'cancelled' cannot be reset once set to 'true'

   /**
    * Static so the playlist outlives each service instance, which stops once its queue empties,
    * and can be read and set through getLoadedPlaylist and setLoadedPlaylist.
    */
   private static Playlist loadedPlaylist;

   /**
    * Also used as the shared-preferences file name that holds the persisted status.
    */
   private static final String NAME = "com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager";
   private static final String PREFIX = NAME + ".";

   private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

   private static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";

   private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.";

   private static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   private static final String STATUS_KEY = "STATUS";


   public Audio106968_PlaylistManager()
   {
      super("Audio106968_PlaylistManager");
   }


   /**
    * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
    * age is accepted; the one-day default in onHandleIntent applies only to intents without this
    * extra.
    */
   static Intent createLoadIntent(Context context, final String filename)
   {
      final Intent i = new Intent(ACTION_LOAD, null, context, Audio106968_PlaylistManager.class);
      i.putExtra(EXTRA_FILENAME, filename);
      i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return i;
   }


   private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
   {
      store = new Playlist.PlaylistLoader();

      Playlist playlist = null;

      if (store != null)
      {
         try
         {
            // The clock is read before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            final long now = System.currentTimeMillis();
            store.load(this, filename);

            if (store.isCancelled() || store.hasFailed())
            {
               // loading was cancelled or failed: nothing to return
               if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
               // Example: with maxAgeMillis of 86,400,000 (one day) and a stored timestamp
               // 172,800,000 ms before now, the age exceeds the limit and the playlist is reported
               // STALE; a timestamp later than now gives a negative age and is stale too.
               final long ageOfPlaylist = now - store.timestamp;

               if (maxAgeMillis > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillis))
               {
                  setStatus(PlaylistStatus.STALE);
                  playlist = null;
               }
               else
               {
                  playlist = store.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService receives the playlist here, before onHandleIntent checks for
                  // cancellation and publishes it.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // A missing file leaves NOT_FOUND as the status, which the NOT_LOADED broadcast then
            // carries.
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
    * Reads the status persisted by setStatus, so it works from any component without a running
    * service; gives UNKNOWN if nothing was stored yet. A stored name that matches no
    * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
   {
      PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;

      final SharedPreferences playlistSharedPreferences =
         contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);

      if (playlistSharedPreferences != null && playlistSharedPreferences.contains(STATUS_KEY))
      {
         final String statusStr = playlistSharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
         plStatus = PlaylistStatus.valueOf(statusStr);
      }

      return plStatus;
   }


   public static String getPackagePrefix()
   {
      return PREFIX;
   }


   static void setLoadedPlaylist(final Playlist loadedPlaylist)
   {
      Audio106968_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }


   /**
    * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast;
    * otherwise marks SAVING, writes through a loader wrapping the playlist and sends SAVED with
    * the filename.
    */
   private void savePlaylist(final Playlist loadedPlaylist, final String filename)
   {
      try
      {
         if (loadedPlaylist == null || filename == null || "".equals(filename))
         {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
         }

         setStatus(PlaylistStatus.SAVING);

         // Assigning the shared store field lets a CANCEL intent reach this loader while it
         // writes.
         store = new Playlist.PlaylistLoader(loadedPlaylist);

         if (store != null)
         {
            store.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(broadcastIntent);
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }


   /**
    * Updates the in-memory field and persists the name synchronously with commit, so a getStatus
    * call made right after sees the new value.
    */
   private void setStatus(final PlaylistStatus status)
   {
      this.status = status;

      final SharedPreferences playlistSharedPreferences =
         getSharedPreferences(NAME, Context.MODE_PRIVATE);

      if (playlistSharedPreferences != null)
      {
         final SharedPreferences.Editor playlistEditor = playlistSharedPreferences.edit();

         if (playlistEditor != null)
         {
            playlistEditor.putString(STATUS_KEY, status.name());
            playlistEditor.commit();
         }
      }
   }


   /**
    * Carries the current status name so receivers can tell which failure occurred; the filename
    * and playlist id are added only when non-null.
    */
   private void broadcastError(final String filename, final String playlistId)
   {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);

      if (playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcaster.sendBroadcast(broadcastIntent);
   }


   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }


   static boolean isExpanding(final ContextWrapper contextWrapper)
   {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }


   static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }


   static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
      // The broadcaster must exist before any intent is handled, since every outcome is sent
      // through it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }


   @Override
   public void onDestroy()
   {
      // A save in progress keeps its loader running; a pending or running load is cancelled
      // through the loader state, and a pending or running expansion is cancelled whatever the
      // status.
      final boolean saving = status == PlaylistStatus.SAVING;

      if (!saving)
      {
         if (store != null && (store.isPending() || store.isRunning()))
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();

      super.onDestroy();
   }


   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            // Persisted before reading the file so isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // The one-day default applies only when the extra is absent; 0 or a negative value
            // disables the age check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);    // 1 day

            if (filename != null && !"".equals(filename))
            {
               final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // Combines the service-wide flag set by a CANCEL intent with the loader's and
               // expander's own cancelled states; any one of them replaces the result broadcast
               // with a CANCELLED_LOADING error.
               final boolean cancelled = this.cancelled ||
                  (store != null && store.isCancelled()) || (expander != null && expander.isCancelled());

               if (!cancelled)
               {
                  if (playlist != null)
                  {
                     // the loaded playlist is published here rather than in 'loadPlaylist'
                     if (playlist != null)
                     {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced only when the load succeeded and was not
                        // cancelled.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                     }
                  }
                  else
                  {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND
                     // or ERROR_LOADING.
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {
               // A null or empty filename loads nothing and is reported as ERROR_LOADING.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local so the whole expansion works on one playlist even if the
            // static field changes meanwhile.
            final Playlist loadedPlaylist = Audio106968_PlaylistManager.loadedPlaylist;

            if (loadedPlaylist != null)
            {
               Playlist playlist = null;
               final String loadedPlaylistId = loadedPlaylist.id;
               // The four extras are expected to name string-array resources; each defaults to 0
               // when absent.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs the flag and a filename other than empty; a null filename passes
               // this test but is then rejected by savePlaylist with ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // Because the flag is set by a CANCEL handled earlier, the expansion is abandoned
               // before any resource is read.
               if (this.cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlaylist.id);
               }
               else if (loadedPlaylist != null)
               {
                  final Resources res = getResources();

                  if (res != null)
                  {
                     // Stored in the shared field so a CANCEL arriving while expand runs can stop
                     // it.
                     expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                     if (expander != null)
                     {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Metadata is copied from the loaded playlist; only the tracks come from
                        // the resource arrays.
                        expander.description = loadedPlaylist.description;
                        expander.author = loadedPlaylist.author;
                        expander.category = loadedPlaylist.category;
                        expander.options = loadedPlaylist.options;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Only the expander's own state is checked here; a CANCEL intent sets it through
               // expander.cancel().
               final boolean cancelled = expander != null && expander.isCancelled();

               if (!cancelled)      // the expander may have been cancelled by a CANCEL intent
               {
                  if (playlist == null)
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, loadedPlaylistId);
                  }
                  else
                  {
                     setStatus(PlaylistStatus.EXPANDED);

                     // AudioService receives the expanded playlist, although the shared field is
                     // replaced only below.
                     AudioService.onPlaylistExpanded(playlist);

                     if (playlist != null)
                     {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist lets a later SAVE intent write the
                        // expanded version.
                        Audio106968_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                     }

                     // The save runs on this same worker call with this expansion's result, before
                     // the next queued intent is handled.
                     if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlaylistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Writes whatever the static field holds at this moment: a loaded or expanded
            // playlist, or one set through setLoadedPlaylist.
            setStatus(PlaylistStatus.SAVING);

            final Playlist loadedPlaylist = Audio106968_PlaylistManager.loadedPlaylist;

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(loadedPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }


   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         // onStartCommand runs on the main thread when the intent arrives, while onHandleIntent
         // handles intents one at a time on a worker; catching CANCEL here lets it reach work
         // already running instead of waiting in the queue.
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if (store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();

            // Stopping the service leads to onDestroy, which again cancels a pending or running
            // expansion and, unless saving, the loader.
            stopSelf();
         }
      }

      // Delegating lets IntentService queue every intent, so a CANCEL also reaches onHandleIntent
      // later, where it does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
