/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The status is kept both in a volatile field
 * and as a string in private shared preferences, so other components can read it through getStatus
 * and the isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist is handed
 * over through the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand, which marks the
 * running loader and expander cancelled; onHandleIntent checks them after its work returns.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists (loading, expanding, saving) in the background.
 */
public class Audio106650_PlaylistManager extends IntentService
{

   /**
    * Shared by all instances; written by a successful LOAD or EXPAND and by setCurrentPlaylist,
    * and read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Every broadcast goes through this manager, so the results are delivered only to receivers
    * inside this app.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Loader used by the current load or save; it is kept in a field so onStartCommand and
    * onDestroy can mark it cancelled from the main thread while the worker thread uses it.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   /**
    * Expander from the latest EXPAND; it stays set afterwards, so later LOAD requests also test
    * whether it was cancelled.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Mirrors the last value passed to setStatus; broadcasts take EXTRA_STATUS from here.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a CANCEL intent and never reset in this class, so it holds for the rest of this
    * instance's life.
    */
   private volatile boolean       cancelled;

   /**
    * Base for the shared preferences name, the action names and the broadcast names below.
    */
   public static String getPrefix()
   {
      return "com.E.L.I.lab.dev3939.andapps052.Audio106650.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   private static final String PACKAGE_PREFIX = getPrefix();

   /**
    * The prefix without its trailing dot, for example
    * "com.E.L.I.lab.dev3939.andapps052.Audio106650.PlaylistManager".
    */
   private static final String SHARED_PREFS_NAME = PACKAGE_PREFIX.substring(
      0,
      PACKAGE_PREFIX.length() - 1 /* take out trailing dot */);

   private static final String PREF_STATUS = "STATUS";

   // the extras use a prefix without the "Audio106650." part
   private static final String EXTRA_PREFIX =
                                 "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.";

   /**
    * Carries status.name() in the NOT_LOADED and ERROR broadcasts.
    */
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_FILENAME         =
                                          EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID      =
                                          EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID     =
                                          EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID    =
                                          EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID  =
                                    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID   =
                                          EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   /**
    * Read by LOAD; a missing value means one day, and zero or less accepts a file of any age.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS    =
                                          EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   /**
    * An empty filename turns the save off; a missing filename still calls savePlaylist, which then
    * reports ERROR_SAVING.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
                                          EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";

   /**
    * For example ACTION_LOAD is PACKAGE_PREFIX followed by "action.LOAD".
    */
   private static final String ACTION_LOAD                 = ACTION_PREFIX + "LOAD";
   private static final String ACTION_EXPAND               = ACTION_PREFIX + "EXPAND";
   private static final String ACTION_SAVE                 = ACTION_PREFIX + "SAVE";
   private static final String ACTION_CANCEL               = ACTION_PREFIX + "CANCEL";

   private static final String BROADCAST_PREFIX       =
                                          PACKAGE_PREFIX + "broadcast.";

   /**
    * Package-visible so receivers in this app can build their intent filters from them.
    */
   static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   static final String BROADCAST_PLAYLIST_NOT_LOADED =
                                    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   static final String BROADCAST_PLAYLIST_LOADED  =
                                           BROADCAST_PREFIX + "PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_EXPANDED =
                                          BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_SAVED =
                                          BROADCAST_PREFIX + "PLAYLIST_SAVED";

   /**
    * Reads the persisted status, so any context can call it without binding; EXPANDING counts as
    * loading here.
    */
   static boolean isLoading(android.content.ContextWrapper service)
   {
      final PlaylistStatus status = getStatus(service);
      return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
   }

   static boolean isExpanding(android.content.ContextWrapper service)
   {
      final PlaylistStatus status = getStatus(service);
      return ( status == PlaylistStatus.EXPANDING );
   }

   /**
    * EXPANDING also counts as saving, because an expand can end in a save.
    */
   static boolean isSaving(android.content.ContextWrapper service)
   {
      final PlaylistStatus status = getStatus(service);
      return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
   }

   public Audio106650_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audio106650_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Obtained here because the service's context is only usable from onCreate on.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING the loader is not cancelled, so a save under way can finish;
      // the expander is cancelled in any state.
      if (status != PlaylistStatus.SAVING)
      {
         if (playlistStore != null && ( playlistStore.isPending() || playlistStore.isRunning() ))
         {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && ( expander.isRunning() || expander.isPending() ))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent i)
   {
      // Without an intent there is no action to run.
      if (i == null)
         return;
      final String action = i.getAction();
      if (ACTION_LOAD.equals(action))
      {
         // Set first so status queries see LOADING while the file is read.
         setStatus(PlaylistStatus.LOADING);
         final String input = i.getStringExtra(EXTRA_FILENAME);
         // default maximum age: one day
         final long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  86400000L);
         // A missing or empty filename ends with ERROR_LOADING and an error broadcast carrying no
         // playlist id.
         if (input == null || "".equals(input))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(input, null);
            return;
         }
         // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
         // returns a playlist only when the file was fresh.
         Playlist newPlaylist = loadPlaylist(input, maxAgeMillis);
         // Cancellation is checked after the load, first the service flag, then the loader, then
         // an expander left from an earlier EXPAND; any of them turns even a loaded playlist into
         // CANCELLED_LOADING.
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(input, null);
            return;
         }
         if (playlistStore != null && playlistStore.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(input, null);
            return;
         }
         if (expander != null && expander.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(input, null);
            return;
         }
         if (newPlaylist != null)
         {
            if (newPlaylist != null)
            {
               // The status stays FRESH, as set by loadPlaylist; the broadcast carries both the
               // filename and the playlist id.
               final Intent response = new Intent();
               response.setAction(BROADCAST_PLAYLIST_LOADED);
               response.addCategory(Intent.CATEGORY_DEFAULT);
               // the playlist itself is handed over through the static
               // field; the broadcast only carries its id
               currentPlaylist = newPlaylist;
               response.putExtra(EXTRA_FILENAME, input);
               response.putExtra(EXTRA_PLAYLIST_ID,
                                 newPlaylist.id);
               broadcastManager.sendBroadcast(response);
            }
         }
         else
         {
            // The status carries the reason set by loadPlaylist: NOT_FOUND, STALE or
            // ERROR_LOADING, also when the store failed without throwing.
            final Intent response = new Intent();
            response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra(EXTRA_STATUS, status.name());
            response.putExtra(EXTRA_FILENAME, input);
            broadcastManager.sendBroadcast(response);
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         // Copied into a local so a later change to the static field cannot alter the expand
         // midway.
         final Playlist basePlaylist = currentPlaylist;
         if (basePlaylist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         // Kept so the error broadcasts after the expand can still name the base playlist.
         final String playlistId = basePlaylist.id;
         Playlist newPlaylist = null;
         // All four array resource ids are required, because 0, the default, is not a valid
         // resource id.
         final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String saveFilename = i.getStringExtra(EXTRA_FILENAME);
         final boolean saveAfterExpanding = !( "".equals(saveFilename) ) &&
              i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         // A cancel that came in earlier skips the expand, and the error names the base playlist.
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
         }
         else
         {
            final Resources res = getResources();
            if (res != null)
            {
               // Stored in the field before it runs so a CANCEL arriving during the expand can
               // reach it.
               expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                               basePlaylist.name);
               if (expander != null)
               {
                  final String[] files = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descriptions = res.getStringArray(descriptionsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);
                  // The id and name come through the constructor; the remaining metadata is copied
                  // from the base playlist.
                  expander.category = basePlaylist.category;
                  expander.author = basePlaylist.author;
                  expander.description = basePlaylist.description;
                  expander.options = basePlaylist.options;
                  newPlaylist = expander.expand(files, titles, descriptions, trackTypes
                                                ).build();
               }
            }
         }
         // A cancel during the expand discards its result.
         if (expander != null && expander.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         if (newPlaylist != null)
         {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, before currentPlaylist is replaced by the
            // expanded one.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null)
            {
               final Intent response = new Intent();
               response.setAction(BROADCAST_PLAYLIST_EXPANDED);
               response.addCategory(Intent.CATEGORY_DEFAULT);
               // the playlist itself is handed over through the static
               // field; the broadcast only carries its id
               currentPlaylist = newPlaylist;
               response.putExtra(EXTRA_PLAYLIST_ID,
                                 newPlaylist.id);
               broadcastManager.sendBroadcast(response);
            }
            // The save runs after the broadcast on the same worker thread, moving the status from
            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
               savePlaylist(newPlaylist,
                            saveFilename);
            }
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      }
      else if (ACTION_SAVE.equals(action))
      {
         // Saves whatever currentPlaylist holds at this moment; a null playlist or filename ends
         // in ERROR_SAVING inside savePlaylist.
         setStatus(PlaylistStatus.SAVING);
         final String saveFilename = i.getStringExtra(EXTRA_FILENAME);
         savePlaylist(currentPlaylist, saveFilename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // handled in onStartCommand
      }
   }

