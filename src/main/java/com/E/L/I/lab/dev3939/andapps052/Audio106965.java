/*
 * Drives an audio player screen: a RecyclerView of playlist tracks plus play, pause, previous,
 * next, shuffle, repeat and seek controls that operate a separately running AudioService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio106965_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new displayed playlist and hands to the service. onStart binds the audio service
 * and registers three local receivers; onServiceConnected reconciles the displayed and service
 * playlists and may auto-play once; onStop saves, unbinds and unregisters. Shuffle and repeat
 * modes persist in a named preferences file, the list scroll row in the activity's own
 * preferences, and track-info dialog state in the instance state bundle. Context menu groups
 * select per-track actions, and the ringtone, notification and alarm actions pass through
 * write-settings and storage permission steps first.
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
import android.graphics.PorterDuff;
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

/**
 * Serves as click listener for the control buttons and as the adapter's item and context menu
 * listener, so row taps and long presses arrive in onItemClick, onCreateContextMenu and
 * onContextItemSelected.
 */
public class Audio106965 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean enabled = true;
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable
    * queries it with the key material.
    */
   private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

   /**
    * These values double as the actionIndex passed through requestRingtonePermission and as the
    * runtime permission request codes, so onRequestPermissionsResult can switch on them to pick
    * the ringtone type.
    */
   private static final int
      SET_AS_RINGTONE_PERMISSION_REQUEST = 1,
      SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2,
      SET_AS_ALARM_SOUND_PERMISSION_REQUEST = 3;

   /**
    * Request code for the system write-settings screen; it must stay distinct from 1 to 3 so
    * onActivityResult does not confuse it with a permission request.
    */
   private static final int PERMISSION_SETTINGS_REQUEST_CODE = 50;

   /**
    * Named file that holds only the shuffle and repeat modes; the list scroll state uses
    * getPreferences instead, a separate file.
    */
   private static final String SHARED_PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps052.AudioActivity";
   private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
   private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";

   /**
    * Keys written by savePlaylistState into the activity's own preferences; refreshList reads back
    * only the list index.
    */
   private static final String LIST_INDEX_PREFERENCE = "listIndex";
   private static final String PLAYER_STATE_PREFERENCE = "playerState";
   private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";

   private LocalBroadcastManager broadcastManager;

   /**
    * -1 marks the app name resource as not yet looked up; onCreate resolves it once.
    */
   int appNameResId = -1;
   /**
    * The pending action (1 to 3) and track index carried across permission dialogs and the
    * settings screen; -1 means nothing pending, and both are always set and cleared together.
    */
   private int pendingPermissionIndex = -1;
   private int pendingTrackIndex = -1;
   /**
    * Replaced with the stored preference on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   private int accentColor;
   /**
    * Placeholder tint; applyTheme overwrites both colors during onCreate.
    */
   private int activeColor = 0xDFFFFFFF; // near-white
   private int inactiveColor = 0xDFFFFFFF; // near-white
   /**
    * serviceBound is true between a connection and onStop or a disconnect; serviceBinding marks
    * that bindService has been issued, so onStart does not bind twice.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * While these stay false, the context menu leaves out the ringtone, notification, alarm and
    * share items and the options menu drops its share item.
    */
   private boolean showRingtoneItem = false;
   private boolean showNotificationItem = false;
   private boolean showAlarmItem = false;
   private boolean showShareItem = false;
   private boolean showShareMenu = false;
   /**
    * True when the track list must come from the playlist manager; it is kept in the instance
    * state and gates the reload in onRestart and the save in onStop.
    */
   private boolean playlistExpandable;
   /**
    * True only for a fresh launch that did not come from a notification; cleared once auto-play
    * has been decided.
    */
   private boolean autoPlayPending;
   private boolean activityPaused;

   /**
    * Holds the visibility the next blink tick applies, not the current one.
    */
   private boolean blinkVisible = false;

   // text shown as the track title
   private String statusText;

   /**
    * Used to move work from loader callbacks onto the main thread, where dialogs and toasts must
    * be touched.
    */
   private final Handler handler = new Handler();

   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation defers while it
    * is null.
    */
   private MenuItem refreshMenuItem;
   /**
    * refreshInProgress records a requested animation that could not start yet; refreshNeeded
    * decides whether the refresh item stays in the menu.
    */
   private boolean refreshInProgress, refreshNeeded;

   // these variables are used to restore the track info dialog when the activity is recreated
   boolean showingTrackInfo;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;
   /**
    * The item whose info is loading; non-null means the progress dialog 3 is active, and it is
    * saved so a recreated activity resumes the load.
    */
   AudioItem pendingItem;
   /**
    * The running info loader, cancelled when dialog 3 is cancelled and in onDestroy.
    */
   TrackInfoTask pendingLoader;
   /**
    * Compared with a stream URI in isNewErrorHtml and saved under the key LastBad7Html.
    */
   volatile String lastErrorHtml;
   /**
    * Scroll offset of the info dialog's ScrollView, re-applied after recreation.
    */
   int trackInfoScrollY;
   private View trackInfoView;

   /**
    * A parameter that indicates which track should begin playing automatically
    * when this activity starts.
    */
   private int autoPlayTrack = -1;

   private int rotation = -1;
   /**
    * The displayed playlist; it may be swapped for the service's own instance on connection or for
    * one produced by the playlist manager.
    */
   private Playlist playlist;
   private ImageButton pauseButton;
   private ImageButton playButton;
   private TextView currentTimeView, totalTimeView, titleView;
   private SeekBar seekBar;

   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheTask;

   /*
    * External services that this class connects to, and their connections
    */
   private AudioService audioService;
   /**
    * Each receiver is null while unregistered; onStart creates and registers it, onStop
    * unregisters and clears it.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Receives the bound AudioService, refreshes the controls, reconciles the displayed playlist
    * with the one the service already holds, and makes the one-time auto-play decision.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(
         ComponentName className,
         IBinder service
      ) {
         ServiceBinder binder = (ServiceBinder) service;
         // The reference obtained here can be null, so every use of audioService below checks it
         // first.
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Runs before the playlists are reconciled, so the controls first reflect whether the
         // service's existing playlist matches the displayed one.
         bindPlayerUi();

         if (audioService != null && isPlayingCurrentPlaylist() &&
             audioService.getState() == AudioService.PlayerState.Paused) {

            // start blinking the time view
            if (blinkTimer != null)
               blinkTimer.start();
         }

         if (playlist != null && audioService != null) {

            Playlist audioPlaylist = audioService.getPlaylist();

            // A service without a playlist receives the displayed one with startPosition reset and
            // autoplay off, so handing it over does not start playback.
            if (audioPlaylist == null || audioPlaylist.size() == 0) { // need to load the new playlist

               // set the playlist
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            }

            else if (playlist.matches(audioPlaylist)) { // playlists are the same

               // With an equivalent playlist already in the service, the activity adopts the
               // service's instance, so the list shows the service's current index and state; the
               // adapter is pointed at that same instance.
               playlist = audioPlaylist;

               audioService.startPosition = 0;
               audioService.setAutoPlay(false);

               // replace the list adapter's playlist
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(audioPlaylist);
            }

            // An explicit AutoPlayTrack index from the launching intent takes priority over the
            // default start at track 0. Both flags are cleared so auto-play fires at most once per
            // launch.
            // Auto-play never interrupts playback. It starts only when the service is stopped, or
            // paused on a different playlist.
            boolean canAutoPlay = audioService.isStopped() ||
               (audioService.isPaused() && !playlist.matches(audioPlaylist));
            // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 plays;
            // if the service is playing instead, index 2 is dropped and nothing retries it later.
            if (autoPlayTrack >= 0) {
               if (canAutoPlay)
                  playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               if (canAutoPlay)
                  playTrack(0);
               autoPlayPending = false;
            }
         }
         // Indicators are read from preferences, so the saved modes win over whatever the service
         // reports.
         updateShuffleIndicator(getSavedShuffleMode());
         updateRepeatIndicator(getSavedRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         // Only the bound flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };

   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private PlaylistLoader trackInfoLoader;

   /**
    * While audioCacheService is set, context menu download, cancel, delete and progress-reset
    * actions call it directly instead of starting the cache service with intents.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName className,
                                           IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;

         // access the audio cache file
         audioCacheService.selectCache("audio_cache.dat");

         // get the audio segments from the old dedicated cache file
         audioCacheService.mergeAndDeleteCache("Audio106965_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         trackInfoLoader = null;
      }
   };

   /**
    * Each timer tick runs this toggle. blinkVisible starts false, so the first tick hides the time
    * and the second shows it again; resetBlink stops the timer and forces the view visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable() {  // used to toggle the blink period of the current time TextView
         @Override
         public final void run() {
            if (currentTimeView != null) {
               if (blinkVisible)
                  currentTimeView.setVisibility(TextView.VISIBLE);
               else
                  currentTimeView.setVisibility(TextView.INVISIBLE);

               blinkVisible = !blinkVisible;
            }
         }
      }
   );

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /*
    * SeekBar progress updater
    */
   private Runnable progressUpdater = new Runnable() {

      // Reschedules itself every second on the seek bar's queue while the service reports playing,
      // and stops on its own once playback ends or pauses; bindPlayerUi starts it. A position of
      // -1 shows 0:00.
      @Override
      public final void run() {
         if (audioService == null)
            return;
         if (seekBar != null) {
            int position = audioService.getCurrentPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            } else {
               seekBar.setProgress(position);
               setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
               seekBar.postDelayed(this, 1000L);
         }
      }
   };

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio106965_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   private static String getEventName() {
      return "Audio".toLowerCase() + "_event"; // e.g., "audio_event"
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability is decided by the shared static checker with the key material.
      return parentReachability.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * A color of -1 means no swatch was found; the controls then keep their background and only the
    * theme colors are reapplied.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int themeColor) {
      if (color != -1) {
         accentColor = color;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null)
            controls.setBackgroundColor(accentColor);
      }
      applyTheme(themeColor);
   }

   /**
    * Inflates the controls, wires listeners, restores dialog and refresh state, reads the launch
    * extras, then either builds the playlist at once or asks the playlist manager to load it.
    * Playback controls are filled later, by onStart and the service connection.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      // get the broadcast manager for interacting with local callbacks
      broadcastManager = LocalBroadcastManager.getInstance(this);

      // set the activity title
      setToolbarTitle(R.string.Audio106965_activity_title);

      // inflate the music player controls into the viewstub
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // A missing stub leaves the controls absent; an inflation that returns no view hides the
      // stub.
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1); // don't retain the viewstub ID
         View view = stub.inflate();
         if (view == null)
            stub.setVisibility(View.GONE);
      }

      // hook up the button listeners
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      // The buttons are looked up lazily and cached, the same way updatePlayPauseButtons does it.
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prev = (ImageButton) findViewById(R.id.prev);
      if (prev != null) prev.setOnClickListener(this);
      ImageButton next = (ImageButton) findViewById(R.id.next);
      if (next != null) next.setOnClickListener(this);

      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) shuffle.setOnClickListener(this);
      ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeat != null) repeat.setOnClickListener(this);

      // prepare the list view
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Tells the RecyclerView that adapter changes never change its own size, so it can skip a
      // full relayout on updates.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once; -1 means the lookup has not run yet.
      if (appNameResId == -1)
         appNameResId = AppUtils.getAppNameResId(this);

      // restore state from previous instance, if possible
      boolean trackInfoPending;
      // trackInfoPending becomes true when the info dialog was open or a load was in progress; it
      // only affects the playlist max age chosen below.
      if (savedInstanceState != null) {

         // restore instance state
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         // Read under LastBad7Html, the same key onSaveInstanceState writes.
         lastErrorHtml =
            savedInstanceState.getString("LastBad7Html");
         pendingItem =
            (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) trackInfoPending = true;

         // restore the track info state
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Putting the saved title back now shows it before the service connects; bindPlayerUi
         // later keeps it unless it is the no-track placeholder.
         if (statusText != null)
            setTrackTitle(statusText);

         // retain progress state and refresh button status
         refreshInProgress =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");
         // refreshInProgress lets onCreateOptionsMenu restart the refresh animation after
         // recreation; refreshNeeded keeps the refresh item in the menu.
         refreshNeeded =
            savedInstanceState.getBoolean("NeedRefreshAction");

         // get saved state
         playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      // extract any playlist item arguments from the intent
      boolean launchedFromNotification = false;
      Intent intent = getIntent();
      if (intent != null) {
         // -1 means no explicit track; any value of 0 or more is played once the service connects
         // and is idle.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // only automatically start playing the first item if the activity
      // isn't reloading from a previous state or launched from a notification
      autoPlayPending = (savedInstanceState == null && !launchedFromNotification);

      // if the playlist manager is already loading/expanding the playlist, don't build it here
      if (!Audio106965_PlaylistManager.isLoadingOrExpanding(this)) {

         // Expandable means the track list is produced by the playlist manager from the type and
         // file arrays rather than built here.
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio106965_track_types,
            R.array.Audio106965_track_files
         );

         if (playlistExpandable) {

            // Keeps the refresh item in the options menu for manager-built playlists.
            refreshNeeded = true;

            // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead when track info was
            // showing or loading. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
            // broadcast.
            loadPlaylistWithMaxAge(
               (!showingTrackInfo && !trackInfoPending)
               ? 86400000L // allow 24 hours before rebuilding
               : 0L
            );
         }

         // if not expandable, can go ahead and create the playlist
         else {

            // create the playlist
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // expandPlaylist uses this same key string.
            expander.key = "Audio106965/playlist_520699_57219_106965";
            expander = expander.withResources(this,
               R.array.Audio106965_track_files,
               R.array.Audio106965_track_titles,
               R.array.Audio106965_track_descriptions,
               R.array.Audio106965_track_types
            );
            // The saved shuffle and repeat modes are copied into the expander before build(), so
            // the new playlist starts with them.
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode =
               getSavedShuffleMode();
            expander.repeatMode =
               getSavedRepeatMode();
            expander.className = getClass().getName();
            // playlist must be assigned before refreshList, which hands it to the adapter;
            // auto-play there waits for the service connection.
            playlist = expander.build();

            // instantiate the adapter
            refreshList(); // uses playlist
         }
      }

      // playlist is being loaded or expanded - just show the status
      else {

         // set status
         if (savedInstanceState == null)
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio106965_track_types, R.array.Audio106965_track_files);
         // During an expansion the refresh animation starts now, or startRefreshAnimation defers
         // it until the options menu exists.
         if (Audio106965_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // make sure hardware volume controls adjust the music stream volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // get ad view and attach to it
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) rotation = display.getRotation();

      // -1 takes activeColor from the toolbar theme; onToolbarSwatchReady may later call
      // applyTheme again with a concrete color.
      applyTheme(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Reloads the ad into the same container after the base class's delayed trigger.
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Precedence: the stored name (default OFF), then the displayed playlist, then the service,
    * then OFF. Enum valueOf never returns null, so the fallbacks run only when no preferences
    * object is obtained; a stored name that names no constant throws IllegalArgumentException.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {

      // get shared preferences instance
      SharedPreferences prefs = getPrefs();

      // look up name of saved mode
      Playlist.RepeatMode result = null;
      if (prefs != null)
         result = Playlist.RepeatMode.valueOf(prefs.getString(
            REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
      if (result == null) {
         if (playlist != null)
            result = playlist.repeatMode;
         else if (audioService != null)
            result = audioService.getRepeatMode();
         else
            result = Playlist.RepeatMode.OFF;
      }

      return result;
   }

   /**
    * Same precedence as getSavedRepeatMode, with SEQUENTIAL as the stored default and final
    * fallback.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {

      // get shared preferences instance
      SharedPreferences prefs = getPrefs();

      // look up name of saved mode
      Playlist.ShuffleMode result = null;
      if (prefs != null)
         result = Playlist.ShuffleMode.valueOf(prefs.getString(
            PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));

      if (result == null) {
         if (playlist != null)
            result = playlist.shuffleMode;
         else if (audioService != null)
            result = audioService.getShuffleMode();
         else
            result = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return result;
   }

   /**
    * Every shuffle and repeat read and write goes through this one named file.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
   }

   private void savePlaylistState() {

      // store the state of the list - not the playlist!
      if (layoutManager == null)
         return;

      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
      // stored as row 0.
      int listIndex =
         layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
         listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putInt(LIST_INDEX_PREFERENCE, listIndex);

            // Player state and current index are stored alongside the row, but only the row index
            // is read back in this class.
            if (playlist != null) {
               editor.putString(
                  PLAYER_STATE_PREFERENCE, playlist.playerState.name());
               editor.putInt(
                  CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
            }

            // commit writes synchronously, so the values are on disk before the caller continues,
            // for example before expandPlaylist starts.
            editor.commit();
         }
      }
   }

   /**
    * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
    * saved scroll row, then applies pending auto-play with the same rule as onServiceConnected.
    * With audioService still null nothing plays; the connection callback handles that case.
    */
   private void refreshList() {

      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106965));
      }

      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Now that the list is rebuilt, reinstate the position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt(LIST_INDEX_PREFERENCE, 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }

      // start automatic playback if requested
      if (playlist != null && audioService != null) {
         // An explicit AutoPlayTrack does not depend on autoPlayPending. Example: service paused
         // on another playlist and autoPlayTrack 4, so track 4 plays and the index returns to -1.
         if (autoPlayTrack >= 0) {
            boolean playingCurrentList =
               playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList))
               playTrack(autoPlayTrack);

            autoPlayTrack = -1;
         } else {
            if (!autoPlayPending) return;
            boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList))
               playTrack(0);
         }
         autoPlayPending = false;
      }
   }

   /**
    * Asks the playlist manager to read the saved JSON playlist, passing maxAgeMS as an extra; the
    * outcome comes back only as a broadcast to PlaylistManagerReceiver.
    */
   private void loadPlaylistWithMaxAge(long maxAgeMS) {
      Intent intent = new Intent(
         "com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.action.LOAD", null,
         this, Audio106965_PlaylistManager.class
      );
      intent.putExtra(
         "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
         "Audio106965_playlist.json");
      intent.putExtra(
         "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
      startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent(
         "com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.action.SAVE", null,
         this, Audio106965_PlaylistManager.class
      );
      intent.putExtra(
         "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
         "Audio106965_playlist.json");

      // The playlist reaches the manager through its static setter, not the intent, so it has to
      // be set before startService.
      Audio106965_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   /**
    * Starts a rebuild from resources: a bare playlist with the key, source, saved modes and class
    * name is placed in the manager, and the four array resource IDs plus the JSON filename go in
    * the intent with saving requested afterwards. The result returns as PLAYLIST_EXPANDED, which
    * stops the animation started here.
    */
   private void expandPlaylist() {

      Intent intent = new Intent(
         "com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio106965_PlaylistManager.class
      );

      Playlist.PlaylistExpander expander =
      new Playlist.PlaylistExpander(this);
      expander.key = "Audio106965/playlist_520699_57219_106965";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getSavedShuffleMode();
      expander.repeatMode = getSavedRepeatMode();
      expander.className = getClass().getName();

      Audio106965_PlaylistManager.setCurrentPlaylist(expander.build());

      int filenameResId = R.array.Audio106965_track_files;
      int titleResId = R.array.Audio106965_track_titles;
      int descriptionResId = R.array.Audio106965_track_descriptions;
      int typeResId = R.array.Audio106965_track_types;
      intent.putExtra(
         "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", filenameResId);
      intent.putExtra(
         "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", titleResId);
      intent.putExtra(
         "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionResId);
      intent.putExtra(
         "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeResId);
      intent.putExtra(
         "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
         "Audio106965_playlist.json");
      intent.putExtra(
         "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // update the GUI to reflect the refresh
      startRefreshAnimation();
   }

   /**
    * refreshInProgress is true only while a start is deferred; once the action view is expanded it
    * returns to false.
    */
   private void startRefreshAnimation() {

      // the menu item might not exist yet - in that case, the animation
      // is started the next time onCreateOptionsMenu() is called
      if (refreshMenuItem == null) {
         refreshInProgress = true;
      } else {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshInProgress = false;
      }
   }

   /**
    * The deferred flag is cleared even without a menu item, so a later onCreateOptionsMenu does
    * not restart the animation.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshInProgress = false;
   }

   /*
    * Scrubber and media playback button initialization
    */

   private void bindPlayerUi() {

      // Looked up on each call because onStop clears the field. With no service, or another
      // playlist in it, the controls reset to an idle state and the list redraws; otherwise they
      // are filled from the service's current track.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {

         if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {

               seekBar.setMax(audioService.getDuration());

               // The service's now-playing text replaces the title only when nothing meaningful is
               // shown; playTrack nulls titleView to force this after a new track starts.
               if (titleView == null || statusText == null ||
                   statusText.equals(getString(R.string.no_track))) {

                  // ensure that the current track title is shown
                  setTrackTitle(
                     audioService.getNowPlayingText()
                  );
               }

               // -1 from getCurrentPosition or getDuration means unknown and is shown as 0:00.
               int seekPosition = audioService.getCurrentPosition();
               String currentTime;
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  currentTime = TimeFormatter.format(seekPosition);
               } else {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }
               setCurrentTime(currentTime);
               int totalSec = audioService.getDuration();
               String totalTime = (totalSec != -1)
                  ? TimeFormatter.format(totalSec)
                  : "0:00";
               setTotalTime(totalTime);

               // start the progress bar updater if the player is playing
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);

            } else {
               seekBar.setProgress(0);
            }

            // The listener is replaced on each call. Only user drags act: they seek the service
            // when it plays this playlist, and otherwise just update the time label.
            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public final void onStopTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public final void onStartTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public final void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromTouch) {
                     if (fromTouch) {
                        if (audioService == null)
                           return;
                        if (isPlayingCurrentPlaylist())
                           audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               });

            // show whether or not we're playing
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Exactly one of the two buttons is visible. Example: playButtonPushed true while the service
    * plays this playlist shows pause; the same flag with a different playlist in the service shows
    * play.
    */
   private void updatePlayPauseButtons(boolean playButtonPushed) {

      // find which button to show
      boolean showPlayButton = (
         !playButtonPushed
         || !isPlayingCurrentPlaylist()
      );

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         if (showPlayButton) playButton.setVisibility(View.VISIBLE);
         else playButton.setVisibility(View.GONE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (showPlayButton) pauseButton.setVisibility(View.GONE);
         else pauseButton.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Both the service and the displayed playlist must exist, and sameness is decided by matches.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (audioService != null && playlist != null &&
              playlist.matches(audioService.getPlaylist()));
   }

   /**
    * Share and refresh items are removed unless their flags are set; when refresh stays, a
    * deferred animation starts now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      // use the default inflater
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // show the share button only if desired, otherwise remove it
      if (showShareMenu) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // show refresh menu item if desired
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress)
            startRefreshAnimation();
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the saved modes each time the menu opens. Shuffle maps SEQUENTIAL to off and any other
    * mode to on; repeat maps ONE_TRACK and ALL_TRACKS to their items and anything else to off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // check the current shuffle mode
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off
               : R.id.shuffle_mode_on);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }

      // check the current repeat mode
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Items left unhandled go to the base class. The shuffle cases leave optionsItemHandled false,
    * so after changing the mode they also pass the item to super and return its result.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      int itemId = item.getItemId();

      boolean optionsItemHandled = false;

      switch (itemId) {
         case R.id.refresh:
            savePlaylistState();  // about to re-generate - store state now
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            optionsItemHandled = true;
            break;

         case R.id.share:
            // The text is the service's now-playing text plus the URI for streams; with no loaded
            // track, the displayed playlist's current item is described; if both yield nothing, it
            // falls back to listening to the app name.
            StringBuilder shareMessage = new StringBuilder();
            if (audioService != null && audioService.hasTrack()) {
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 &&
                  !nowPlaying.equals(getString(R.string.no_track))) {
                  shareMessage.append(getString(R.string.listening_to, nowPlaying));
               }
               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null && item2.isStream())
                  shareMessage
                     .append(((shareMessage.length() > 0) ? " " : ""))
                     .append(item2.uri);
            } else if (playlist != null &&
                       playlist.getCurrentIndex() != -1) {
               shareMessage.append(describeItem(playlist.getCurrentItem()));
            }
            if (shareMessage.length() == 0) { // add default string
               String appName = AppUtils.getAppName(this, appNameResId);
               shareMessage.append(getString(R.string.listening_to, appName));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage.toString());
            startActivity(shareIntent);
            optionsItemHandled = true;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            // Repeat changes need a displayed playlist; without one the item falls through to the
            // base class.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               optionsItemHandled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               optionsItemHandled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               optionsItemHandled = true;
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               // Both the stop action and the target class come from the service instance.
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            optionsItemHandled = true;
            break;

         case R.id.goto_current_track:
            // This item always shows the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            optionsItemHandled = true;
            break;
      }

      // if we didn't handle the option, try the inherited ones
      if (!optionsItemHandled) {
         return super.onOptionsItemSelected(item) ? true : false;
      }
      return true;
   }

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int index) {
      // Each item's group ID names the action and its item ID carries the track index, which
      // onContextItemSelected reads back. Nothing is added for an invalid index; the info item
      // needs a non-null item, and the ringtone item also needs phone service.
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem audioItem = playlist.getItem(index);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (showRingtoneItem && hasPhoneService())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         if (showNotificationItem)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         if (showAlarmItem)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         if (showShareItem)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Dispatches on the group ID with the item ID as track index; RecyclerView.NO_POSITION (-1)
    * goes straight to the base class. Cases that break out of the switch still return true at the
    * end.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {

      // handle item selection
      int selectedIndex = item.getItemId();

      if (selectedIndex == RecyclerView.NO_POSITION) {
         return super.onContextItemSelected(item);
      }

      int id = item.getGroupId();
      Intent intent = null;

      switch (id) {
         // Ringtone, notification and alarm share one flow: without write-settings access the user
         // is sent to the system screen first; otherwise the storage permission step runs and
         // calls setRingtone once granted.
         case 1: // set as ringtone
            if (showRingtoneItem) {
               if (canWriteSettings())
                  requestRingtonePermission(
                     SET_AS_RINGTONE_PERMISSION_REQUEST, selectedIndex);
               else
                  requestWriteSettingsPermission(
                     SET_AS_RINGTONE_PERMISSION_REQUEST, selectedIndex);
               return true;
            }
            break;
         case 14: // play track
         case 15:
            playTrack(selectedIndex);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
         case 16: // pause track
            // Pause and stop act only on the track the service is playing from this playlist; any
            // other index does nothing but still returns true.
            if (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(selectedIndex)) // current track?
            {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            return true;
         case 17: // stop track
            if (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(selectedIndex)) // current track?
            {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            return true;
         case 18: // reset playback position
            // The playing track is also rewound in the service; other tracks only have their
            // cached progress zeroed, which needs the cache service bound. The list redraws so
            // progress indicators update.
            if (audioService != null && playlist != null) {
               boolean playing = playlist.matches(audioService.getPlaylist()) &&
                                 playlist.isCurrentIndex(selectedIndex); // current track?
               boolean changed = false;
               if (playing) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.updateProgress(playlist.getUri(selectedIndex), 0);
                  changed = true;
               } else if (audioCacheService != null) {
                  audioCacheService.updateProgress(playlist.getUri(selectedIndex), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;


         case 6: // show track info
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(selectedIndex);
               if (audioItem != null) {
                  boolean isStream = audioItem.type.isLiveStream();

                  // show the progress dialog, which will load the track info
                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            break;

         case 4: // share
            // A missing playlist or null item shows an error toast and starts no share.
            if (showShareItem) {
               Intent shareIntent = null;

               if (playlist != null) {
                  AudioItem item2 = playlist.getItem(selectedIndex);
                  if (item2 == null) {
                     Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                     ).show();
                  } else {
                     String message = describeItem(item2);
                     if (message.length() == 0) {
                        String appName = AppUtils.getAppName(this, appNameResId);
                        message = getString(R.string.listening_to, appName);
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                  }
               } else {
                  Toast.makeText(this,
                                 R.string.error_no_playlist,
                                 Toast.LENGTH_LONG
                  ).show();
               }

               if (shareIntent != null) {
                  startActivity(shareIntent);
                  return true;
               }
            }
            break;

         case 2: // set as notification
            if (showNotificationItem) {
               if (canWriteSettings())
                  requestRingtonePermission(
                     SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST, selectedIndex);
               else
                  requestWriteSettingsPermission(
                     SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST, selectedIndex);
               return true;
            }
            break;
         case 3: // set as alarm sound
            if (showAlarmItem) {
               if (canWriteSettings())
                  requestRingtonePermission(
                     SET_AS_ALARM_SOUND_PERMISSION_REQUEST, selectedIndex);
               else
                  requestWriteSettingsPermission(
                     SET_AS_ALARM_SOUND_PERMISSION_REQUEST, selectedIndex);
               return true;
            }
            break;
         // Wraps an AudioService PLAY intent in a PendingIntent that fires after the download, and
         // nests a second PendingIntent that reloads the saved playlist. Each takes its own
         // request code from IdGenerator because PendingIntent identity ignores extras; two with
         // equal intents and codes would collapse into one.
         case 11: // download and play
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(selectedIndex);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                  // download the track to the cache, after which
                  // the pending intent starts playback
                  int downloadAndPlayId = IdGenerator.next();
                  Playlist selectedList = playlist;
                  String selectedTitle = audioItem.title;
                  intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra(
                     "com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", selectedIndex);
                  intent.putExtra(
                     "com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                  if (selectedList != null) {
                     intent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID",
                        selectedList.id
                     );
                  }
                  String filePrefix = Audio106965_PlaylistManager.getPrefix();
                  intent.putExtra(
                     "com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", filePrefix);
                  if (selectedTitle != null && !selectedTitle.isEmpty()) {
                     intent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps052.extra.TITLE", selectedTitle);
                  }

                  Intent loaderIntent = Audio106965_PlaylistManager.createLoadIntent(
                     this, "Audio106965_playlist.json");
                  PendingIntent loadPlaylistIntent =
                     PendingIntent.getService(
                        this, IdGenerator.next(), loaderIntent, 0);
                  intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                  PendingIntent pendingIntent = PendingIntent.getService(this, downloadAndPlayId, intent, 0);
                  // Without a PendingIntent the download is not queued at all.
                  if (pendingIntent == null) {
                     Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                     return true;
                  } else {
                     // With the cache service bound the download is queued directly; otherwise the
                     // service is started with a DOWNLOAD intent carrying the URI, an autoplay
                     // flag and the pending play intent.
                     if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                     } else {
                        // queue a download and play it afterwards
                        intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                     }
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
               }
            }
            break;
         case 12: // download locally
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(selectedIndex);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                  // Same two routes as download-and-play, but with AUTOPLAY false and no pending
                  // intent.
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.uri);
                  } else {
                     // queue a download without playing it afterwards
                     Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
                  return true;
               }
            }
            break;
         case 13: // cancel local download
            if (playlist != null) {
               // Cancelling needs the bound cache service; without it the case breaks out and
               // still returns true.
               if (audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(selectedIndex);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                     return true;
                  }
               }
            }
            break;
         case 19: // delete local cache, if any
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(selectedIndex);
               if (audioItem != null) {

                  // Deleting works bound or unbound, falling back to a DELETE intent to the cache
                  // service.
                  if (audioCacheService != null) {
                     audioCacheService.deleteCache(audioItem.uri);
                  } else {
                     intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }

                  return true;
               }
            }
            break;
         default:
            // pass unhandled item selections along
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Managed dialogs: Android calls this once per ID and reuses the result until removeDialog,
    * while onPrepareDialog runs on every showDialog. ID 2 is the track info view and ID 3 the
    * indeterminate progress while info loads.
    */
   @Override
   protected Dialog onCreateDialog(int id) {

      switch (id) {
         case 2: // track info
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok,
                  new android.content.DialogInterface.OnClickListener() {

                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo keeps a closed dialog from being restored
                        // after recreation.
                        showingTrackInfo = false;
                     }
                  })
               .setOnCancelListener(
                  new DialogInterface.OnCancelListener() {

                     @Override
                     public final void onCancel(
                        final DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
               .create();

         case 3: // load
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(
               new DialogInterface.OnCancelListener() {

                  @Override
                  public final void onCancel(final DialogInterface dialog) {
                     // Cancelling drops the loader and removes dialog 3, so the next showDialog(3)
                     // creates and prepares a fresh one.
                     if (pendingLoader != null) {
                        pendingLoader.cancel(true);
                        pendingLoader = null;
                        pendingItem = null;
                        removeDialog(3);
                     }
                  }
               });
            return dialog;
      }

      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Runs before each display. For ID 2, each optional section's heading, divider and text are
      // shown only for a non-empty string, and an empty title shows the no-title text.
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2: // track info
            if (showingTrackInfo && trackInfoView != null) {

               // set text, hiding empty lines of track info
               TextView titleView =
                  (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleView != null) {
                  titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
               }
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                  if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                  if (artistView != null) {
                     artistView.setText(trackInfoArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                  if (artistLine != null) artistLine.setVisibility(View.GONE);
                  if (artistView != null) artistView.setVisibility(View.GONE);
               }
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                  if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                  if (albumView != null) {
                     albumView.setText(trackInfoAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                  if (albumLine != null) albumLine.setVisibility(View.GONE);
                  if (albumView != null) albumView.setVisibility(View.GONE);
               }
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                  if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                  if (yearView != null) {
                     yearView.setText(trackInfoYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                  if (yearLine != null) yearLine.setVisibility(View.GONE);
                  if (yearView != null) yearView.setVisibility(View.GONE);
               }
               View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (scHeading != null) scHeading.setVisibility(View.VISIBLE);
                  if (scLine != null) scLine.setVisibility(View.VISIBLE);
                  if (scView != null) {
                     scView.setText(trackInfoShoutcast);
                     scView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (scHeading != null) scHeading.setVisibility(View.GONE);
                  if (scLine != null) scLine.setVisibility(View.GONE);
                  if (scView != null) scView.setVisibility(View.GONE);
               }
               View commentHeading = trackInfoView.findViewById(R.id.description_heading);
               View commentLine = trackInfoView.findViewById(R.id.description_line);
               TextView commentView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (commentHeading != null) commentHeading.setVisibility(View.VISIBLE);
                  if (commentLine != null) commentLine.setVisibility(View.VISIBLE);
                  if (commentView != null) {
                     commentView.setText(trackInfoDescription);
                     commentView.setVisibility(View.VISIBLE);

                     // The saved offset is applied in a posted runnable so it runs after the
                     // dialog's views are laid out.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                  }
               } else {
                  if (commentHeading != null) commentHeading.setVisibility(View.GONE);
                  if (commentLine != null) commentLine.setVisibility(View.GONE);
                  if (commentView != null) commentView.setVisibility(View.GONE);
               }
            }
            break;

         case 3: // load
            // Each showing of the progress dialog starts a loader for pendingItem; showTrackInfo
            // later removes this dialog.
            final AudioItem listItem = pendingItem;

            // With nothing to load, the toast is posted through the handler instead of shown
            // during dialog preparation.
            if (listItem == null) {

               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public final void run() {
                        Toast.makeText(Audio106965.this,
                                       R.string.no_current_track,
                                       Toast.LENGTH_LONG).show();
                     }
                  });
               }
               return;
            }

            // live stream item
            if (listItem.type.isLiveStream()) {

               // A live stream whose URI differs from lastErrorHtml has its metadata fetched from
               // the stream server; a matching URI skips the network and shows empty info.
               if (isNewErrorHtml(listItem.uri)) {

                  // get metadata from the stream server
                  pendingItem = listItem;
                  MetadataFetchTask.DownloadListener loadListener = new TrackInfoDownloadListener(this, listItem);
                  MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
                     loadListener);
                  pendingLoader = metadataFetchTask;
                  metadataFetchTask.execute(new String[] {
                     listItem.uri
                  });
                  return;

               } else {
                  // return unknown info
                  showTrackInfo(listItem, TrackInfo2.empty());
               }
            }

            // either an audio asset or file URL
            else {
               pendingItem = listItem;
               TrackInfoListener loadListener = new TrackInfoLoadedListener(this, listItem);
               // Assets are opened by file descriptor, prefixed with the playlist folder when it
               // is non-empty. Example: folder music and uri song.mp3 open music/song.mp3.
               if (listItem.isAsset()) {
                  AssetInfoTask assetLoader = new AssetInfoTask(loadListener);
                  pendingLoader = assetLoader;
                  AssetFileDescriptor assetFd;
                  try {
                     String filename = listItem.uri;
                     String audioFolder = playlist != null ? playlist.folder : null;
                     if (audioFolder != null && !"".equals(audioFolder)) {
                        filename =
                           (audioFolder + "/" + filename);
                     }
                     assetFd = getAssets().openFd(filename);
                     assetLoader.execute(new AssetFileDescriptor[] {
                        assetFd
                     });
                  } catch (IOException ioe) {
                     // A missing asset clears the pending state and, on the main thread, removes
                     // the progress dialog and reports the failure.
                     ioe.printStackTrace();
                     pendingLoader = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(
                           new Runnable() {
                              @Override
                              public final void run() {
                                 removeDialog(3);
                                 Toast.makeText(Audio106965.this,
                                                getString(
                                                   R.string.track_asset_does_not_exist,
                                                   ""
                                                ), Toast.LENGTH_LONG).show();
                              }
                           });
                     }
                     return;
                  }
               } else {
                  UrlMetadataTask urlMetadataTask =
                     new UrlMetadataTask(loadListener);
                  pendingLoader = urlMetadataTask;
                  urlMetadataTask.execute(new String[] {
                     listItem.uri
                  });
               }
            }
            break;
      }
   }

   /**
    * May run off the main thread, so only the pending fields are cleared here and all dialog work
    * is posted to the handler. Clearing pendingItem also keeps onSaveInstanceState from saving a
    * finished load.
    */
   void showTrackInfo(final AudioItem listItem, final TrackInfo2 info) {

      pendingLoader = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(
            new Runnable() {
               @Override
               public final void run() {

                  removeDialog(3);

                  // The platform line separator is placed between the item title and the song
                  // title.
                  String eol = System.getProperty("line.separator");
                  StringBuilder metadata;

                  // use stream metadata if present
                  if (info != null &&
                      info != TrackInfo2.empty()
                  ) {

                     // Reference comparison: only the shared empty() instance counts as no
                     // metadata. Otherwise the title becomes the item title, two separators, then
                     // the song title, for example Radio, a blank line, Live Set; an empty song
                     // title leaves the item title alone.
                     trackInfoTitle = (info.getSongTitle().length() > 0)
                                      ? (listItem.title + eol + eol + info.getSongTitle())
                                      : listItem.title;

                     // A status of 0 reads offline and any other value online; the listener and
                     // bitrate lines are formatted from string resources.
                     metadata = new StringBuilder()
                                .append((info.status != 0)
                                         ? getString(R.string.metadata_status_online)
                                         : getString(R.string.metadata_status_offline)
                                ).append(eol).append(getString(
                                   R.string.metadata_current_listeners,
                                   info.currentListeners, info.uniqueListeners))
                                .append(eol).append(getString(
                                   R.string.metadata_peak_listeners, info.peakListeners))
                                .append(eol).append(getString(
                                   R.string.metadata_max_listeners, info.maxListeners))
                                .append(eol).append(getString(
                                   R.string.metadata_bitrate, info.bitrate));

                     trackInfoShoutcast = metadata.toString();

                  } else {
                     trackInfoTitle = listItem.title;
                     trackInfoShoutcast = "";
                  }

                  // Artist, album and year are always blank here, so onPrepareDialog hides those
                  // sections; the description comes from the playlist item.
                  trackInfoArtist =
                  trackInfoAlbum =
                  trackInfoYear = "";

                  trackInfoDescription = listItem.description;
                  trackInfoScrollY = 0;

                  // show the info dialog
                  showingTrackInfo = true;
                  // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the
                  // view only when it is true.
                  showDialog(2);

                  isNewErrorHtml(listItem.uri);
               }
            }
         );
      }
   }

   /**
    * SEQUENTIAL and unknown modes reset the icon and apply the inactive tint; SHUFFLE only
    * switches to the active tint and keeps the current icon.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         switch (mode) {
            case SEQUENTIAL:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * Updates the displayed playlist, the service's playlist, the indicator and the preference, in
    * that order. Turning shuffle on reshuffles the displayed list, and the service's list too when
    * no list is displayed or its order differs from the displayed one.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {

      // update shuffle mode of the displayed playlist
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      // update the player's playlist
      Playlist audioPlaylist = (audioService != null)
         ? audioService.getPlaylist()
         : null;
      if (audioPlaylist != null) {
         audioPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
               audioPlaylist.shuffle();
      }

      // Update the toggle button icon
      updateShuffleIndicator(mode);

      // Save the shuffle mode
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
            editor.commit();
         }
      }

      // show the status if one is specified
      if (statusText != null && statusText.length() > 0)
         showToast(statusText);
   }

   /**
    * OFF and unknown modes use the plain icon with the inactive tint; ONE_TRACK switches to the
    * repeat-one icon; ALL_TRACKS ends with the plain icon and the active tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (mode) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(
                  ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
    * playlist.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {

      // update the player's repeat mode
      if (audioService != null)
         audioService.setRepeatMode(mode);

      // update the displayed playlist's repeat mode
      if (playlist != null) playlist.repeatMode = mode;

      // update the button icon to reflect the new playback mode
      updateRepeatIndicator(mode);

      // Save the repeat mode
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
            editor.commit();
         }
      }

      // show the status if one is specified
      if (statusText != null && statusText.length() > 0)
         showToast(statusText);
   }

   /**
    * Shows a message describing the purpose of the permission, and providing user
    * options if they want to approve/deny the request.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {

      // One listener serves both buttons and tells them apart by the which argument; the cancel
      // listener handles dismissal with the back button.
      AlertDialog.Builder builder =
         new AlertDialog.Builder(this);
      builder.setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener);
      AlertDialog dialog = builder.create();
      dialog.show();
   }

   @Override
   public void onClick(View view) {
      if (view == null) return;
      Intent intent = null;
      switch (view.getId()) {
         // Hands the displayed playlist to the service and plays its current index, or index 0
         // when no playlist exists.
         case R.id.play:
            if (audioService == null)
               return;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.pause:
            if (audioService == null)
               return;
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            break;
         case R.id.stop:
            if (audioService == null)
               return;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            break;
         case R.id.prev:
            // While the service plays this playlist, previous and next go to the service;
            // otherwise they only move the displayed selection and redraw, without playing.
            if (isPlayingCurrentPlaylist()) {
               intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.next:
            if (isPlayingCurrentPlaylist()) {
               intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.indicator_shuffle:
            // Toggles on the saved mode, not on the playlist's field.
            Playlist.ShuffleMode saved = getSavedShuffleMode();
            if (saved == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
         case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
            break;
      }
   }

   @Override
   public final void onItemClick(int index) {
      // Negative indexes, such as a row without an adapter position, are ignored.
      if (index < 0) return;
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Selects the index locally first, then asks the service to play it. The item comes from the
    * adapter, so an index the adapter cannot resolve, or a missing service, leaves only the local
    * selection changed.
    */
   private void playTrack(int index) {

      // select the track in the playlist
      if (playlist != null)
         playlist.setCurrentIndex(index);

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem listItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
      if (listItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index);
         startService(intent);
         // Nulling titleView makes bindPlayerUi replace the title with the service's now-playing
         // text.
         titleView = null;

         // if the activity didn't have a bound service, bind to it now
         if (!serviceBound) {
            serviceBinding = true;
            // If not yet bound, the play intent doubles as the binding intent and
            // onServiceConnected refreshes the controls; otherwise they refresh at once.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            bindPlayerUi();
         }
      }
   }

   /**
    * Sets the ringtone of the selected track.
    */
   private void setRingtone(int index, int ringtoneType) {

      // Checks run in order and each failure ends with a toast: external storage mounted, a
      // playlist, a valid index, not a live stream, and phone service for the ringtone type only.
      // SetRingtoneService does the work and reports to SetRingtoneReceiver.
      if (!Environment.MEDIA_MOUNTED.equals(
         Environment.getExternalStorageState())) {
         Toast.makeText(
            this,
            getString(R.string.unable_to_set_no_external_storage,
                      getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem selectedItem =
         playlist.isValidIndex(index)
         ? playlist.getItem(index)
         : null;
      if (selectedItem == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
         return;
      }

      if (selectedItem.type.isLiveStream()) {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }

      if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(
            this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG
         ).show();
         return;
      }

      // set the ringtone asynchronously
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", selectedItem);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
   }

   /**
    * Maps the three RingtoneManager types to display names; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      int id;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(id);
   }

   /**
    * One Toast is created lazily and reused, so repeated status messages replace its text instead
    * of stacking new toasts.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   private void resetBlink() {
      // Needs the time view; if it was never looked up, the timer is left running.
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(TextView.VISIBLE);
      }
   }

   /**
    * True for any non-null URI that differs from lastErrorHtml; a null URI gives false.
    */
   private boolean isNewErrorHtml(String uri) {
      return (uri != null && !uri.equals(lastErrorHtml));
   }

   /**
    * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it out.
    */
   private boolean hasPhoneService() {

      // ensure the device supports phone service
      TelephonyManager telephonyManager = (TelephonyManager)
         getSystemService(Context.TELEPHONY_SERVICE);
      return (telephonyManager == null ||
              telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Builds share text: the title with any artist, album and year in parentheses, then the URI for
    * streams. Example: title Song, no artist, album Best, year 1999 gives Song (Best, 1999).
    * Without a title the URI alone is used, and the result always goes through the listening_to
    * format.
    */
   private String describeItem(AudioItem listItem) {

      String description = "";
      if (listItem != null) {
         String listenString2 = listItem.title;
         if (listenString2 != null && listenString2.length() > 0) {

            // add artist info if available
            String artist = listItem.artist;
            String album = listItem.album;
            String year = listItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               String details = listenString2 + " (";

               if (hasArtist)
                  details += artist;
               if (hasAlbum)
                  details += ((!hasArtist) ? "" : ", ") + album;
               if (hasYear)
                  details += ((!hasArtist && !hasAlbum) ? "" : ", ") + year;
               listenString2 = details + ")";
            }

            // append the URI if the item has one to share
            if (listItem.isStream()) {
               // A stream's URI follows the title after a single space.
               description = (listenString2.length() > 0 ? listenString2 + " " : listenString2) + listItem.uri;
            } else {
               description = listenString2;
            }
         } else if (listItem.uri != null && listItem.uri.length() > 0) {
            description = listItem.uri;
         }
      }

      return getString(R.string.listening_to, description);
   }

   /**
    * -1 takes activeColor from the toolbar theme's primary color and keeps the previous value when
    * no theme attribute exists. inactiveColor starts equal to activeColor and becomes the theme's
    * secondary color when a toolbar theme exists.
    */
   private void applyTheme(int toolbarColor) {

      if (toolbarColor == -1) {
         // use the default theme color
         int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                                         R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getPrimaryColor(
               ThemeUtils.getThemedContext(this, toolbarTheme)
            );
         }
      } else {
         activeColor = toolbarColor;
      }

      inactiveColor = activeColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         inactiveColor = ThemeUtils.getSecondaryColor(
            ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
      }

      // set the play and pause button image tints
      ImageView playButton = (ImageView) findViewById(R.id.play);
      // Play, pause, previous, next and the texts take the active color; the shuffle and repeat
      // indicators start inactive until their update methods retint them.
      if (playButton != null)
         playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      // now set the text colors
      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setTextColor(activeColor);

      TextView currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setTextColor(activeColor);

      ImageView prevButton = (ImageView) findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      ImageView nextButton = (ImageView) findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      ImageView shuffleIndicator =
         (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
         shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      ImageView repeatIndicator =
         (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
         repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      TextView totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setTextColor(activeColor);
   }

   /**
    * Remembers the action and track, then explains the need for write-settings access. OK opens
    * the system screen for this package with PERMISSION_SETTINGS_REQUEST_CODE; Cancel or dismissal
    * forgets the pending action.
    */
   private void requestWriteSettingsPermission(
      final int actionIndex,
      final int trackIndex) {

      // The user will need to grant this app the write settings permission.
      pendingPermissionIndex = actionIndex;
      pendingTrackIndex = trackIndex;
      DialogInterface.OnClickListener listener =
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(
                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                     startActivityForResult(
                        intent, PERMISSION_SETTINGS_REQUEST_CODE);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingPermissionIndex = -1;
                     pendingTrackIndex = -1;
               }
            }
         };
      DialogInterface.OnCancelListener cancelListener =
         new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               pendingPermissionIndex = -1;
               pendingTrackIndex = -1;
            }
         };

      // show notice that allows user to select ok or cancel
      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         listener, cancelListener);
   }

   private boolean canWriteSettings() {
      // Before Android M (API 23) write settings needs no runtime grant, so this is true there.
      return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
              || android.provider.Settings.System.canWrite(this));
   }

   /**
    * Retries the pending ringtone action after returning from the
    * write settings screen if the permission was granted.
    * @param requestCode The request code used to invoke startActivityForResult.
    * @param resultCode The return code from the invocation.
    * @param data The intent used when invoking the activity.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      // test for the permission settings result flag
      switch (requestCode) {
         case PERMISSION_SETTINGS_REQUEST_CODE:
            // The stored action is retried only if access is now granted and both pending values
            // are set; otherwise it is dropped.
            if (canWriteSettings()) { // permission granted
               if (pendingPermissionIndex != -1 && pendingTrackIndex != -1) {
                  requestRingtonePermission(
                     pendingPermissionIndex, pendingTrackIndex);
               }
            } else { // permission denied - don't retry
               pendingPermissionIndex = -1;
               pendingTrackIndex = -1;
            }
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Runs the ringtone action once WRITE_EXTERNAL_STORAGE is granted. Without it, a rationale
    * dialog or a direct request follows, using actionIndex as request code so
    * onRequestPermissionsResult knows the action. With permission held, setRingtone runs at once
    * and the pending values clear.
    */
   private void requestRingtonePermission(
      int actionIndex, final int trackIndex) {

      pendingPermissionIndex = actionIndex;
      pendingTrackIndex = trackIndex;
      int permissionCode =
         ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCode != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener listener =
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // The request code is read from pendingPermissionIndex when OK is
                           // pressed, which still holds actionIndex then.
                           ActivityCompat.requestPermissions(Audio106965.this,
                                                             new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                             pendingPermissionIndex
                           );
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingPermissionIndex = -1;
                           pendingTrackIndex = -1;
                     }
                  }
               };
            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     pendingPermissionIndex = -1;
                     pendingTrackIndex = -1;
                  }
               };

            // show notice that allows user to select ok or cancel
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               listener, cancelListener);
            return;
         }

         // the action is run in onRequestPermissionsResult() once granted
         ActivityCompat.requestPermissions(
            this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionIndex);
         return;
      }

      // Unknown action indexes do nothing but still clear the pending values.
      switch (actionIndex) {
         case SET_AS_RINGTONE_PERMISSION_REQUEST:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case SET_AS_ALARM_SOUND_PERMISSION_REQUEST:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingPermissionIndex = -1;
      pendingTrackIndex = -1;
   }

   private void setTotalTime(String totalTime) {
      // Views are found lazily and cached; onStop clears some caches so the next call finds them
      // again.
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(totalTime);
   }

   private void setCurrentTime(String currentTime) {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(currentTime);
   }

   private void setTrackTitle(String title) {
      // statusText is recorded even without a title view, so onSaveInstanceState and bindPlayerUi
      // still see the last title.
      statusText = title;
      if (titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setText(title);
   }

   /**
    * Hands the loaded playlist to the audio service, keeping the current
    * track selected if the service is playing the same playlist.
    */
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      // Both callers set the playlist field to loadedPlaylist first, so isEqualTo compares the
      // service's list with the loaded one. When they differ but match, the current track is
      // carried over; a non-matching service list leaves the service untouched.
      if (audioService != null && loadedPlaylist != null) {
         Playlist svcList = audioService.getPlaylist();
         if (svcList != null) {
            Playlist.prepare();
            if (!svcList.isEqualTo(playlist)) {
               if (!svcList.matches(loadedPlaylist))
                  return;
               // Uses the service list's index if its item is the one playing, else the playing
               // item's position in the loaded list by identity, then by URI. Example: index 3
               // holds a different item, the playing one sits at 5 in the loaded list, so 5 is
               // selected.
               int newTrackIndex = svcList.getCurrentIndex();
               if (newTrackIndex == -1 ||
                   !AudioItem.areSame(svcList.getItem(newTrackIndex), audioService.getCurrentItem())) {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null) {
                     newTrackIndex = loadedPlaylist.indexOf(audioItem);
                     if (newTrackIndex == -1)
                        newTrackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                  } else {
                     newTrackIndex = -1;
                  }
               }
               // An index of -1 from every lookup leaves the loaded list's selection unchanged.
               if (loadedPlaylist.isValidIndex(newTrackIndex))
                  loadedPlaylist.setCurrentIndex(newTrackIndex);
            }
            // The loaded list takes over the service's player state before the service receives
            // it.
            loadedPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(loadedPlaylist);
         audioService.startPosition = 0;
      }
   }

   @Override
   public void onRequestPermissionsResult(
      int requestCode,
      String permissions[],
      int[] grantResults) {
      // Only the first grant result is checked, and the track comes from pendingTrackIndex.
      // Pending values are cleared for every request code, including ones passed to the base
      // class.
      switch (requestCode) {
         case SET_AS_RINGTONE_PERMISSION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case SET_AS_ALARM_SOUND_PERMISSION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionIndex = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // save instance state
      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastErrorHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // save track info scroll position
      if (showingTrackInfo && trackInfoView != null) {
         // The scroll offset is read live from the dialog only while it is showing; otherwise no
         // TrackInfoScrollY is written and onCreate falls back to 0.
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      // save the track info state
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);

      // save other state
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      activityPaused = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // no point in doing all this unless the playlist can be refreshed
      if (playlistExpandable) {

         AdHelper.refresh();

         // re-expand or reload the playlist depending on its status
         PlaylistStatus status =
            Audio106965_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            long maxAgeMS = 24L * 60L * 60L * 1000L;
            loadPlaylistWithMaxAge(maxAgeMS);
         }
      }
   }

   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // serviceBinding blocks a second bindService while one is outstanding; onStop resets both
      // flags after unbinding.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Registered through LocalBroadcastManager, so only broadcasts sent inside this app process
      // reach these receivers; each is created once per start and released in onStop.
      if (audioServiceReceiver == null) {
         IntentFilter filter;

         // notify when state changes
         filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");

         // notify when the now playing text or playback position changes
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");

         // notify when the playing track changes
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");

         // notify when the service reports an error
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter;
         filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter;
         filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // If the service is not connected yet this shows the idle state; onServiceConnected calls it
      // again.
      bindPlayerUi();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onPause() {
      super.onPause();

      // store the list state
      savePlaylistState();

      activityPaused = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable && !Audio106965_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // unbind the service when stopping
      if (serviceBound) {
         // Resetting both flags lets the next onStart bind again.
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached views are dropped so later lookups find them again; resetBlink still uses
      // currentTimeView, which is kept.
      titleView = null;
      seekBar = null;
      resetBlink();

      stopRefreshAnimation();
   }

   @Override
   protected void onDestroy() {

      // A running info loader is cancelled before teardown; audioService is nulled so later
      // callbacks that check it do nothing.
      if (pendingLoader != null) {
         pendingLoader.cancel(true);
         pendingLoader = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   /*
    * Service result handlers
    */

   public class AudioCacheServiceReceiver
      extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Updates the controls from AudioService broadcasts; everything is ignored unless the service
    * plays the displayed playlist.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         // get the incoming action
         String action = intent.getAction();

         // do nothing else if we're not playing this playlist
         if (!isPlayingCurrentPlaylist()) return;

         // handling is different for each action type
         if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {
            // The STATE extra must name a PlayerState constant; valueOf throws otherwise,
            // including when the extra is missing.
            String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
            intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

            AudioService.PlayerState playState =
               AudioService.PlayerState.valueOf(state);
            switch (playState) {
               // Preparing shows the new title with the pause button and rewinds the time; Playing
               // rebinds the whole UI; Paused starts the blinking time; Stopped rewinds and blanks
               // the title unless the placeholder shows.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  resetBlink();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;
               case Playing:
                  bindPlayerUi();
                  updatePlayPauseButtons(true);
                  resetBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null)
                     blinkTimer.start();
                  break;
               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  resetBlink();
                  if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle(""); // clear old track title
                  break;
               default:
                  break;
            }

            // The list redraws after any state change so row indicators match.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing position defaults to 0.
               int seekPos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPos);
               setCurrentTime(TimeFormatter.format(seekPos));
            }
         } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText =
               intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
            // Empty text shows the no-track placeholder; non-empty text is blanked when the
            // service is stopped and a real title already shows.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else {
               if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                   statusText != null && !statusText.equals(getString(R.string.no_track)))
                  nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)) {
            // nothing to do
         } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {
            String errorMessage =
               intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   public class SetRingtoneReceiver
      extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

         // get the incoming action
         String action = intent.getAction();
         if (!"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies playlist manager results: loaded and expanded playlists replace the displayed one, a
    * failed load starts an expansion, and an expansion error stops the refresh animation.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

         // get the incoming action
         String action = intent.getAction();
         if ("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // find out whether the displayed playlist is being played
            boolean playingCurrentList = (audioService != null
               && (audioService.getPlaylist() == null
                   || audioService.getPlaylist().matches(playlist)));

            // playingCurrentList was computed against the old displayed playlist, before
            // replacement, and a service with no playlist also counts. The saved modes read here
            // overwrite whatever the loaded playlist carried.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            Playlist loadedPlaylist = Audio106965_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;

               // restore the saved playback mode in the displayed playlist
               playlist.repeatMode = repeatMode;

               // restore the saved shuffle mode in the displayed playlist
               playlist.shuffleMode = shuffleMode;

               // The service gets the new list with its current track carried over, the list and
               // indicators refresh, and savePlaylist hands the updated list back to the manager.
               syncServicePlaylist(playlist);

               // update the display
               refreshList();
               updateShuffleIndicator(
                  getSavedShuffleMode());
               updateRepeatIndicator(
                  getSavedRepeatMode());

               // re-save the up-to-date playlist
               savePlaylist();

               // When the service was playing the old displayed list, or had none, it receives the
               // new one here as well.
               if (playingCurrentList) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               bindPlayerUi();

               // make sure the indicator shows the current playback status
               if (audioService != null && isPlayingCurrentPlaylist() &&
                   audioService.getState() == AudioService.PlayerState.Paused) {

                  // start blinking the time view
                  if (blinkTimer != null)
                     blinkTimer.start();
               }
            }
            return;
         }
         else if ("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
             equals(action)) {

            // expand the playlist from the XML resources
            expandPlaylist();
            return;
         }
         else if ("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // find out whether the displayed playlist is being played
            boolean playingCurrentList = (audioService != null
               && (audioService.getPlaylist() == null
                   || audioService.getPlaylist().matches(playlist)));

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            Playlist loadedPlaylist = Audio106965_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;

               // restore the saved playback mode in the displayed playlist
               playlist.repeatMode = repeatMode;

               // restore the saved shuffle mode in the displayed playlist
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               // update the display
               refreshList();
               updateShuffleIndicator(
                  getSavedShuffleMode());
               updateRepeatIndicator(
                  getSavedRepeatMode());

               if (playingCurrentList) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // stop the refresh animation started when expanding
            stopRefreshAnimation();
            return;
         }
         else if ("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do
            return;
         } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106965.PlaylistManager.broadcast.ERROR".equals(action)) {
            // get the playlist manager status code from the intent
            String status = intent.getStringExtra(
               "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
            // Only ERROR_EXPANDING acts, stopping the refresh animation; saving, loading and other
            // codes do nothing. A status naming no PlaylistStatus constant throws in valueOf.
            if (status != null) {
               PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
               switch (errorCode) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   /**
    * Background pass that reconciles the cache service's per-track entries with files on disk and
    * with the player's state, then redraws the list if anything changed. The activity field must
    * be set before execute, and nothing happens unless the cache service is bound.
    */
   final class CacheSyncTask
      extends AsyncTask {

      Audio106965 activity;

      @Override
      protected final Object doInBackground(Object[] objects) {
         Playlist playlist = activity.playlist;
         boolean changed = false;
         if (playlist != null && activity.audioCacheService != null) {
            // Both flags are read once per run: the first must be true for a cached file to count
            // as present, the second for queued entries to start downloading.
            boolean gprsAccess = NetworkUtils.isCacheEnabled();
            boolean wifiAccess = NetworkUtils.isDownloadAllowed();

            if (activity.audioService != null) {

               boolean isPlayingCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
               // When another playlist is playing, AudioItem.empty() is compared against instead
               // of the service's current item.
               AudioItem audioItem = isPlayingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int numItems = activity.playlist.size();
               for (int i = 0; i < numItems && !isCancelled(); i++) {
                  AudioItem listItem = activity.playlist.getItem(i);
                  if (listItem == null) continue;
                  String uri = listItem.uri;
                  boolean isPlayingCurrentTrack = listItem.matches(audioItem);
                  if (activity.audioCacheService.hasItem(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                     // remove any flagged cache entries whose files have been deleted
                     if (cacheItem.cached) {
                        if (!(gprsAccess && (activity.audioCacheService != null && cacheItem.fileName != null &&
                                             cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                           activity.audioCacheService.setItemFlag(uri, false);
                           changed = true;
                        }
                     }

                     // update downloaded entries depending on whether their files exist
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if ((gprsAccess &&
                             (activity.audioCacheService != null
                              && cacheItem.fileName != null
                              && cacheItem.fileName.length() > 0
                              && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                           activity.audioCacheService.setItemFlag(uri, true);
                        } else {
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // Queued entries start downloading only for downloadable, non-live items and
                     // when the second flag allows it.
                     if (wifiAccess && cacheState == CacheItem.CacheState.QUEUED) {
                        if (listItem.isDownloadable() && !listItem.type.isLiveStream())
                        {
                           activity.audioCacheService.download(listItem.uri);
                        }
                     }

                     // clear playing/streaming state for other tracks
                     else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                        if (!isPlayingCurrentList || !isPlayingCurrentTrack) {
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }

                  // set item state if it's the current item
                  if (isPlayingCurrentList && isPlayingCurrentTrack) {
                     if (activity.audioService.isPlaying()) {
                        boolean isStreaming = activity.audioService.isStreaming();
                        activity.audioCacheService.setItemState(uri, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        changed = true;
                     } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service connection only the file checks run; play-state marks are left
               // as they are.
               int numItems = activity.playlist.size();
               for (int i = 0; i < numItems && !isCancelled(); i++) {
                  AudioItem listItem = activity.playlist.getItem(i);
                  if (listItem == null)
                     continue;
                  String uri = listItem.uri;
                  if (activity.audioCacheService.hasItem(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                     // remove any flagged cache entries whose files have been deleted
                     if (cacheItem.cached) {
                        if (!(gprsAccess && (activity.audioCacheService != null && cacheItem.fileName != null &&
                                             cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                           activity.audioCacheService.setItemFlag(uri, false);
                           changed = true;
                        }
                     }

                     // update downloaded entries depending on whether their files exist
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if ((gprsAccess &&
                             (activity.audioCacheService != null
                              && cacheItem.fileName != null
                              && cacheItem.fileName.length() > 0
                              && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                           activity.audioCacheService.setItemFlag(uri, true);
                        } else {
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // A run cancelled mid-way does not redraw; otherwise a true result notifies the adapter.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }
}
