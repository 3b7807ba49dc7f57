/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and dispatches on the intent action in onHandleIntent. Each step records a
 * PlaylistStatus through setStatus, which also persists it in private shared preferences so the
 * static getStatus, isLoading, isExpanding and isSaving helpers can read it from any
 * ContextWrapper. Results go out as local broadcasts, and a loaded or expanded playlist is kept in
 * the static currentPlaylist for later EXPAND and SAVE requests. CANCEL intents are caught on the
 * main thread in onStartCommand, which flags the live loader and expander; onHandleIntent checks
 * those flags once the work returns.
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

public class Audio106986_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance; EXPAND and SAVE read it, and it is replaced
   * only after a successful load or expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read and
   * cancel them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only in onStartCommand and never cleared, so every later request this instance handles
   * sees it as true.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
   * it for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio106986_PlaylistManager()
  {
    super("Audio106986_PlaylistManager");
  }
  
  /**
   * The max age of 0 accepts a stored playlist whatever its timestamp; without the extra,
   * onHandleIntent would fall back to 86400000 ms.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.action.LOAD", null, context, Audio106986_PlaylistManager.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null unless the stored playlist is fresh. Age is now minus the stored timestamp: with
   * a max age of 3600000 ms, a playlist written 600000 ms ago loads. A timestamp in the future
   * gives a negative age and counts as stale unless max age is 0 or less. A cancelled read
   * leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    // Stored in the field before the read starts, so a CANCEL arriving mid-read can mark this
    // loader.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before the read, so the time spent loading does not count toward the
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled read returns null here; onHandleIntent then sees loader.isCancelled() and
        // reports CANCELLED_LOADING.
        if ((loader.isCancelled()) || (loader.hasFailed())) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        long age = now - loader.timestamp;
        // A non-positive max age accepts a stored playlist of any age
        if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
        {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent sends PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
      }
      catch (FileNotFoundException e)
      {
        // Caught ahead of IOException because FileNotFoundException is its subclass; a missing
        // file gets its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    }
    else {
      return playlist;
    }
  }
  
  /**
   * Reads the persisted status, so it works even when no service instance is running; a stored
   * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  /**
   * The action and broadcast names in this class begin with this prefix; the extra keys do not.
   */
  public static String getPrefix()
  {
    return "com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, and so does an
   * IOException from save. In either case the error broadcast carries the filename when it is not
   * null.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one that wraps the playlist; onDestroy leaves it alone
      // while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit() writes synchronously, so a getStatus call made after this returns already sees the
   * new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager", MODE_PRIVATE);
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
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    // Uses the status field, so every caller sets the error status before broadcasting.
    errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(errorIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    // EXPANDING counts as loading here, and isSaving below counts it as saving too.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running or pending load is marked cancelled on shutdown unless a save is in progress; an
    // active expansion is always cancelled.
    if ((status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the sender omits the extra.
        long age = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, age);
          // If any cancel flag is set, the result is reported as CANCELLED_LOADING even when a
          // playlist was read.
          if ((!this.cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            // A null result without cancellation carries the status loadPlaylist left behind:
            // NOT_FOUND, STALE or ERROR_LOADING.
            if (playlist == null)
            {
              Intent error = new Intent();
              error.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              error.addCategory("android.intent.category.DEFAULT");
              error.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS", status.name());
              error.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
              broadcaster.sendBroadcast(error);
            }
            else if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The playlist is stored before the broadcast, so receivers that call
              // getCurrentPlaylist get the new playlist.
              currentPlaylist = playlist;
              broadcast.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(broadcast);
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
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works from a snapshot of the current playlist; with none loaded, the request ends in
        // ERROR_EXPANDING with no playlist id.
        Playlist org = currentPlaylist;
        if (org != null)
        {
          String originalId = org.id;
          // All four array resource ids default to 0 when the extra is absent.
          int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME");
          // A null filename passes this test because "".equals(null) is false; savePlaylist then
          // rejects it with ERROR_SAVING.
          boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expanded = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, org.id);
          }
          else if (org != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              expander = new Playlist.PlaylistExpander(org.id, org.name);
              if (expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(typesResId);
                // Copies the original's metadata so the expanded playlist keeps its options,
                // description, author and category.
                expander.options = org.options;
                expander.description = org.description;
                expander.author = org.author;
                expander.category = org.category;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The cancel check comes before the result check, so a cancelled expander gives
          // CANCELLED_EXPANDING even if build() returned a playlist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // The order is: AudioService is notified, then currentPlaylist is replaced and
            // PLAYLIST_EXPANDED is sent, then the optional save runs. The save's SAVED or
            // ERROR_SAVING status replaces EXPANDED.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              broadcast.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcaster.sendBroadcast(broadcast);
            }
            if (save) {
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; if none is loaded, savePlaylist sets ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread as soon as the intent arrives, so a cancel reaches work already
    // running on the worker thread. The intent is still handed to super, so it is also queued and
    // later reaches the empty CANCEL branch.
    if ((intent != null) && ("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf leads to onDestroy, which checks the loader and expander again.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