   /**
    * Wraps the playlist in a loader and saves it under the given name, then broadcasts
    * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all fall through
    * to ERROR_SAVING and an error broadcast carrying the filename.
    */
   private void savePlaylist(Playlist saveMe, final String saveFilename)
   {
      if (saveMe != null
          && saveFilename != null && !"".equals(saveFilename))
      {
         setStatus(PlaylistStatus.SAVING);
         playlistStore = new Playlist.PlaylistLoader(saveMe);
         if (playlistStore == null)
         {
            return;
         }
         try
         {
            playlistStore.save(this,
                               saveFilename);
            // SAVED is committed before the broadcast, so a receiver that calls getStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            final Intent response = new Intent();
            response.setAction(BROADCAST_PLAYLIST_SAVED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra(EXTRA_FILENAME,
                              saveFilename);
            broadcastManager.sendBroadcast(response);
            return;
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveFilename, null);
   }


   /**
    * Returns UNKNOWN when no status has been written yet. The stored string must be a
    * PlaylistStatus name, as setStatus writes it, or valueOf throws.
    */
   static PlaylistStatus getStatus(android.content.ContextWrapper c)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPrefs = c.getSharedPreferences(SHARED_PREFS_NAME,
                                                             Context.MODE_PRIVATE);
      if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
      {
         status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                                                              PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * commit() writes synchronously, so once this returns getStatus in another component sees the
    * new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME,
                                                           Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null)
         {
            editor.putString(PREF_STATUS,
                             status.name());
            editor.commit();
         }
      }
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * The filename and playlist id are added only when non-null; the status always comes from the
    * status field.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent response = new Intent();
      response.setAction(BROADCAST_ERROR);
      response.addCategory(Intent.CATEGORY_DEFAULT);
      response.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         response.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(response);
   }

