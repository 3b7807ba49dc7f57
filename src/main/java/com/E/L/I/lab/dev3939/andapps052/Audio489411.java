/*
 * Shows a track list with play, pause, previous, next, shuffle and repeat controls, drives
 * playback through a bound AudioService, and keeps the list, seek bar, time labels and title in
 * step with that service's local broadcasts. The playlist is either built at once from resource
 * arrays or arrives later from Audio489411_PlaylistManager, whose LOADED and EXPANDED broadcasts
 * replace the playlist field and hand it to the service. The playlist and audioService fields are
 * the shared state read throughout the class, and the playback UI updates first check
 * isPlayingThisPlaylist so that another playlist's broadcasts leave this screen alone. onStart
 * binds the service and registers the receivers, and onStop saves, cancels background work,
 * unbinds and unregisters them, so each start is paired with one stop. Context menu actions assign
 * tracks as system sounds after the write-settings and storage permission steps, share a text
 * description, and manage cached downloads through AudioCacheService.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio489411 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Registered in onStart for the two outcome actions of the ringtone-setting service started by
    * setTrackAsSound. Neither branch changes any state, so a success or a failure leaves the
    * screen as it is.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ( "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action) )
         {
            // The ringtone was set successfully.
         }
         else
         if ( "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action) )
         {
            // An error has occurred; nothing is done here.
         }
      }
   }

   /**
    * Runs on a background thread, brings the cache service's record for each playlist track into
    * line with the files on disk and with the player's state, then refreshes the list on the UI
    * thread if any record changed.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be assigned before execute(): doInBackground dereferences owner with no null check.
       */
      Audio489411 owner;

      /**
       * Returns a Boolean that is true when at least one cache record was changed. With a bound
       * audio service it also marks the service's current track as playing, streaming or paused
       * and stops stale markers; without one it checks files only.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changeMade = false;
         Playlist playlist = owner.playlist;

         if ( (playlist != null) && (owner.audioCacheService != null) )
         {
            // Both settings are read once per run, so a change made while the loop is running
            // applies only to the next run.
            boolean cachingAllowed = NetworkUtils.isCacheEnabled();
            boolean downloadingAllowed = NetworkUtils.isDownloadAllowed();
            AudioItem itemCurrentInService;
            int numTracks;
            AudioItem item;
            String uri;
            boolean thisIsCurrentPlaylist;
            boolean thisIsCurrentInService;

            if ( owner.audioService != null )
            {
               // When this playlist is not the service's playlist, AudioItem.empty() is used as
               // the comparison target, so no row in this loop is treated as the service's current
               // item.
               thisIsCurrentPlaylist = playlist.matches(owner.audioService.getPlaylist());
               itemCurrentInService = ( thisIsCurrentPlaylist ?
                                        owner.audioService.getCurrentItem() :
                                        AudioItem.empty() );
               numTracks = playlist.size();

               // isCancelled is tested before each track, so a cancel(true) from onStop ends the
               // loop between tracks rather than partway through one.
               for (int i = 0; (i < numTracks) && (! isCancelled()); ++i)
               {
                  item = playlist.getItem(i);

                  if ( item != null )
                  {
                     uri = item.uri;
                     thisIsCurrentInService = item.matches(itemCurrentInService);

                     if ( owner.audioCacheService.hasItem(uri) )
                     {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                        // A record flagged as cached is kept only if caching is allowed and its
                        // file exists. Example: caching turned off with the file still on disk
                        // gives fileExists false, so the flag is cleared and changeMade becomes
                        // true.
                        if ( cacheItem.cached )
                        {
                           // The checks short-circuit in order, so getFilePath is called only with
                           // a non-null, non-empty file name, and only when caching is allowed.
                           boolean fileExists = cachingAllowed &&
                                                (owner.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                ((new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());

                           if ( ! fileExists )
                           {
                              owner.audioCacheService.setItemFlag(uri, false);
                              changeMade = true;
                           }
                        }
                        else
                        if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                        {
                           boolean fileExists = cachingAllowed &&
                                                (owner.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                ((new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());

                           if ( fileExists )
                           {
                              owner.audioCacheService.setItemFlag(uri, true);
                           }
                           else
                           {
                              owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }

                           changeMade = true;
                        }

                        // The state is taken from the record fetched at the top of this track's
                        // checks.
                        CacheItem.CacheState cacheState = cacheItem.state;

                        // A queued track starts downloading only when downloading is allowed, the
                        // item is downloadable and it is not a live stream; otherwise it stays
                        // queued and nothing is counted as changed.
                        if ( downloadingAllowed && (cacheState == CacheItem.CacheState.QUEUED) )
                        {
                           if ( item.isDownloadable() && (! (item.type.isLiveStream())) )
                           {
                              owner.audioCacheService.download(item.uri);
                           }
                        }
                        else
                        if ( (cacheState == CacheItem.CacheState.PLAYING) ||
                             (cacheState == CacheItem.CacheState.STREAMING) )
                        {
                           if ( (! thisIsCurrentPlaylist) || (! thisIsCurrentInService) )
                           {
                              owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                              changeMade = true;
                           }
                        }
                     }

                     // The service's current track takes its marker from the service: STREAMING
                     // when streaming, PLAYING when playing otherwise, PAUSED when paused. A
                     // stopped service leaves the marker as set above.
                     if ( thisIsCurrentPlaylist && thisIsCurrentInService )
                     {
                        if ( owner.audioService.isPlaying() )
                        {
                           if ( owner.audioService.isStreaming() )
                           {
                              owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                           }

                           changeMade = true;
                        }
                        else
                        if ( owner.audioService.isPaused() )
                        {
                           owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                           changeMade = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without an audio service only the file checks run; each continue skips the
               // changeMade assignment at the end of the track.
               numTracks = playlist.size();

               for (int i = 0; (i < numTracks) && (! isCancelled()); ++i)
               {
                  item = playlist.getItem(i);

                  if ( item != null )
                  {
                     uri = item.uri;

                     if ( owner.audioCacheService.hasItem(uri) )
                     {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                        // A cached record whose file exists while caching is allowed is left
                        // untouched; in every other case, including caching being disabled, its
                        // cached flag is cleared.
                        if ( cacheItem.cached )
                        {
                           if ( cachingAllowed )
                           {
                              boolean fileExists = (owner.audioCacheService != null) &&
                                                   (cacheItem.fileName != null) &&
                                                   (cacheItem.fileName.length() > 0) &&
                                                   ((new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());

                              if ( fileExists )
                              {
                                 continue;
                              }
                           }

                           owner.audioCacheService.setItemFlag(uri, false);
                        }
                        else
                        {
                           // Records that are neither cached nor DOWNLOADED are skipped with no
                           // change counted.
                           if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                           {
                              boolean fileExists = cachingAllowed &&
                                                   (owner.audioCacheService != null) &&
                                                   (cacheItem.fileName != null) &&
                                                   (cacheItem.fileName.length() > 0) &&
                                                   ((new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());

                              if ( fileExists )
                              {
                                 owner.audioCacheService.setItemFlag(uri, true);
                              }
                              else
                              {
                                 owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                              }
                           }
                           else
                           {
                              continue;
                           }
                        }

                        changeMade = true;
                     }
                  }
               }
            }
         }
         else
         if ( owner.playlist != null )
         {
            AudioCacheService audioCacheService = owner.audioCacheService;
         }

         // The boxed flag is handed to onPostExecute as the task's result.
         return new Boolean(changeMade);
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Runs on the UI thread. The adapter is told to redraw only when the task was not cancelled
       * and a record changed, and only while the list view and its adapter exist.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changeMade = (Boolean) result;

         if ( (! isCancelled()) && changeMade )
         {
            if ( owner.playlistView != null )
            {
               RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

               if ( adapter != null )
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Handles the audio service's state, position, now-playing text, track and error broadcasts.
    * Every broadcast is ignored while this activity's playlist is not the one loaded in the
    * service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ( !Audio489411.this.isPlayingThisPlaylist() )
         {
            return;
         }

         if ( "com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action) )
         {
            // The STATE extra must carry the name of a PlayerState constant; valueOf throws on
            // null or on text that names no constant.
            String stateText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
            int playerTypeIdentifier = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

            switch ( state )
            {
               // Stopped resets the seek bar, looking it up again if onStop cleared it, sets the
               // time to zero, shows the play button, stops blinking, and clears the title unless
               // it already shows the no-track text.
               case Stopped:
               {
                  if ( seekBar == null )
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }

                  if ( seekBar != null )
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTrackBlink();

                  if ( (statusText != null) && (! statusText.equals(getString(R.string.no_track))) )
                  {
                     setTrackTitle("");
                  }

               }  break;

               // Paused shows the play button and starts the blink timer, which toggles the
               // current-time label until stopTrackBlink is called.
               case Paused:
               {
                  updatePlayPauseButtons(false);

                  // Pausing makes the current time blink. Any other state calls stopTrackBlink.
                  if ( blinkTimer != null )
                  {
                     blinkTimer.start();
                  }

               }  break;

               // Playing re-reads duration, position and title through refreshPlayerUi, which also
               // restarts the once-a-second progress updater.
               case Playing:
               {
                  refreshPlayerUi();

                  updatePlayPauseButtons(true);
                  stopTrackBlink();

               }  break;

               // Preparing shows the service's now-playing text, shows the pause button because a
               // track is about to play, and resets the seek bar and current time to zero.
               case Preparing:
               {
                  if ( audioService != null )
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopTrackBlink();

                  if ( seekBar != null )
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
               }  break;
            }

            // Force the track list to update.
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if ( adapter != null )
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         if ( "com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action) )
         {
            // The position is applied only while a seek bar is held; the SEEK_POSITION extra
            // defaults to 0 when missing.
            if ( seekBar != null )
            {
               int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else
         if ( "com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
         {
            // Empty or missing text falls back to the no-track string. Non-empty text is replaced
            // by an empty string when the service is stopped and a track title is already on
            // screen, which clears the title.
            String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");

            if ( (status == null) || (status.length() == 0) )
            {
               status = getString(R.string.no_track);
            }
            else
            {
               // A stopped service with a track already shown clears the text.
               if ( (audioService != null) &&
                    (audioService.getState() == AudioService.PlayerState.Stopped) &&
                    (statusText != null) && (! statusText.equals(getString(R.string.no_track))) )
               {
                  status = "";
               }
            }

            setTrackTitle(status);
         }
         else
         if ( "com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action) )
         {
         }
         else
         if ( "com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action) )
         {
            // A missing message leaves the title as it is.
            String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");

            if ( error != null )
            {
               setTrackTitle(error);
            }
         }
      }
   }

   /**
    * Receives cache service broadcasts but takes no action on any of them.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Reacts to playlist manager results: a loaded or expanded playlist replaces the current one
    * and is handed to the service, a not-loaded result starts an expansion from resources, and an
    * expansion error stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ( "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
         {
            // Computed before the playlist field is replaced, so it compares the outgoing playlist
            // with the service's: true when the service has no playlist or is playing the one
            // being replaced.
            boolean thisServicePlaylist = ( (audioService != null) &&
                                            ((audioService.getPlaylist() == null) ||
                                            audioService.getPlaylist().matches(Audio489411.this.playlist)) );

            // Preserve the repeat and shuffle states.
            Playlist.RepeatMode repeatMode = Audio489411.this.getRepeatMode();
            // The current modes are read before the swap and copied onto the loaded playlist, so
            // the user's shuffle and repeat settings survive a reload instead of whatever was
            // stored with it.
            Playlist.ShuffleMode shuffleMode = Audio489411.this.getShuffleMode();

            // Load the saved data.
            Playlist playlist = Audio489411_PlaylistManager.getCurrentPlaylist();

            // A null playlist from the manager leaves the current playlist, service and view
            // untouched.
            if ( playlist != null )
            {
               Audio489411.this.playlist = playlist;
               Audio489411.this.playlist.repeatMode = repeatMode;
               Audio489411.this.playlist.shuffleMode = shuffleMode;

               // Connect the current playlist with the play service.
               do
               {
                  // The do-while(false) acts as a block that break can leave early; with no
                  // service nothing is handed over here.
                  if ( (audioService == null) || (playlist == null) )
                  {
                     break;
                  }

                  Playlist servicePlaylist = audioService.getPlaylist();

                  if ( servicePlaylist != null )
                  {
                     Playlist.prepare();

                     // When the service's playlist differs from the loaded one but still matches
                     // it, the service's current track is carried over so the selection survives
                     // the reload. A non-matching service playlist breaks out and the service
                     // keeps its own playlist.
                     if ( ! servicePlaylist.isEqualTo(Audio489411.this.playlist) )
                     {
                        // Sync the reloaded playlist with the one in the service, including
                        // appropriate selection.
                        if ( ! servicePlaylist.matches(playlist) )
                        {
                           break;
                        }

                        // The service's index is trusted only when it points at the item the
                        // service is actually on. Example: the service index is 4 but the item
                        // there is not the current item, so the loaded playlist is searched by
                        // item, then by URI, and a hit at 2 makes 2 the current index.
                        int serviceTrackIndex = servicePlaylist.getCurrentIndex();

                        if ( (serviceTrackIndex == -1) ||
                             (! AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) )
                        {
                           AudioItem currentItem = audioService.getCurrentItem();

                           if ( currentItem != null )
                           {
                              // Look for the current item to determine where to set the current track.
                              serviceTrackIndex = playlist.indexOf(currentItem);

                              // If that fails, look for the current item URI.
                              if ( serviceTrackIndex == -1 )
                              {
                                 serviceTrackIndex = playlist.indexOfUri(currentItem.uri);
                              }
                           }
                           else
                           {
                              serviceTrackIndex = -1;
                           }
                        }

                        // isValidIndex rejects -1, so a current item that cannot be found leaves
                        // the loaded playlist's own selection unchanged.
                        if ( playlist.isValidIndex(serviceTrackIndex) )
                        {
                           playlist.setCurrentIndex(serviceTrackIndex);
                        }
                     }

                     // The service's player state is copied onto the loaded playlist so its rows
                     // show the same playing or paused state.
                     playlist.playerState = audioService.getState();
                  }

                  // Reached whenever a service exists and no break was taken, including when the
                  // service had no playlist; the start position is reset to the beginning of the
                  // track.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               } while (false);

               // Rebuild the playlist view.
               refreshPlaylistView();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Persists the playlist as adjusted above, with the carried-over modes and
               // selection, by sending a SAVE request to the playlist manager.
               savePlaylist();

               // Give the newly reloaded playlist to audioService.
               if ( thisServicePlaylist )
               {
                  audioService.setPlaylist(Audio489411.this.playlist);
                  audioService.startPosition = 0;
               }

               refreshPlayerUi();

               // If this playlist is paused, start blinking the time again.
               if ( (audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused) )
               {
                  if ( blinkTimer != null )
                  {
                     blinkTimer.start();
                  }
               }
            }
         }
         else
         if ( "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
         {
            // No saved playlist could be loaded, so one is built by expanding the resource track
            // lists; the result returns as PLAYLIST_EXPANDED.
            expandPlaylist();
         }
         else
         if ( "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
         {
            // Mirrors the LOADED branch, without the explicit save because expandPlaylist asks the
            // manager to save after expanding, and without refreshing the player UI.
            boolean thisServicePlaylist = ( (audioService != null) &&
                                            ((audioService.getPlaylist() == null) ||
                                            audioService.getPlaylist().matches(Audio489411.this.playlist)) );

            // Save the repeat and shuffle states, then read the expanded playlist.
            Playlist.RepeatMode repeatMode = Audio489411.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio489411.this.getShuffleMode();
            Playlist playlist = Audio489411_PlaylistManager.getCurrentPlaylist();

            if ( playlist != null )
            {
               Audio489411.this.playlist = playlist;
               Audio489411.this.playlist.repeatMode = repeatMode;
               Audio489411.this.playlist.shuffleMode = shuffleMode;

               // Connect the current playlist with the play service.
               do
               {
                  if ( (audioService == null) || (playlist == null) )
                  {
                     break;
                  }

                  Playlist servicePlaylist = audioService.getPlaylist();

                  if ( servicePlaylist != null )
                  {
                     Playlist.prepare();

                     if ( ! servicePlaylist.isEqualTo(Audio489411.this.playlist) )
                     {
                        // Sync the expanded playlist with the one in the service, including
                        // appropriate selection.
                        if ( ! servicePlaylist.matches(playlist) )
                        {
                           break;
                        }

                        int serviceTrackIndex = servicePlaylist.getCurrentIndex();

                        if ( (serviceTrackIndex == -1) ||
                             (! AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) )
                        {
                           AudioItem currentItem = audioService.getCurrentItem();

                           if ( currentItem != null )
                           {
                              // Look for the current item to determine where to set the current track.
                              serviceTrackIndex = playlist.indexOf(currentItem);

                              // If that fails, look for the current item URI.
                              if ( serviceTrackIndex == -1 )
                              {
                                 serviceTrackIndex = playlist.indexOfUri(currentItem.uri);
                              }
                           }
                           else
                           {
                              serviceTrackIndex = -1;
                           }
                        }

                        if ( playlist.isValidIndex(serviceTrackIndex) )
                        {
                           playlist.setCurrentIndex(serviceTrackIndex);
                        }
                     }

                     playlist.playerState = audioService.getState();
                  }

                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               } while (false);

               // Rebuild the playlist view.
               refreshPlaylistView();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Give the newly expanded playlist to audioService.
               if ( thisServicePlaylist )
               {
                  audioService.setPlaylist(Audio489411.this.playlist);
                  audioService.startPosition = 0;
               }
            }

            // Runs even when the manager returned no playlist, so the refresh spinner never stays
            // on after an expansion result.
            stopRefreshProgress();
         }
         else
         if ( "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
         {
         }
         else
         if ( "com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.ERROR".equals(action) )
         {
            // The STATUS extra must name a PlaylistStatus constant when present. Only expansion
            // errors need handling here, since only an expansion starts the refresh spinner.
            String statusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");

            if ( statusText != null )
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);

               switch ( status )
               {
                  case ERROR_EXPANDING:
                  {
                     stopRefreshProgress();
                  }  break;

                  case ERROR_LOADING:
                  {
                  }  break;

                  case ERROR_SAVING:
                  {
                  }  break;
               }
            }
         }
      }
   }

   private static boolean flagEnabled = true;
   /**
    * Shared by every instance of this activity; isParentReachable asks it about this activity.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * -1 means not yet resolved; onCreate fills it in once, and it is passed to AppUtils.getAppName
    * when a share text has no track description.
    */
   int appNameResId = -1;
   private int toolbarColor;
   /**
    * Holds the sound type (1 ringtone, 2 notification, 3 alarm, as mapped in
    * assignSoundWithPermission) across the settings screen and permission dialogs; -1 means no
    * request is pending.
    */
   private int pendingRequestCode = -1;
   /**
    * The track index waiting on the same request; always reset to -1 together with
    * pendingRequestCode.
    */
   private int pendingItemIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Mirrors the last text given to setTrackTitle. Comparing it with the no-track string tells
    * whether a real title is on screen, and it is saved and restored with the instance state.
    */
   private String statusText;
   /**
    * The track info fields below are filled by showTrackInfo, saved in onSaveInstanceState,
    * restored in onCreate and shown by onPrepareDialog for dialog 2.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   private Toast toast = null;
   /**
    * Both colours start as the same semi-transparent white until applyToolbarTheme derives them
    * from the toolbar theme or swatch.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   /**
    * True between onServiceConnected and onStop or a disconnect; decides whether playTrackAt binds
    * or refreshes directly.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as a bind is issued, so onStart does not bind a second time while the first
    * connection is still pending; onStop resets both flags.
    */
   private boolean bindRequested = false;
   /**
    * These capability flags gate the sound, share and menu entries: onCreateContextMenu adds an
    * entry only when its flag is set, and onContextItemSelected checks it again before acting.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = false;
   private boolean shareInMenu = false;
   /**
    * True while the track info dialog is open or about to be restored; the dialog's OK button and
    * cancel listener set it back to false.
    */
   boolean showingTrackInfo;
   /**
    * Vertical scroll of the track info text, captured on save and reapplied after the dialog is
    * laid out.
    */
   int trackInfoScrollY;


   /**
    * The URI compared in isNewHtml and saved under the LastBad7Html key; volatile so a write made
    * on another thread is seen by the UI thread's checks.
    */
   volatile String lastBadHtml;
   /**
    * The item whose track info is being fetched; set by the context menu, read by onPrepareDialog
    * for dialog 3, cleared by showTrackInfo, a cancelled progress dialog or a failed asset open.
    */
   AudioItem pendingItem;
   /**
    * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
    */
   TrackInfoTask pendingTask;

   /**
    * Set true when the activity is asked to retain a non-configuration instance and false again in
    * onPause.
    */
   private boolean retainingInstance;
   /**
    * True while a refresh was started before the refresh menu item existed; onCreateOptionsMenu
    * starts the spinner when it sees it, and it is saved across recreation.
    */
   private boolean refreshInProgress;
   /**
    * Whether the options menu keeps its refresh item; set when the playlist is expandable.
    */
   private boolean needRefreshAction;
   /**
    * Set on a fresh launch not started from a notification; the first autoplay check clears it
    * whether or not playback starts.
    */
   private boolean autoPlayOnStart;
   /**
    * Whether the track list comes from expansion by the playlist manager rather than directly from
    * resources; decides saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;

   private AudioCacheService audioCacheService;
   private LocalBroadcastManager localBroadcastManager;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;

   private boolean cacheServiceBound;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * The visibility the next blink tick applies; each tick flips it.
    */
   private boolean blinkVisible = false;
   /**
    * Built in the constructor; see there for its rescheduling rule.
    */
   private Runnable progressUpdater;

   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Null while the menu has not been created or the refresh action was removed; the refresh
    * progress helpers check it before touching the action view.
    */
   private MenuItem refreshItem;
   private Playlist playlist;
   /**
    * Dropped when the cache service disconnects.
    */
   private PlaylistLoader pendingPlaylistLoader;
   /**
    * The seek bar and title view are cached lookups; onStop and playTrackAt null them so the next
    * refresh finds the current views again.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private View trackInfoView;

   /**
    * Created during construction on the main thread, so the runnables posted to it run on the UI
    * thread.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Screen rotation read in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Autoplay consumes
    * it once and resets it.
    */
   private int autoPlayTrack = -1;

   /**
    * Builds the progress updater that keeps the seek bar and current time in step with the service
    * while a track plays.
    */
   public Audio489411()
   {
      // Each run reads the position and, while the service reports playing, posts itself again
      // 1000 ms later on the seek bar, so updates stop by themselves once playback stops. A
      // position of -1 shows 0:00.
      this.progressUpdater = new Runnable()
      {
         @Override
         public void run()
         {
            if ( audioService == null )
            {
               return;
            }
            if ( Audio489411.this.seekBar != null )
            {
               int currentPosition = audioService.getCurrentPosition();

               if ( currentPosition != -1 )
               {
                  Audio489411.this.seekBar.setProgress(currentPosition);
                  Audio489411.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
               else
               {
                  Audio489411.this.seekBar.setProgress(currentPosition);
                  Audio489411.this.setCurrentTimeText("0:00");
               }

               if ( audioService.isPlaying() )
               {
                  Audio489411.this.seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      };
   }

   /**
    * Connects to the playback service. On connection it refreshes the UI, shares one playlist
    * object with the service when they match, and performs any pending autoplay.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder carries a reference to the service; the reference may yield null, which the
         // later checks allow for.
         audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
         serviceBound = true;

         refreshPlayerUi();

         if ( audioService != null )
         {
            // A service already paused on this playlist gets its blinking time back as the
            // activity reconnects.
            if ( isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused) )
            {
               if ( blinkTimer != null )
               {
                  blinkTimer.start();
               }
            }
         }

         if ( (playlist != null) && (audioService != null) )
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A non-empty service playlist that matches this one replaces the local object, so
            // both point at the same instance and later index or shuffle changes affect both. A
            // non-empty playlist that does not match is left with the service, and this activity
            // keeps its own.
            if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
            {
               if ( playlist.matches(servicePlaylist) )
               {
                  playlist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);

                  // Set the playlist in the adapter.
                  PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                  if ( adapter != null )
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            }

            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so it never interrupts active playback. An explicit autoPlayTrack wins over
            // autoPlayOnStart, and both are cleared after the check so a reconnect does not play
            // again.
            boolean isCurrentService = playlist.matches(audioService.getPlaylist());
            if ( autoPlayTrack >= 0 )
            {
               if ( audioService.isStopped() || (audioService.isPaused() && (! isCurrentService)) )
               {
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayOnStart = false;
            }
            else
            if ( autoPlayOnStart )
            {
               if ( audioService.isStopped() || (audioService.isPaused() && (! isCurrentService)) )
               {
                  playTrackAt(0);
               }
               autoPlayOnStart = false;
            }
         }

         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      // Only the bound flag is cleared; the audioService reference stays until onDestroy.
      public final void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
      }
   };

   /**
    * Connects to the cache service, then selects the shared audio cache file before calling
    * mergeAndDeleteCache with the activity-specific cache file name.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
         cacheServiceBound = true;

         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.mergeAndDeleteCache("Audio489411_cache.dat");
      }

      // The pending playlist loader is dropped along with the connection.
      public final void onServiceDisconnected(ComponentName className)
      {
         cacheServiceBound = false;
         pendingPlaylistLoader = null;
      }
   };

   /**
    * Each tick toggles the current-time label between visible and invisible. The timer is started
    * only on paused paths and stopped by stopTrackBlink, which leaves the label visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      public final void run()
      {
         if ( currentTimeView == null )
         {
            return;
         }

         currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
         blinkVisible = !blinkVisible;
      }
   });

   /**
    * Tints the player controls. A colour of -1 means derive the active colour from the toolbar
    * theme; if the theme attribute is absent the previous active colour is kept. The inactive
    * colour is the theme's secondary colour for the active one, used for the shuffle and repeat
    * indicators.
    */
   private void applyToolbarTheme(int color)
   {
      if ( color == -1 )
      {
         int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

         if ( attrId != 0 )
         {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
            activeColor = color;
         }
      }
      else
      {
         activeColor = color;
      }

      // Starts equal to the active colour, so without a toolbar theme the indicators look the same
      // in both states.
      inactiveColor = activeColor;

      int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if ( attrId != 0 )
      {
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), activeColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);

      if ( imageView != null )
      {
         imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);

      if ( imageView != null )
      {
         imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);

      if ( textView != null )
      {
         textView.setTextColor(activeColor);
      }

      textView = (TextView) findViewById(R.id.time_current);

      if ( textView != null )
      {
         textView.setTextColor(activeColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);

      if ( imageView != null )
      {
         imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);

      if ( imageView != null )
      {
         imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);

      if ( imageView != null )
      {
         imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);

      if ( imageView != null )
      {
         imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);

      if ( textView != null )
      {
         textView.setTextColor(activeColor);
      }
   }

   /**
    * Registers an empty expander playlist with the manager under this activity's key and current
    * modes, then sends EXPAND with the resource array ids. The result arrives as PLAYLIST_EXPANDED
    * or ERROR in PlaylistManagerReceiver, and the refresh spinner runs until then.
    */
   private void expandPlaylist()
   {
      Intent msgIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Audio489411_PlaylistManager.class);

      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.key = "Audio489411/playlist_520699_57219_489411";
      playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistExpander.shuffleMode = getShuffleMode();
      playlistExpander.repeatMode = getRepeatMode();
      playlistExpander.className = getClass().getName();
      // The expander's playlist is registered with the manager before the EXPAND intent is sent.
      Audio489411_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

      msgIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio489411_track_files);
      msgIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio489411_track_titles);
      msgIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio489411_track_descriptions);
      msgIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio489411_track_types);
      msgIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio489411_playlist.json");
      msgIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(msgIntent);
      startRefreshProgress();
   }

   /**
    * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. The fallbacks to the
    * playlist, the service and finally OFF are reached only when getAppPrefs returns null; a
    * stored name that names no constant makes valueOf throw.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getAppPrefs();

      if ( prefs != null )
      {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if ( mode == null )
      {
         if ( playlist != null )
         {
            mode = playlist.repeatMode;
         }
         else
         if ( audioService != null )
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL, with the
    * same fallback order.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getAppPrefs();

      if ( prefs != null )
      {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if ( mode == null )
      {
         if ( playlist != null )
         {
            mode = playlist.shuffleMode;
         }
         else
         if ( audioService != null )
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Maps a RingtoneManager type to its display string for error toasts; any other type throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType)
   {
      int id = 0;

      switch ( soundType )
      {
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            id = R.string.notification_sound;
         }  break;

         case RingtoneManager.TYPE_ALARM:
         {
            id = R.string.alarm_sound;
         }  break;

         case RingtoneManager.TYPE_RINGTONE:
         {
            id = R.string.ringtone;
         }  break;

         default:
         {
            throw new IllegalArgumentException("Invalid type: " + soundType);
         }
      }

      return getString(id);
   }

   /**
    * A fixed preferences file name shared with other activities that use it, unlike
    * getPreferences, which is per activity. Shuffle and repeat settings live here; the list
    * position lives in getPreferences.
    */
   private SharedPreferences getAppPrefs()
   {
      return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", MODE_PRIVATE);
   }

   /**
    * True only when a service is bound, a playlist exists, and the service's playlist matches it;
    * the playback UI updates and the prev and next routing depend on it.
    */
   private boolean isPlayingThisPlaylist()
   {
      return ( (audioService != null) &&
               (playlist != null) &&
               playlist.matches(audioService.getPlaylist()) );
   }

   /**
    * Builds "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
    */
   private static String analyticsEventName()
   {
      String name = "Audio".toLowerCase() + "_event";
      return name;
   }

   /**
    * From API 23 the system write-settings grant is checked at runtime; older releases need no
    * grant, so the result is true there.
    */
   private boolean canWriteSettings()
   {
      boolean allowed = false;

      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
      {
         allowed = android.provider.Settings.System.canWrite(this);
      }
      else
      {
         allowed = true;
      }

      return allowed;
   }

   /**
    * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
    * manager counts as telephony. A device with no phone radio therefore has the ringtone entry
    * hidden and ringtone requests refused.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      return ( (telephonyManager == null) ||
               (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) );
   }

   /**
    * With the refresh item present the action view is expanded at once and the flag stays false;
    * without it the flag records the request so onCreateOptionsMenu can start the spinner once the
    * item exists.
    */
   private void startRefreshProgress()
   {
      boolean startProgress = true;

      if ( refreshItem != null )
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgress = false;
      }

      refreshInProgress = startProgress;
   }

   /**
    * Collapses the action view if present and always clears the pending flag.
    */
   void stopRefreshProgress()
   {
      if ( refreshItem != null )
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      refreshInProgress = false;
   }

   /**
    * Records the request, then checks storage permission. Missing permission leads to a rationale
    * dialog or a direct system request using the sound type as request code, finished in
    * onRequestPermissionsResult; a granted permission maps type 1, 2 or 3 to ringtone,
    * notification or alarm and clears the pending values at once.
    */
   private void assignSoundWithPermission(int type, int trackIndex)
   {
      pendingRequestCode = type;
      pendingItemIndex = trackIndex;

      if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
      {
         if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
               public final void onClick(DialogInterface dialog, int which)
               {
                  // OK requests the permission with the stored code; Cancel, any other button or
                  // cancelling the dialog drops the pending request.
                  switch ( which )
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        ActivityCompat.requestPermissions(Audio489411.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                     }  break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                     }  break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               public final void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
         }
         else
         {
            ActivityCompat.requestPermissions(Audio489411.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
         }
      }
      else
      {
         switch ( type )
         {
            case 1:
            {
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }  break;

            case 2:
            {
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }  break;

            case 3:
            {
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }  break;
         }

         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Selects the track locally, then, if the adapter has that row and a service is bound, hands
    * the service the playlist and sends a play intent with the track index. Without a service
    * nothing is sent, and the index change is the only effect.
    */
   private void playTrackAt(int index)
   {
      if ( playlist != null )
      {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      AudioItem audioItem = ( (adapter != null) ? (AudioItem) adapter.getItem(index) : null );

      if ( (audioItem == null) || (audioService == null) )
      {
         return;
      }

      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlayerUi find it again and, because it is
      // null, replace the title with the service's now-playing text.
      trackTitleView = null;

      // When no connection exists yet the play intent is also used for binding; onServiceConnected
      // then refreshes the UI.
      if ( ! serviceBound )
      {
         bindRequested = true;
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         refreshPlayerUi();
      }
   }

   /**
    * Re-finds the seek bar each time. When the service is missing or playing another playlist,
    * every control is reset and the seek bar is disabled; otherwise the seek bar range, position,
    * time labels, title and buttons are taken from the service.
    */
   private void refreshPlayerUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if ( seekBar != null )
      {
         if ( (audioService == null) || (! isPlayingThisPlaylist()) )
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTrackBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if ( adapter != null )
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            seekBar.setEnabled(true);

            // Without a track the seek bar stays enabled at position 0 and the time labels keep
            // their text.
            if ( audioService.hasTrack() )
            {
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when no title view is cached or no real title is
               // shown, so an error or status text already on screen is kept.
               if ( (trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)) )
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int currentPosition = audioService.getCurrentPosition();
               String positionText;

               if ( currentPosition != -1 )
               {
                  seekBar.setProgress(currentPosition);
                  positionText = TimeFormatter.format(currentPosition);
               }
               else
               {
                  seekBar.setProgress(0);
                  positionText = "0:00";
               }

               setCurrentTimeText(positionText);

               int total = audioService.getDuration();

               setTotalTimeText(((total != -1) ? TimeFormatter.format(total) : "0:00"));

               // While playing, progressUpdater is queued here and keeps re-posting itself every
               // second.
               if ( audioService.isPlaying() )
               {
                  // While playing, the updater keeps re-posting itself every second.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // Only user drags act: the service seeks only when this playlist is the one playing,
            // while the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if ( fromUser && (audioService != null) )
                  {
                     if ( isPlayingThisPlaylist() )
                     {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               public final void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               public final void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Creates the adapter the first time and afterwards just swaps its playlist, restores the saved
    * scroll position, then performs a pending autoplay once a playlist and service both exist,
    * under the same rules as onServiceConnected.
    */
   void refreshPlaylistView()
   {
      // Has onCreate yet to complete?
      if ( playlistView == null )
      {
         return;
      }

      // The adapter receives this activity as its click and context menu listener.
      if ( playlistView.getAdapter() == null )
      {
         playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio489411));
      }
      else
      {
         // Set the playlist in the adapter.
         PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

         if ( adapter != null )
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if ( prefs != null )
      {
         // listIndex is written by savePlaylistState; 0 is used when nothing was saved yet.
         int topItem = prefs.getInt("listIndex", 0);
         if ( layoutManager != null )
         {
            layoutManager.scrollToPosition(topItem);
         }
      }

      if ( (playlist == null) || (audioService == null) )
      {
         return;
      }

      if ( autoPlayTrack >= 0 )
      {
         boolean isCurrentService = playlist.matches(audioService.getPlaylist());

         if ( audioService.isStopped() || (audioService.isPaused() && (! isCurrentService)) )
         {
            playTrackAt(autoPlayTrack);
         }

         autoPlayTrack = -1;
         autoPlayOnStart = false;
      }
      else
      if ( autoPlayOnStart )
      {
         boolean isCurrentService = playlist.matches(audioService.getPlaylist());

         if ( audioService.isStopped() || (audioService.isPaused() && (! isCurrentService)) )
         {
            playTrackAt(0);
         }

         autoPlayOnStart = false;
      }
   }

   /**
    * Asks the playlist manager to load the saved playlist file, passing the maximum age as an
    * extra. onCreate passes 0 when a track info dialog is being restored and 86400000 otherwise,
    * which is 24 hours in milliseconds.
    */
   private void requestPlaylistLoad(long maxAgeMillis)
   {
      Intent serviceMsg = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.action.LOAD", null,
                                     this, Audio489411_PlaylistManager.class);
      serviceMsg.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio489411_playlist.json");
      serviceMsg.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(serviceMsg);
   }

   /**
    * Registers the current playlist with the manager first and then sends SAVE for the playlist
    * file.
    */
   private void savePlaylist()
   {
      Intent msgIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.action.SAVE", null,
                                    this, Audio489411_PlaylistManager.class);
      msgIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio489411_playlist.json");
      Audio489411_PlaylistManager.setCurrentPlaylist(playlist);

      startService(msgIntent);
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
    * player state and current track. Nothing is saved when no layout manager exists yet.
    */
   private void savePlaylistState()
   {
      if ( layoutManager != null )
      {
         int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();

         if ( topItem == -1 )
         {
            topItem = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if ( prefs != null )
         {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
               editor.putInt("listIndex", topItem);

               // Save the player state as well.
               if ( playlist != null )
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   /**
    * Looks the label up lazily and ignores the call if the layout has no such view.
    */
   private void setCurrentTimeText(String timeText)
   {
      if ( currentTimeView == null )
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if ( currentTimeView != null )
      {
         currentTimeView.setText(timeText);
      }
   }

   private void setTotalTimeText(String timeText)
   {
      if ( totalTimeView == null )
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if ( totalTimeView != null )
      {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Sets the mode on the local playlist and on the service's playlist, reshuffling each for
    * SHUFFLE, then saves the mode and shows the toast if given. The service's list is reshuffled
    * only when its order differs from the local one; after onServiceConnected they are the same
    * object, so one shuffle covers both.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
   {
      if ( playlist != null )
      {
         playlist.shuffleMode = shuffleMode;

         if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
         {
            playlist.shuffle();
         }
      }

      Playlist audioServicePlaylist = ( (audioService != null) ? audioService.getPlaylist() : null );

      if ( audioServicePlaylist != null )
      {
         audioServicePlaylist.shuffleMode = shuffleMode;

         if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
         {
            if ( (playlist == null) || (! audioServicePlaylist.hasSameOrder(playlist)) )
            {
               audioServicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);

      SharedPreferences prefs = getAppPrefs();

      if ( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit();

         if ( editor != null )
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // Menu callers pass null, so the toast appears only for the on-screen toggle.
      if ( (toastMessage != null) && (toastMessage.length() > 0) )
      {
         showToast(toastMessage);
      }
   }

   /**
    * Applies the mode to the service and the local playlist, updates the icon and saves the mode;
    * the toast follows the same rule as setShuffleMode.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      if ( audioService != null )
      {
         audioService.setRepeatMode(repeatMode);
      }

      if ( playlist != null )
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getAppPrefs();

      if ( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit();

         if ( editor != null )
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if ( (toastMessage != null) && (toastMessage.length() > 0) )
      {
         showToast(toastMessage);
      }
   }

   /**
    * Rejects the request in order when external storage is not mounted, the index is invalid, the
    * track is a live stream, or a ringtone is requested on a device without telephony, each with
    * its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
    * sound type.
    */
   private void setTrackAsSound(int trackIndex, int soundType)
   {
      if ( ! (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) )
      {
         String soundTypeName = getSoundTypeName(soundType);

         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem audioItem = null;

      if ( playlist != null )
      {
         if ( playlist.isValidIndex(trackIndex) )
         {
            audioItem = playlist.getItem(trackIndex);
         }

         if ( audioItem != null )
         {
            if ( audioItem.type.isLiveStream() )
            {
               String soundTypeName = getSoundTypeName(soundType);

               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
               return;
            }

            if ( (! hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE) )
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", soundType);

            startService(serviceIntent);
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI for
    * streams, and falls back to the URI when there is no title. Example: title "Song", no album,
    * artist "Band", year "1999", stream item gives "Song (Band, 1999) " followed by the URI. The
    * result is always wrapped in the listening_to string.
    */
   private String describeNowPlaying(AudioItem item)
   {
      String descr = "";

      if ( item != null )
      {
         String title = item.title;

         if ( (title != null) && (title.length() > 0) )
         {
            String album = item.album;
            String artist = item.artist;
            // Despite its name this holds the item's year.
            String track = item.year;
            boolean albumIsValid = (album != null) && (album.length() > 0);
            boolean artistIsValid = (artist != null) && (artist.length() > 0);
            boolean trackIsValid = (track != null) && (track.length() > 0);

            descr = title;

            if ( albumIsValid || artistIsValid || trackIsValid )
            {
               descr = descr + " (";

               if ( albumIsValid )
               {
                  descr = descr + album;

                  if ( artistIsValid )
                  {
                     descr = descr + ", " + artist;
                  }

                  if ( trackIsValid )
                  {
                     descr = descr + ", " + track;
                  }
               }
               else
               if ( artistIsValid )
               {
                  descr = descr + artist;

                  if ( trackIsValid )
                  {
                     descr = descr + ", " + track;
                  }
               }
               else
               if ( trackIsValid )
               {
                  descr = descr + track;
               }

               descr = descr + ")";
            }

            if ( item.isStream() )
            {
               // The URL goes last.
               if ( descr.length() > 0 )
               {
                  descr = descr + " ";
               }

               descr = descr + item.uri;
            }
         }
         else
         if ( (item.uri != null) && (item.uri.length() > 0) )
         {
            descr = item.uri;
         }
      }

      return getString(R.string.listening_to, descr);
   }

   /**
    * statusText is updated even when the view cannot be found, so the saved state still records
    * the text.
    */
   private void setTrackTitle(String trackTitle)
   {
      statusText = trackTitle;

      if ( trackTitleView == null )
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }

      if ( trackTitleView != null )
      {
         trackTitleView.setText(trackTitle);
      }
   }

   /**
    * One Toast is created and reused, so a new message replaces the one on screen instead of
    * queuing behind it. Empty or null text shows nothing.
    */
   private void showToast(String text)
   {
      if ( (text != null) && text.length() > 0 )
      {
         if ( toast == null )
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if ( toast != null )
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * The same listener serves both buttons; callers tell them apart by the button constant. The
    * cancel listener covers back presses and taps outside.
    */
   private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(text)
                                 .setPositiveButton(android.R.string.ok, listener)
                                 .setNegativeButton(android.R.string.cancel, listener)
                                 .setOnCancelListener(cancelListener);
      Dialog dialog = builder.create();

      dialog.show();
   }

   /**
    * Stops the blink timer and leaves the current time visible. The blink itself is started only
    * through blinkTimer.start().
    */
   void stopTrackBlink()
   {
      if ( (blinkTimer != null) && (currentTimeView != null) )
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
    * active colour, ALL_TRACKS the plain repeat icon in the active colour. Any other value gets
    * the plain icon in the inactive colour.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

      if ( indicator != null )
      {
         int colorId = inactiveColor;

         switch ( repeatMode )
         {
            case OFF:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               colorId = inactiveColor;
            }  break;

            case ONE_TRACK:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               colorId = activeColor;
            }  break;

            case ALL_TRACKS:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               colorId = activeColor;
            }  break;

            default:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         indicator.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The pause button is shown only when playing is reported and this playlist is the service's;
    * in every other case the play button is shown. Exactly one of the two is visible afterwards.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      isPlaying = isPlaying && isPlayingThisPlaylist();

      if ( playButton == null )
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if ( playButton != null )
      {
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }

      if ( pauseButton == null )
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if ( pauseButton != null )
      {
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * SEQUENTIAL resets the shuffle drawable and uses the inactive colour; SHUFFLE keeps the
    * current drawable and uses the active colour.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

      if ( indicator != null )
      {
         int colorId = inactiveColor;

         switch ( shuffleMode )
         {
            case SEQUENTIAL:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            }  break;

            case SHUFFLE:
            {
               colorId = activeColor;
            }  break;

            default:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         indicator.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * True for a non-null value that differs from lastBadHtml. Example: lastBadHtml null and a
    * non-null URI gives true; the same value as lastBadHtml gives false.
    */
   private boolean isNewHtml(String html)
   {
      return ( (html != null) && (! html.equals(lastBadHtml)) );
   }

   /**
    * Clears the pending fetch, then on the main thread closes the progress dialog and opens the
    * track info dialog. With real info the title gains the song title after a blank line and a
    * listener and bitrate summary is built; with no info only the item title is used and the
    * summary is empty.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info)
   {
      this.pendingTask = null;
      this.pendingItem = null;

      if ( mainHandler != null )
      {
         mainHandler.post(new Runnable()
         {
            public final void run()
            {
               Audio489411.this.removeDialog(3);

               String lineSeparator = System.getProperty("line.separator");
               String description;

               // TrackInfo2.empty() is compared by reference, so only that exact object counts as
               // no info.
               if ( (info != null) && (info != TrackInfo2.empty()) )
               {
                  if ( info.getSongTitle().length() > 0 )
                  {
                     description = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                     Audio489411.this.trackInfoTitle = description;
                  }
                  else
                  {
                     description = item.title;
                     Audio489411.this.trackInfoTitle = description;
                  }

                  // The status line reads online when info.status is non-zero and offline when it
                  // is 0.
                  description = getString(((info.status != 0) ? R.string.metadata_status_online :
                                                      R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                  Audio489411.this.trackInfoShoutcast = description;
               }
               else
               {
                  description = item.title;
                  Audio489411.this.trackInfoTitle = description;
                  Audio489411.this.trackInfoShoutcast = "";
               }

               Audio489411.this.trackInfoArtist = "";
               Audio489411.this.trackInfoAlbum = "";
               Audio489411.this.trackInfoYear = "";
               Audio489411.this.trackInfoDescription = item.description;
               Audio489411.this.trackInfoScrollY = 0;
               Audio489411.this.showingTrackInfo = true;
               // Dialog 2's text is filled in onPrepareDialog from the fields set above.
               Audio489411.this.showDialog(2);
               Audio489411.this.isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Negative indexes are ignored; any other index goes to playTrackAt, which itself returns early
    * when the adapter has no item there.
    */
   @Override
   public final void onItemClick(int index)
   {
      if ( index < 0 )
      {
         return;
      }

      playTrackAt(index);

      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio489411_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      String[] array = getResources().getStringArray(R.array.activity_000_classes);
      return array;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Asks the shared static checker about this activity with the "material" argument.
    */
   @Override
   protected boolean isParentReachable()
   {
      boolean reachable = parentChecker.isReachable(this, "material");

      return reachable;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
    * the grant in place and a request pending, the sound assignment resumes through
    * assignSoundWithPermission, which still checks storage permission; without it the pending
    * request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch ( requestCode )
      {
         // Result of the write settings screen.
         case 50:
         {
            if ( canWriteSettings() )
            {
               if ( (pendingRequestCode != -1) && (pendingItemIndex != -1) )
               {
                  assignSoundWithPermission(pendingRequestCode, pendingItemIndex);
               }
            }
            else
            {
               pendingRequestCode = -1;
               pendingItemIndex = -1;
            }
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Play, pause and stop go to the bound service and do nothing when none is bound. Previous and
    * next go to the service when this playlist is the active one and otherwise only move the local
    * selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View v)
   {
      if ( v == null )
      {
         return;
      }

      int id = v.getId();

      if ( id == R.id.play )
      {
         if ( audioService != null )
         {
            // Play first hands this playlist to the service, so pressing play can switch the
            // service away from another playlist, starting at this playlist's current track or at
            // 0 when there is none.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", ( (playlist != null) ? playlist.getCurrentIndex() : 0 ));
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

            startService(intent);

            analyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else
      if ( id == R.id.pause )
      {
         if ( audioService != null )
         {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else
      if ( id == R.id.stop )
      {
         if ( audioService != null )
         {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else
      if ( id == R.id.prev )
      {
         if ( isPlayingThisPlaylist() )
         {
            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
         }
         else
         {
            if ( playlist != null )
            {
               playlist.previous();
               RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();

               if ( recyclerAdapter != null )
               {
                  recyclerAdapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else
      if ( id == R.id.next )
      {
         if ( isPlayingThisPlaylist() )
         {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else
         {
            if ( playlist != null )
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();

               if ( recyclerAdapter != null )
               {
                  recyclerAdapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else
      if ( id == R.id.indicator_shuffle )
      {
         Playlist.ShuffleMode mode = getShuffleMode();

         if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else
      if ( id == R.id.indicator_repeat )
      {
         Playlist.RepeatMode mode = getRepeatMode();

         switch ( mode )
         {
            case OFF:
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            }  break;

            case ONE_TRACK:
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            }  break;

            case ALL_TRACKS:
            {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }  break;
         }
      }
   }

   /**
    * The menu item id carries the track index and the group id selects the action;
    * onCreateContextMenu adds groups 6 and 1 to 4. Ids of -1 and unknown groups go to the
    * superclass; a handled item returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int trackIndex = item.getItemId();

      if ( trackIndex == -1 )
      {
         return super.onContextItemSelected(item);
      }

      boolean contextMenuHasTitle = true;
      int menuId = item.getGroupId();

      switch ( menuId )
      {
         // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts the
         // fetch that fills the track info dialog.
         case 6:
         {
            if ( playlist != null )
            {
               AudioItem audioItem = playlist.getItem(trackIndex);

               if ( audioItem != null )
               {
                  boolean isLiveStream = audioItem.type.isLiveStream();

                  pendingItem = audioItem;
                  Audio489411.this.showDialog(3);
               }
            }
         }  break;

         // Groups 1 to 3 first need the system write-settings grant. Without it the settings
         // screen is requested and the assignment resumes in onActivityResult.
         case 1:
         {
            if ( ! ringtoneAllowed )
            {
               break;
            }

            if ( canWriteSettings() )
            {
               assignSoundWithPermission(1, trackIndex);
            }
            else
            {
               requestWriteSettingsPermission(1, trackIndex);
            }
         }  break;

         case 2:
         {
            if ( ! notificationAllowed )
            {
               break;
            }

            if ( canWriteSettings() )
            {
               assignSoundWithPermission(2, trackIndex);
            }
            else
            {
               requestWriteSettingsPermission(2, trackIndex);
            }
         }  break;

         case 3:
         {
            if ( ! alarmAllowed )
            {
               break;
            }

            if ( canWriteSettings() )
            {
               assignSoundWithPermission(3, trackIndex);
            }
            else
            {
               requestWriteSettingsPermission(3, trackIndex);
            }
         }  break;

         // Group 4 shares a text description of the chosen track; a missing playlist or item shows
         // an error toast and no share sheet.
         case 4:
         {
            if ( ! shareAllowed )
            {
               break;
            }

            Intent shareIntent = null;
            String description = null;

            if ( playlist != null )
            {
               AudioItem audioItem = playlist.getItem(trackIndex);

               if ( audioItem != null )
               {
                  description = describeNowPlaying(audioItem);

                  if ( description.length() == 0 )
                  {
                     description = AppUtils.getAppName(this, appNameResId);
                     description = getString(R.string.listening_to, description);
                  }

                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, description);
               }
               else
               {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if ( shareIntent != null )
            {
               startActivity(shareIntent);
            }
         }  break;

         default:
         {
            // Inside this do-while(false), break leaves only the inner switch, so the two
            // analytics calls run after every case that does not return.
            do
            {
               switch (menuId)
               {
                  // Group 11 downloads a non-live, downloadable track and plays it when done. The
                  // play intent, carrying the track index, playlist id, manager prefix and title,
                  // is wrapped in a PendingIntent and handed either to the bound cache service or,
                  // when none is bound, to a DOWNLOAD intent with AUTOPLAY set.
                  case 11:
                  {
                     if ( playlist == null )
                     {
                        break;
                     }

                     AudioItem audioItem = playlist.getItem(trackIndex);

                     if ( (audioItem == null) || (! audioItem.isDownloadable()) || audioItem.type.isLiveStream() )
                     {
                        break;
                     }

                     // Each PendingIntent here uses a request code from IdGenerator.next();
                     // PendingIntents whose intents differ only in extras are matched by request
                     // code, so sharing a code with flags 0 would return an earlier one with its
                     // old extras.
                     int requestId = IdGenerator.next();

                     PendingIntent pendingIntent = null;
                     Playlist playlist = this.playlist;
                     String title = audioItem.title;

                     Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

                     if ( playlist != null )
                     {
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", playlist.id);
                     }

                     intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio489411_PlaylistManager.getPrefix());

                     if ( (title != null) && (! title.isEmpty()) )
                     {
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
                     }

                     // A LOAD request for the same playlist file travels inside the play intent as
                     // its own PendingIntent.
                     Intent loadIntent = Audio489411_PlaylistManager.createLoadIntent(this, "Audio489411_playlist.json");
                     PendingIntent loadInfo = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT", loadInfo);

                     pendingIntent = PendingIntent.getService(this, requestId, intent, 0);

                     if ( pendingIntent != null )
                     {
                        if ( audioCacheService != null )
                        {
                           audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                           break;
                        }

                        intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", pendingIntent);

                        startService(intent);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }  break;

                  // Group 12 downloads without autoplay, through the bound cache service or a
                  // DOWNLOAD intent with AUTOPLAY false.
                  case 12:
                  {
                     if ( playlist == null )
                     {
                        break;
                     }

                     AudioItem audioItem = playlist.getItem(trackIndex);

                     if ( (audioItem == null) || (! audioItem.isDownloadable()) || audioItem.type.isLiveStream() )
                     {
                        break;
                     }

                     if ( audioCacheService != null )
                     {
                        audioCacheService.download(audioItem.uri);
                     }
                     else
                     {
                        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);

                        startService(intent);
                     }
                  }  break;

                  // Group 13 cancels a download only through a bound cache service; without one
                  // nothing happens.
                  case 13:
                  {
                     if ( (playlist == null) || (audioCacheService == null) )
                     {
                        break;
                     }

                     AudioItem audioItem = playlist.getItem(trackIndex);

                     if ( audioItem == null )
                     {
                        break;
                     }

                     audioCacheService.cancelDownload(audioItem.uri);
                  }  break;

                  case 14:
                  case 15:
                  {
                     playTrackAt(trackIndex);
                  }  break;

                  // Groups 16 and 17 pause or stop the service only when the chosen track is the
                  // current one in the service's playlist. They return directly, so no analytics
                  // calls are made for them.
                  case 16:
                  {
                     boolean isCurrentService = ( (audioService != null) &&
                                                  (playlist != null) &&
                                                  playlist.matches(audioService.getPlaylist()) );

                     if ( (! isCurrentService) || (! playlist.isCurrentIndex(trackIndex)) )
                     {
                        break;
                     }

                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);

                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);

                     return true;
                  }

                  case 17:
                  {
                     boolean isCurrentService = ( (audioService != null) &&
                                                  (playlist != null) &&
                                                  playlist.matches(audioService.getPlaylist()) );

                     if ( (! isCurrentService) || (! playlist.isCurrentIndex(trackIndex)) )
                     {
                        break;
                     }

                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);

                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);

                     return true;
                  }

                  // Group 18 rewinds the service to 0 when the chosen track is the one playing and
                  // resets the track's stored progress; for any other track only the stored
                  // progress is reset, and only through a bound cache service. The list redraws
                  // when either happened.
                  case 18:
                  {
                     if ( (audioService == null) || (playlist == null) )
                     {
                        break;
                     }

                     boolean isCurrentService = playlist.matches(audioService.getPlaylist());
                     boolean dataChanged = false;

                     if ( isCurrentService && playlist.isCurrentIndex(trackIndex) )
                     {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if ( audioCacheService != null )
                        {
                           audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }

                        dataChanged = true;
                     }
                     else
                     if ( audioCacheService != null )
                     {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        dataChanged = true;
                     }

                     if ( dataChanged )
                     {
                        RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();

                        if ( recyclerAdapter != null )
                        {
                           recyclerAdapter.notifyDataSetChanged();
                        }
                     }
                  }  break;

                  // Group 19 deletes a track's cached file through the bound cache service when
                  // available, otherwise through a DELETE intent to the cache service.
                  case 19:
                  {
                     if ( (playlist != null) && (audioCacheService != null) )
                     {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ( audioItem != null )
                        {
                           audioCacheService.deleteCache(audioItem.uri);
                           break;
                        }
                     }

                     if ( playlist == null )
                     {
                        break;
                     }

                     AudioItem audioItem = playlist.getItem(trackIndex);

                     if ( audioItem == null )
                     {
                        break;
                     }

                     Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);

                     startService(intent);
                  }  break;

                  default:
                  {
                     return super.onContextItemSelected(item);
                  }
               }

               analyticsEventName();
               getActivityTitleForAnalytics();
            } while (false);
         }  break;
      }

      return contextMenuHasTitle;
   }

   /**
    * Inflates the player controls, wires the buttons and list, restores dialog and refresh state,
    * then decides where the playlist comes from: a load already in progress is left to finish, an
    * expandable list is loaded from the saved file, and a fixed list is built from resources and
    * shown at once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);


      setToolbarTitle(R.string.Audio489411_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if ( stub != null )
      {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
         stub.setInflatedId(-1);

         View view = stub.inflate();

         if ( view == null )
         {
            stub.setVisibility(View.GONE);
         }
      }

      // The controls are looked up only after the stub is inflated, since they live in the
      // inflated layout.
      if ( playButton == null )
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if ( playButton != null )
      {
         playButton.setOnClickListener(this);
      }

      if ( pauseButton == null )
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if ( pauseButton != null )
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

      if ( prevButton != null )
      {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);

      if ( nextButton != null )
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

      if ( shuffleButton != null )
      {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

      if ( repeatButton != null )
      {
         repeatButton.setOnClickListener(this);
      }

      // The layout must contain this list; it is used without a null check.
      playlistView = (RecyclerView) findViewById(R.id.recycler);
      playlistView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      if ( appNameResId == -1 )
      {
         appNameResId = AppUtils.getAppNameResId(this);
      }

      boolean showingTrackInfo = false;

      if ( savedInstanceState != null )
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         // A track info request still pending at save time is restored, and showingTrackInfo is
         // forced on so the playlist is loaded with a maximum age of 0.
         this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

         // A pending track info request will show the dialog again.
         if ( this.pendingItem != null )
         {
            showingTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         if ( statusText != null )
         {
            setTrackTitle(statusText);
         }

         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startIntent = getIntent();
      boolean fromNotification = false;

      if ( startIntent != null )
      {
         autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = startIntent.getBooleanExtra("fromNotification", false);
      }

      // Autoplay of the first track applies only to a fresh launch that was not opened from a
      // notification.
      autoPlayOnStart = (savedInstanceState == null) && (! fromNotification);

      // When the manager is already working, its broadcast will deliver the playlist.
      // Expandability is recomputed only on a fresh create, because a recreated activity got it
      // from the saved state, and the spinner resumes if the work is an expansion.
      if ( Audio489411_PlaylistManager.isLoading(this) )
      {
         if ( savedInstanceState == null )
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio489411_track_types, R.array.Audio489411_track_files);
            needRefreshAction = playlistExpandable;
         }

         if ( Audio489411_PlaylistManager.isExpanding(this) )
         {
            startRefreshProgress();
         }
      }
      else
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio489411_track_types, R.array.Audio489411_track_files);

         if ( playlistExpandable )
         {
            needRefreshAction = true;

            // 0 when a track info dialog is being restored, otherwise 86400000 ms, i.e. 24 hours.
            long maxAgeMillis = ( (this.showingTrackInfo || showingTrackInfo) ? 0 : 86400000L );
            requestPlaylistLoad(maxAgeMillis);
         }
         else
         {
            // A list that needs no expansion is built synchronously from the four resource arrays
            // with the saved modes.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.key = "Audio489411/playlist_520699_57219_489411";

            Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Audio489411_track_files,
                                   R.array.Audio489411_track_titles,
                                   R.array.Audio489411_track_descriptions,
                                   R.array.Audio489411_track_types);

            trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            trackExpander.shuffleMode = getShuffleMode();
            trackExpander.repeatMode = getRepeatMode();
            trackExpander.className = getClass().getName();

            playlist = trackExpander.build();

            refreshPlaylistView();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, adLayout);

      Display display = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();

      if ( display != null )
      {
         lastRotation = display.getRotation();
      }

      // -1 asks applyToolbarTheme to take the colour from the toolbar theme; onToolbarSwatchReady
      // may apply a different colour later.
      applyToolbarTheme(-1);
   }

   /**
    * Dialog 2 is the track info dialog: its view is inflated once and kept in trackInfoView, and
    * closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress
    * dialog whose cancel stops the pending fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case 2:
         {
            // The content is filled in by onPrepareDialog().
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               public final void onClick(DialogInterface dialog, int which)
               {
                  Audio489411.this.showingTrackInfo = false;
               }
            })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public final void onCancel(DialogInterface dialog)
               {
                  Audio489411.this.showingTrackInfo = false;
               }
            });
            AlertDialog dialog = builder.create();

            return dialog;
         }

         case 3:
         {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);

            // Removing the dialog makes the next showDialog(3) create a fresh one, and
            // onPrepareDialog starts a new fetch for it.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public final void onCancel(DialogInterface dialog)
               {
                  if ( pendingTask != null )
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     Audio489411.this.removeDialog(3);
                  }
               }
            });

            return pd;
         }

         default:
         {
            return super.onCreateDialog(id);
         }
      }
   }

   /**
    * The share item is kept and pinned to the action bar only when shareInMenu is set. The refresh
    * item is kept only when needRefreshAction is set, and a refresh requested before the menu
    * existed starts its spinner here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem item;

      if ( ! shareInMenu )
      {
         menu.removeItem(R.id.share);
      }
      else
      {
         item = menu.findItem(R.id.share);

         if ( item != null )
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if ( item != null )
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }

      if ( needRefreshAction )
      {
         refreshItem = menu.findItem(R.id.refresh);

         if ( refreshInProgress )
         {
            startRefreshProgress();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      boolean menuCreated = super.onCreateOptionsMenu(inflater, menu, false);

      return menuCreated;
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any track info fetch and drops the pending item and service reference; the service
    * was already unbound in onStop.
    */
   @Override
   protected void onDestroy()
   {
      if ( pendingTask != null )
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Checks the submenu entry matching the saved shuffle mode and the one matching the saved
    * repeat mode, with repeat off as the default.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if ( item != null )
      {
         SubMenu subMenu = item.getSubMenu();

         if ( subMenu != null )
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int menuId = 0;

            if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
            {
               menuId = R.id.shuffle_mode_off;
            }
            else
            {
               menuId = R.id.shuffle_mode_on;
            }

            item = subMenu.findItem(menuId);

            if ( item != null )
            {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);

      if ( item != null )
      {
         SubMenu subMenu = item.getSubMenu();

         if ( subMenu != null )
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int menuId = 0;

            switch ( repeatMode )
            {
               case OFF:
               {
                  menuId = R.id.repeat_mode_off;
               }  break;

               case ONE_TRACK:
               {
                  menuId = R.id.repeat_mode_single;
               }  break;

               case ALL_TRACKS:
               {
                  menuId = R.id.repeat_mode_all;
               }  break;

               default:
               {
                  menuId = R.id.repeat_mode_off;
               }  break;
            }

            item = subMenu.findItem(menuId);

            if ( item != null )
            {
               item.setChecked(true);
            }
         }
      }

      boolean menuCreated = super.onPrepareOptionsMenu(menu);
      return menuCreated;
   }

   /**
    * Shuffle and repeat entries share code by falling through: an earlier case sets the mode and
    * its flag, and the later case skips its own choice when the flag is set. Example:
    * repeat_mode_off with a playlist sets OFF, falls into the single case, skips ONE_TRACK and
    * applies OFF.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean isDone = false;
      Playlist.ShuffleMode shuffleModeToSet = Playlist.ShuffleMode.SEQUENTIAL;
      Playlist.RepeatMode repeatModeToSet = Playlist.RepeatMode.OFF;
      boolean setShuffleMode = false;
      boolean setRepeatMode = false;

      switch (item.getItemId())
      {
         case R.id.refresh:
         {
            savePlaylistState();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
            isDone = true;
         }  break;

         case R.id.stop:
         {
            if ( audioService != null )
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            isDone = true;
         }  break;

         case R.id.share:
         {
            String description = "";

            if ( (audioService != null) && audioService.hasTrack() )
            {
               AudioItem audioItem;
               String track = audioService.getNowPlayingText();

               // The now-playing text is used only when it is a real title, not the no-track
               // string; stream URIs are appended after it.
               if ( (track != null) && (track.length() > 0) && (! track.equals(getString(R.string.no_track))) )
               {
                  description = getString(R.string.listening_to, track);
               }

               audioItem = audioService.getCurrentItem();

               if ( (audioItem != null) && audioItem.isStream() )
               {
                  if ( description.length() > 0 )
                  {
                     description = description + " ";
                  }

                  description = description + audioItem.uri;
               }
            }
            else
            if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
            {
               AudioItem audioItem = playlist.getCurrentItem();

               description = describeNowPlaying(audioItem);
            }

            // With no track or playlist selection the share text names the app instead.
            if ( description.length() == 0 )
            {
               description = AppUtils.getAppName(this, appNameResId);
               description = getString(R.string.listening_to, description);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);

            startActivity(shareIntent);

            isDone = true;
         }  break;

         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isDone = true;
         }  break;

         // The shuffle cases leave isDone false, so the item is also passed to the superclass
         // handler after the mode is applied.
         case R.id.shuffle_mode_off:
         {
            shuffleModeToSet = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode = true;
            // Fall through
         }

         case R.id.shuffle_mode_on:
         {
            if ( ! setShuffleMode )
            {
               shuffleModeToSet = Playlist.ShuffleMode.SHUFFLE;
               setShuffleMode = true;
            }

            setShuffleMode(shuffleModeToSet, null);
         }  break;

         case R.id.repeat_mode_off:
         {
            if ( playlist != null )
            {
               repeatModeToSet = Playlist.RepeatMode.OFF;
               setRepeatMode = true;
               // Fall through...
            }
         }

         // Without a playlist the repeat cases do nothing and leave isDone false, so the
         // superclass receives the item.
         case R.id.repeat_mode_single:
         {
            if ( playlist != null )
            {
               if ( ! setRepeatMode )
               {
                  repeatModeToSet = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode = true;
               }

               setRepeatMode(repeatModeToSet, null);

               isDone = true;
            }
         }  break;

         case R.id.repeat_mode_all:
         {
            if ( playlist != null )
            {
               if ( ! setRepeatMode )
               {
                  repeatModeToSet = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode = true;
               }

               setRepeatMode(repeatModeToSet, null);

               isDone = true;
            }
         }  break;
      }

      if ( ! isDone )
      {
         isDone = super.onOptionsItemSelected(item);

         return isDone;
      }

      return true;
   }

   /**
    * Saves the list position and player state each time the activity leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      savePlaylistState();
      retainingInstance = false;
   }

   /**
    * Dialog 2 is filled from the track info fields, and each section with its heading and rule is
    * hidden when its text is empty. Dialog 3 starts the fetch that suits the pending item: stream
    * metadata, asset details or URL metadata.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if ( id == 2 )
      {
         if ( (! showingTrackInfo) || (trackInfoView == null) )
         {
            return;
         }

         TextView dialogTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

         if ( dialogTextView != null )
         {
            dialogTextView.setText(( ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title) ));
         }

         View itemHeader = trackInfoView.findViewById(R.id.artist_heading);
         View itemRule = trackInfoView.findViewById(R.id.artist_line);
         dialogTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
         int visibility;

         if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
         {
            visibility = View.VISIBLE;

            if ( itemHeader != null )
            {
               itemHeader.setVisibility(visibility);
            }

            if ( itemRule != null )
            {
               itemRule.setVisibility(visibility);
            }

            if ( dialogTextView != null )
            {
               dialogTextView.setText(trackInfoArtist);
               dialogTextView.setVisibility(visibility);
            }
         }
         else
         {
            visibility = View.GONE;

            if ( itemHeader != null )
            {
               itemHeader.setVisibility(visibility);
            }

            if ( itemRule != null )
            {
               itemRule.setVisibility(visibility);
            }

            if ( dialogTextView != null )
            {
               dialogTextView.setVisibility(visibility);
            }
         }

         View albumHeader = trackInfoView.findViewById(R.id.album_heading);
         View albumRule = trackInfoView.findViewById(R.id.album_line);
         dialogTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

         if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
         {
            visibility = View.VISIBLE;

            if ( albumHeader != null )
            {
               albumHeader.setVisibility(visibility);
            }

            if ( albumRule != null )
            {
               albumRule.setVisibility(visibility);
            }

            if ( dialogTextView != null )
            {
               dialogTextView.setText(trackInfoAlbum);
               dialogTextView.setVisibility(visibility);
            }
         }
         else
         {
            visibility = View.GONE;

            if ( albumHeader != null )
            {
               albumHeader.setVisibility(visibility);
            }

            if ( albumRule != null )
            {
               albumRule.setVisibility(visibility);
            }

            if ( dialogTextView != null )
            {
               dialogTextView.setVisibility(visibility);
            }
         }

         View yearHeader = trackInfoView.findViewById(R.id.year_heading);
         View yearRule = trackInfoView.findViewById(R.id.year_line);
         dialogTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

         if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
         {
            visibility = View.VISIBLE;

            if ( yearHeader != null )
            {
               yearHeader.setVisibility(visibility);
            }

            if ( yearRule != null )
            {
               yearRule.setVisibility(visibility);
            }

            if ( dialogTextView != null )
            {
               dialogTextView.setText(trackInfoYear);
               dialogTextView.setVisibility(visibility);
            }
         }
         else
         {
            visibility = View.GONE;

            if ( yearHeader != null )
            {
               yearHeader.setVisibility(visibility);
            }

            if ( yearRule != null )
            {
               yearRule.setVisibility(visibility);
            }

            if ( dialogTextView != null )
            {
               dialogTextView.setVisibility(visibility);
            }
         }

         View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
         dialogTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

         if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
         {
            visibility = View.VISIBLE;

            if ( shoutcastHeader != null )
            {
               shoutcastHeader.setVisibility(visibility);
            }

            if ( shoutcastRule != null )
            {
               shoutcastRule.setVisibility(visibility);
            }

            if ( dialogTextView != null )
            {
               dialogTextView.setText(trackInfoShoutcast);
               dialogTextView.setVisibility(visibility);
            }
         }
         else
         {
            visibility = View.GONE;

            if ( shoutcastHeader != null )
            {
               shoutcastHeader.setVisibility(visibility);
            }

            if ( shoutcastRule != null )
            {
               shoutcastRule.setVisibility(visibility);
            }

            if ( dialogTextView != null )
            {
               dialogTextView.setVisibility(visibility);
            }
         }

         View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
         View descriptionRule = trackInfoView.findViewById(R.id.description_line);
         dialogTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

         if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
         {
            visibility = View.VISIBLE;

            if ( descriptionHeader != null )
            {
               descriptionHeader.setVisibility(visibility);
            }

            if ( descriptionRule != null )
            {
               descriptionRule.setVisibility(visibility);
            }

            if ( dialogTextView != null )
            {
               dialogTextView.setText(trackInfoDescription);
               dialogTextView.setVisibility(visibility);

               final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

               if ( scrollView != null )
               {
                  // Scrolling is posted so it runs after the dialog has laid out its text;
                  // scrolling earlier would have no height to scroll into.
                  scrollView.post(new Runnable()
                  {
                     public void run()
                     {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
         else
         {
            visibility = View.GONE;

            if ( descriptionHeader != null )
            {
               descriptionHeader.setVisibility(visibility);
            }

            if ( descriptionRule != null )
            {
               descriptionRule.setVisibility(visibility);
            }

            if ( dialogTextView != null )
            {
               dialogTextView.setVisibility(visibility);
            }
         }
      }
      else
      if ( id == 3 )
      {
         // A live stream whose URI is not the stored lastBadHtml is fetched from the network; one
         // equal to it skips the fetch and shows the dialog with empty info.
         if ( pendingItem != null )
         {
            if ( pendingItem.type.isLiveStream() )
            {
               if ( isNewHtml(pendingItem.uri) )
               {
                  AudioItem item = pendingItem;
                  this.pendingItem = item;

                  MetadataFetchCallback callback = new MetadataFetchCallback(Audio489411.this, item);
                  MetadataFetchTask task = new MetadataFetchTask(callback);
                  this.pendingTask = task;
                  task.execute(new String[] { item.uri });
               }
               else
               {
                  showTrackInfo(pendingItem, TrackInfo2.empty());
               }
            }
            else
            {
               AudioItem item = pendingItem;
               this.pendingItem = item;

               AssetInfoCallback AssetInfoCallback = new AssetInfoCallback(Audio489411.this, item);

               // An asset is opened from the playlist's folder when one is set, otherwise by its
               // bare URI. An IOException clears the pending state and posts AssetErrorRunnable
               // instead of starting the task.
               if ( item.isAsset() )
               {
                  AssetInfoTask task = new AssetInfoTask(AssetInfoCallback);
                  this.pendingTask = task;

                  AssetFileDescriptor afd = null;

                  try
                  {
                     String src = item.uri;
                     String assetPath = ( (playlist != null) ? playlist.folder : null );

                     if ( (assetPath != null) && (! "".equals(assetPath)) )
                     {
                        src = assetPath + "/" + src;
                     }

                     afd = getAssets().openFd(src);
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();

                     this.pendingTask = null;
                     this.pendingItem = null;

                     if ( mainHandler != null )
                     {
                        mainHandler.post(new AssetErrorRunnable(Audio489411.this, item));
                     }

                     return;
                  }

                  task.execute(new AssetFileDescriptor[] { afd });
               }
               else
               {
                  UrlMetadataTask task = new UrlMetadataTask(AssetInfoCallback);
                  this.pendingTask = task;
                  task.execute(new String[] { item.uri });
               }
            }
         }
         else
         {
            if ( mainHandler != null )
            {
               mainHandler.post(new NoPendingItemRunnable(Audio489411.this));
            }

            return;
         }
      }
   }

   /**
    * Request codes 1 to 3 are the sound types used by assignSoundWithPermission; a grant assigns
    * the pending track, a denial does nothing. The pending values are cleared after every result,
    * including codes handled by the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch ( requestCode )
      {
         case 1:
         {
            if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
            {
               setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
         }  break;

         case 2:
         {
            if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
            {
               setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         }  break;

         case 3:
         {
            if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
            {
               setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
         }  break;

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }  break;
      }

      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   /**
    * Only expandable playlists are refreshed here: an EXPANDED status expands again and a SAVED
    * status reloads a file up to 24 hours old. Any other status, such as work in progress, is left
    * alone.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if ( playlistExpandable )
      {
         AdHelper.refresh();

         PlaylistStatus playlistStatus = Audio489411_PlaylistManager.readStatus(this);

         if ( playlistStatus == PlaylistStatus.EXPANDED )
         {
            expandPlaylist();
         }
         else
         if ( playlistStatus == PlaylistStatus.SAVED )
         {
            requestPlaylistLoad(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Marks that a configuration change is retaining state; onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the track info, refresh and status fields that onCreate restores. The scroll offset is
    * captured from the live dialog view only while the dialog is showing; otherwise the last
    * stored offset is written with the other fields.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if ( pendingItem != null )
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

      if ( this.showingTrackInfo && (trackInfoView != null) )
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if ( scrollView != null )
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the playback service unless bound or already binding, registers the three local
    * receivers once per start (onStop nulls them), then refreshes the player controls.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if ( (! serviceBound) && (! bindRequested) )
      {
         bindRequested = true;

         // The START action is only used for binding here; bindService does not deliver the intent
         // to onStartCommand.
         Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Initialize and register the local broadcast receivers.
      IntentFilter filter;
      String category;

      if ( audioServiceReceiver == null )
      {
         filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
         category = "android.intent.category.DEFAULT";
         filter.addCategory(category);
         audioServiceReceiver = new AudioServiceReceiver();

         if ( audioServiceReceiver != null )
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if ( setRingtoneReceiver == null )
      {
         filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
         category = "android.intent.category.DEFAULT";
         filter.addCategory(category);

         setRingtoneReceiver = new SetRingtoneReceiver();

         if ( setRingtoneReceiver != null )
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if ( playlistManagerReceiver == null )
      {
         filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio489411.PlaylistManager.broadcast.ERROR");
         String defCat = "android.intent.category.DEFAULT";
         filter.addCategory(defCat);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if ( playlistManagerReceiver != null )
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      refreshPlayerUi();
   }

   /**
    * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
    * cache sync, unbinds, unregisters the receivers, drops cached views so they are looked up
    * again, and stops the blink and the refresh spinner.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if ( playlistExpandable && (! Audio489411_PlaylistManager.isSaving(this)) )
      {
         savePlaylist();
      }

      if ( cacheSyncTask != null )
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if ( serviceBound )
      {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if ( audioServiceReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if ( setRingtoneReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if ( playlistManagerReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;
      stopTrackBlink();

      stopRefreshProgress();
   }

   /**
    * A toolbar colour of -1 leaves the controls background unchanged; the title colour always
    * re-tints the controls through applyToolbarTheme, where -1 means use the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
   {
      if ( toolbarColor != -1 )
      {
         this.toolbarColor = toolbarColor;

         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

         if ( layout != null )
         {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      applyToolbarTheme(titleColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Builds the long-press menu for a valid index only, with the track index as every item's id
    * and the action as the group id, matching the groups read by onContextItemSelected. The
    * ringtone entry also needs telephony.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int index)
   {
      if ( (playlist == null) || (! playlist.isValidIndex(index)) )
      {
         return;
      }

      AudioItem audioItem = playlist.getItem(index);

      if ( audioItem != null )
      {
         String description = audioItem.title;

         menu.setHeaderTitle(description);
         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if ( ringtoneAllowed && hasTelephony() )
      {
         menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if ( notificationAllowed )
      {
         menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if ( alarmAllowed )
      {
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if ( shareAllowed )
      {
         menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Stores the request, then on OK opens the system screen that grants this package permission to
    * write settings, returning with request code 50 to onActivityResult; Cancel or dismissing the
    * dialog drops the request.
    */
   private void requestWriteSettingsPermission(int type, int firstItemIndex)
   {
      pendingRequestCode = type;
      pendingItemIndex = firstItemIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
         public final void onClick(DialogInterface dialog, int which)
         {
            switch ( which )
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));

                  startActivityForResult(intent, 50);
               }  break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }  break;
            }
         }
      },
      new DialogInterface.OnCancelListener()
      {
         public final void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      });
   }
}