   /**
    * Loads the saved file and accepts it only if it is young enough. For example, with a file
    * timestamp 1,000 ms before ts and a maximum age of 86,400,000 ms, the age is 1,000 and the
    * playlist is used. A timestamp later than ts gives a negative age, which is rejected unless
    * maxAgeMillis is zero or less.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist result = null;
      playlistStore = new Playlist.PlaylistLoader();
      if (playlistStore != null)
      {
         try
         {
            // Taken before the load, so the time the load itself takes does not count toward the
            // age.
            final long ts = System.currentTimeMillis();
            playlistStore.load(this,
                               filename);
            // A cancelled load leaves the status at LOADING and returns null, and the caller's
            // checks then set CANCELLED_LOADING.
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
            {
               final long age = ts - playlistStore.timestamp;
               // a non-positive maximum age accepts any file
               if (maxAgeMillis <= 0 ||
                   (age >= 0 && age <= maxAgeMillis))
               {
                  result = playlistStore.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService receives the playlist before the caller sends the LOADED
                  // broadcast.
                  AudioService.onPlaylistLoaded(result);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (playlistStore.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException fnfe)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }

   /**
    * Runs on the main thread while onHandleIntent may be busy on the worker thread, so
    * cancellation has to happen here. The CANCEL intent still goes to super and is queued, and it
    * reaches onHandleIntent later as a no-op.
    */
   @Override public int onStartCommand(Intent i, int j, int startId)
   {
      final String action = ( i == null ) ? null : i.getAction();
      if (ACTION_CANCEL.equals(action))
      {
         cancelled = true;
         if (playlistStore != null)
         {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(i, j, startId);
   }

   /**
    * Builds an explicit LOAD intent; a maximum age of 0 accepts the saved file however old it is.
    */
   static Intent loadIntent(final Context c, String filename)
   {
      return new Intent(ACTION_LOAD,
                        null /*data*/,
                        c /*packageContext*/,
                        Audio106650_PlaylistManager.class)
         .putExtra(EXTRA_FILENAME,
                   filename)
         .putExtra(EXTRA_MAX_AGE_MILLISECS,
                   0L);
   }
}
