/*
 * Shows one audio playlist in a RecyclerView with transport controls, and drives playback through
 * a bound AudioService. onStart binds the service and registers three local broadcast receivers,
 * and onStop undoes both. The service, the playlist manager and the ringtone service report back
 * through those receivers. The playlist is either built at once from resource arrays or requested
 * from Audio106657_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace
 * the shared `playlist` field and hand it to the service. One-shot autoplay flags are used by
 * whichever of onServiceConnected or refreshPlaylistAdapter first finds both a playlist and a
 * service. Track info runs through dialog 3, which fetches, and then dialog 2, which shows;
 * ringtone actions go through write-settings and storage permission checks before
 * SetRingtoneService is started.
 */
package com.E.L.I.lab.dev3939.andapps052;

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
 * Acts as the click listener for the transport buttons and as both listener interfaces of
 * PlaylistAdapter. Row taps and row context menus built by the adapter therefore land in
 * onItemClick, onCreateContextMenu and onContextItemSelected here.
 */
public class Audio106657
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // region Member Variables
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;


    /**
     * Cleared when the cache service disconnects; nothing else here reads it.
     */
    private PlaylistLoader metadataCache;
    /**
     * The playlist this screen shows. It is replaced wholesale by manager broadcasts, and may
     * become the very object the service holds when the service copy matches.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once, by whichever of onServiceConnected or refreshPlaylistAdapter first has both a
     * playlist and a service, and is then reset to -1 so a later reconnect does not restart
     * playback.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch that did not come from the notification; it asks for track 0
     * under the same once-only rule as autoPlayTrack.
     */
    private boolean shouldAutoPlay;
    /**
     * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
     * replays it, and it is kept in the saved state so a rotation during expansion keeps the
     * spinner.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    /**
     * Assumed non-null after onCreate; several methods call getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    /**
     * The track info fields are filled by fillTrackInfo, kept in the saved state, and read back by
     * onPrepareDialog when dialog 2 is prepared.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of dialog 2's scroll view. It is captured on save and reapplied after layout
     * when the dialog is prepared again.
     */
    int trackInfoScrollY;

    /**
     * URI of the last live stream whose status fetch gave the empty TrackInfo2; hasNewHtml uses it
     * to skip refetching that stream. It is volatile because it is written inside a fetch task's
     * callback.
     */
    volatile String lastBadHtml;

    /**
     * Resolved lazily once in onCreate; -1 marks not yet resolved.
     */
    int appNameResId = -1;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and it is
     * saved so a restart can tell the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info dialog 3 is fetching; parcelled into the saved state and restored in
     * onCreate.
     */
    AudioItem pendingItem;
    /**
     * Together with pendingTrackIndex, remembers which set-as action (1 ringtone, 2 notification,
     * 3 alarm) and which row are waiting on a permission round trip; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * by showTrackInfo when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Taken from the binder on connect. It is not cleared on unbind, only in onDestroy, so it can
     * outlive the binding.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; when it is null, cache actions fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    /**
     * One Toast reused by showToast, so rapid mode changes replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both colours are overwritten by applyThemeColors during onCreate, before any control is
     * tinted.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound and serviceStarting together keep onStart from binding twice: serviceStarting
     * is raised before bindService, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * Each capability flag gates both adding its context-menu entry and acting on that entry when
     * it is chosen.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean showShareAction = false;
    private int toolbarColor;
    /**
     * Flipped on each blink tick; the next tick shows the time view when it is true and hides it
     * when it is false.
     */
    private boolean titleBlinkVisible = false;

    private boolean configChanging;
    private int lastRotation = -1;

    // Controls
    private SeekBar seekBar;
    /**
     * The view fields are looked up lazily by id; onStop nulls titleView and seekBar, so later
     * calls find them again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Last text put in the track title, even when the view is missing. It is saved in the instance
     * state and compared against the no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * Bound to the thread that builds the activity, the main thread, so posted runnables can touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Flashes the current-time label while playback is paused: started on a Paused state and
     * stopped, with the label made visible again, by stopTitleBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // currentTimeView is only found lazily by setCurrentTime, so a tick before
                    // then does nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible  ? View.VISIBLE  : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            }
    );

    /**
     * Cancelled and dropped in onStop so it cannot post results after the screen is hidden.
     */
    private CacheSyncTask cacheTask;

    // endregion


    // region Auto-Connect Service Handling

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on the main thread once bindService succeeds. It stores the service, refreshes the
        // controls, reconciles the playlists, consumes any pending autoplay request and repaints
        // the mode indicators.
        @Override  // Called from mainThread (UI Thread).
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The service returns a ServiceBinder that holds a reference to itself, which is how
            // the activity reaches the service object directly.
            ServiceBinder sb = (ServiceBinder) binder;

            // The reference's get() result is checked for null below before any playlist or
            // autoplay work uses it.
            audioService = (AudioService) sb.serviceRef.get();

            serviceBound = true;

            // Called before reconciling so the seek bar and title reflect the service's state as
            // soon as it connects.
            updatePlayerUi();

            // The service may already have paused on this playlist while the activity was unbound,
            // so the blink is restarted here rather than left to a later state broadcast.
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the two playlists: an empty service gets the activity's list, and a
            // matching service copy replaces the activity's own object.
            if ((playlist != null) && (audioService != null)) {

                Playlist serviceCopy = audioService.getPlaylist();
                // A null or zero-size service playlist counts as none, so this screen's list is
                // installed without starting playback.
                if ((serviceCopy == null) || (serviceCopy.size() == 0)) {

                    // The service has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                } else {

                    // On a match the activity adopts the service's object, so both share the
                    // current index and player state and the adapter redraws from the same list.
                    if (playlist.matches(serviceCopy)) {
                        playlist = serviceCopy;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Use the Service playlist copy when it matches.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCopy);
                        }
                    }
                }

                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Example: if the service is paused on this same playlist,
                // playlistMatchesService is true, so nothing plays, yet the request is still
                // consumed.
                if (autoPlayTrack >= 0) {

                    boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!playlistMatchesService))) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared so a later reconnect, or refreshPlaylistAdapter, does
                    // not replay the request.
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {

                    boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!playlistMatchesService))) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // The indicators are read from preferences, which reflect the stored mode even before
            // the service connects.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // endregion


    // region Lifecycle Methods

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at the shared cache file, then folds this activity's own cache
        // file into it.
        @Override  // Called from mainThread (UI Thread).
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder sb = (ServiceBinder) binder;

            cacheService = (AudioCacheService) sb.serviceRef.get();

            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");

            // Merges entries from the per-activity cache file into the selected shared one; the
            // method name says the source file is then deleted.
            cacheService.mergeAndDeleteCache("Audio106657_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            cacheBound = false;
            // Dropped together with the binding flag when the cache service goes away.
            metadataCache = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class runs first, which is where setContentView is expected to supply the
        // layout that the lookups below use.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio106657_activity_title);

        // Inflates the transport controls into the layout's stub. With NO_ID the inflated root
        // keeps the id from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A failed inflation hides the stub, so the button lookups below find nothing and skip
            // their listeners.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need listeners.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Not null-checked: the rest of the class assumes the layout provides this RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(
                    this);

        }

        // True when track info was being shown or fetched before the restart
        boolean trackInfoPending = false;
        // Restores the dialog, title and refresh state written by onSaveInstanceState; the keys
        // must match those written there.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Marks that info was on screen or being fetched before the restart; this suppresses
            // the remote refresh further down.
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title at once rather than waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves autoplay of a specific track off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is requested only on a first launch. Rotation restores and
        // notification taps keep whatever the service is already doing.
        if (savedInstanceState == null && !fromNotification) {
            shouldAutoPlay = true;
        }

        // The manager is idle, so this screen decides how to obtain its playlist itself.
        if (!Audio106657_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable resources go through the manager's load path; others are built
            // synchronously right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio106657_track_types, R.array.Audio106657_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                boolean refreshFromRemote = !showingTrackInfo && !trackInfoPending;
                // Passes a maximum age of 86400000 ms (24 hours) normally, or 0 when track info
                // was showing or pending before the restart.
                loadPlaylist(refreshFromRemote ? 86400000L : 0L);
            } else {
                // The key matches the one in expandPlaylist, and the modes come from preferences,
                // so both paths build equivalent playlists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio106657/playlist_520699_57219_106657";
                expander = expander.withResources(this,
                        R.array.Audio106657_track_files,
                        R.array.Audio106657_track_titles,
                        R.array.Audio106657_track_descriptions,
                        R.array.Audio106657_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // Installs or updates the adapter; if the service is already bound, this may also
                // use the autoplay flags.
                refreshPlaylistAdapter();
            }
        } else {
            // PlaylistManager still loading and/or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio106657_track_types, R.array.Audio106657_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio106657_PlaylistManager.isExpanding(this)) {
                // In onCreate the menu does not exist yet, so this normally only sets
                // progressPending for onCreateOptionsMenu to replay.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar primary colour instead of a palette colour.
        applyThemeColors(-1);

    }

    @Override
    protected void onStart() {

        super.onStart();


        // Refreshes the stored player type from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting is raised before binding so a second onStart arriving before the
        // connection callback does not bind again.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel in the bind intent.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, keeping registration paired with visibility.
        if (audioServiceReceiver == null) {


            // Covers every broadcast AudioServiceReceiver handles: state, now-playing text,
            // position, track and error.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service reference yet, this shows the idle state; onServiceConnected calls it
        // again once bound.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return. An EXPANDED status triggers a
        // fresh expansion, a SAVED status triggers a load with the 24-hour age, and other statuses
        // do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio106657_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                // Returns so the expansion is not followed by a load of the older saved file.
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the list scroll and player state before the activity may be stopped or killed;
        // refreshPlaylistAdapter reads the scroll back.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being kept across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            // Skips the save while the manager is already saving or expanding, so two writes of
            // the playlist file do not overlap.
            if (!Audio106657_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // serviceStarting is reset with serviceBound so the next onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these cached views makes the next updatePlayerUi look them up again; a null
        // titleView also lets it replace the title from the service.
        titleView = null;
        seekBar = null;
        // Leaves the time label visible so a paused blink does not freeze it hidden while the
        // screen is stopped.
        stopTitleBlink();

        // Collapses the spinner and clears progressPending.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels an outstanding info fetch so it does not post dialogs for a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The item being fetched is parcelled so onCreate can know, after a restart, that info was
        // pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll position is read only while it is showing; otherwise the last stored
        // trackInfoScrollY is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a spinner request that has not yet reached a menu item.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    // endregion


    // region Dialogs and Menus


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // onCreateContextMenu adds every entry with the row's playlist index as its item id and
        // the action as its group id. An id of -1 is not one of those entries, so it goes to the
        // base class.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group 6 is track info. The item is parked in pendingItem and dialog 3 is shown, and its
        // onPrepareDialog starts the fetch.
        if (item.getGroupId() == 6) {

            if (playlist != null) {
                AudioItem chosenItem = playlist.getItem(itemIndex);
                if (chosenItem != null) {

                    chosenItem.type.isLiveStream();

                    pendingItem = chosenItem;
                    showDialog(3);

                }
            }
            return true;
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 set ringtone, notification or alarm. The system write-settings
                // permission is requested first; once it is held, the storage permission check
                // runs, and it ends in setAsRingtone.
                if (canSetRingtone) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemIndex);
                        return true;
                    }

                    checkPermissionAndSetAs(1, itemIndex);
                    return true;
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemIndex);
                        return true;
                    }

                    checkPermissionAndSetAs(2, itemIndex);
                    return true;
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemIndex);
                        return true;
                    }

                    checkPermissionAndSetAs(3, itemIndex);
                    return true;
                }
                break;
            case 4:
                // Shares a text description of the chosen row through the system chooser. A
                // missing row or playlist shows a toast instead.
                if (canShare) {
                    if (playlist != null) {

                        AudioItem plItem = playlist.getItem(itemIndex);
                        if (plItem != null) {

                            String msg = getNowPlayingText(plItem);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            int error = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads the row and plays it once the download has started. The PLAY
            // request is wrapped in a PendingIntent carrying the index, the playlist id, the
            // manager's action prefix, the title and a second PendingIntent that reloads the saved
            // playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem chosenItem = playlist.getItem(itemIndex);
                    if ((chosenItem != null) && chosenItem.isDownloadable() &&
                                (!chosenItem.type.isLiveStream())) {


                        // Each PendingIntent gets a fresh request code from IdGenerator so it does
                        // not match, and get replaced by, an earlier PendingIntent for the same
                        // service.
                        int requestCode = IdGenerator.next();
                        Playlist chosenPlaylist = playlist;
                        String title = chosenItem.title;

                        // Intent that plays the track once the download has started
                        Intent autoplayIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoplayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", itemIndex);
                        autoplayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                        if (chosenPlaylist != null) {
                            autoplayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", chosenPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio106657_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            autoplayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio106657_PlaylistManager.createLoadIntent(this, "Audio106657_playlist.json");
                        PendingIntent loadPlaylist = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);
                        autoplayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

                        PendingIntent pendingAutoplayIntent = PendingIntent.getService(this,
                                requestCode, autoplayIntent, 0);

                        if (pendingAutoplayIntent != null) {
                            // When the cache service is bound, the download is queued directly;
                            // otherwise the same request goes through a DOWNLOAD intent that
                            // starts AudioCacheService.
                            if (cacheService != null) {
                                // We already have a reference to AudioCacheService
                                cacheService.enqueueDownload(chosenItem.uri, false, true,
                                        pendingAutoplayIntent);
                            } else {
                                Intent download = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", chosenItem.uri);
                                download.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                                download.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            int error = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Group 12 downloads without autoplay. Like group 11, it only accepts downloadable
            // items that are not live streams.
            case 12:
                if (playlist != null) {
                    AudioItem chosenItem = playlist.getItem(itemIndex);
                    if ((chosenItem != null) && chosenItem.isDownloadable() &&
                            (!chosenItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            // We already have a reference to AudioCacheService
                            cacheService.download(chosenItem.uri);
                        } else {
                            Intent download = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            download.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", chosenItem.uri);
                            download.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, and only while the cache service is bound; otherwise it
            // does nothing.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem chosenItem = playlist.getItem(itemIndex);
                        if (chosenItem != null) {
                            cacheService.cancelDownload(chosenItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the row through playTrack.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Group 16 pauses, but only when the row is the service's current track on a matching
            // playlist; startPosition and autoplay are reset first.
            case 16:
                if (audioService != null) {
                    boolean isCurrent = false;
                    if (playlist != null) {
                        isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                    }
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Group 17 stops under the same current-track rule as pause.
            case 17:
                if (audioService != null) {
                    boolean isCurrent = false;
                    if (playlist != null) {
                        isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                    }
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Group 18 resets the row's saved progress to 0. The current track is also seeked to
            // the start; other rows only get their cached progress reset, which needs the cache
            // service.
            case 18:
                if (audioService != null) {

                    boolean updateCache = false;

                    if (playlist != null) {

                        boolean isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                            }
                            updateCache = true;
                        }

                        // Set the cached progress to 0 whether or not current
                        else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                            updateCache = true;
                        }
                    }

                    // The adapter is redrawn so the rows show the reset progress.
                    if (updateCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the row's cached file, directly through the cache service or by
            // starting it with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemIndex);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Known groups whose conditions fail break out of the switch and still report the item as
        // handled.
        return true;
    }

    @Override  // Called by androidSdk
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is enabled it is pinned to the action bar with its share icon; otherwise it
        // is removed from the menu.
        if (showShareAction) {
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

        // The refresh item is kept so startRefreshSpinner can expand it; a request made before the
        // menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {

            // Dialog 2 shows track info. The inflated view is kept in trackInfoView because
            // onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
            case 2:

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);

                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                // Clearing the flag on OK, and on cancel below, keeps a restart
                                // from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:

                // Dialog 3 is an indeterminate progress dialog shown while info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new
                                DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling stops the fetch and removes the dialog so the
                                        // next showDialog(3) creates and prepares it anew. With no
                                        // running task, cancelling leaves pendingItem as it is.
                                        if (currentTask != null) {
                                            currentTask.cancel(true);
                                            currentTask = null;
                                            pendingItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                }
                );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Dialog 2 shows the track info; dialog 3 fetches it and then opens dialog 2.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: {
                // Skips filling when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView;
                View artistHeading;
                View artistLine;
                TextView artistText;
                View albumHeading;
                View albumLine;
                TextView albumText;
                View yearHeading;
                View yearLine;
                TextView yearText;
                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastText;
                View descriptionHeading;
                View descriptionLine;
                TextView descriptionText;

                // A null or empty title falls back to the track_has_no_title string.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = getString(R.string.track_has_no_title);
                    if ((trackInfoTitle != null) && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }

                // Each optional field shows its heading, divider and text together or hides all
                // three. fillTrackInfo sets artist, album and year to "", so for its results only
                // the title, the stream status block and the description can appear.
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Holds the listener and bitrate block built by fillTrackInfo; it is empty when
                // there is no stream status.
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its content;
                        // scrolling earlier would be clamped against an unmeasured view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the view is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3: {
                // Chooses a fetcher by item kind. Live streams use MetadataFetchTask unless the
                // last fetch for that URI was empty, assets use AssetInfoTask, and everything else
                // uses UrlMetadataTask.
                final AudioItem item = pendingItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // Does a network operation, so must do this on async thread.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            MetadataFetchTask.DownloadListener onTaskFinished = new MetadataFetchTask.DownloadListener() {

                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    // Compared by identity with the shared empty instance. An
                                    // empty result records the URI so the next request for this
                                    // stream skips the network.
                                    if (info == TrackInfo2.empty()) {
                                        // Skip fetching this stream's status page next time
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }

                                // Errors are ignored here, so dialog 3 stays up until the user
                                // cancels it.
                                @Override
                                public void onError(String badUrl, int code) {
                                }
                            };

                            MetadataFetchTask metadataTask = new MetadataFetchTask(onTaskFinished);
                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = item;

                    // Non-stream results are delivered through this listener.
                    TrackInfoListener onTaskFinished = new Audio106657TrackInfoListener(this, item);

                    if (item.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(onTaskFinished);
                        currentTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // Assets are looked up under the playlist's folder when one is set.
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                assetPath = folder + '/' + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the error dialog below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Both are cleared so the cancel handler and the saved state do not
                            // treat a failed fetch as still pending.
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                // Posting defers removing dialog 3 until after the showDialog call
                                // that is preparing it has returned.
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                AlertDialog.Builder builder =
                                                        new AlertDialog.Builder(Audio106657.this);
                                                builder.setMessage(R.string.error_getting_file);
                                                builder.setPositiveButton(android.R.string.ok, null)
                                                        .create()
                                                        .show();
                                            }
                                        }
                                );
                            }
                            return;
                        }
                    }

                    UrlMetadataTask urlTask = new UrlMetadataTask(onTaskFinished);
                    currentTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // replaced by the same error message.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {

                                    removeDialog(3);
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(Audio106657.this);
                                    builder.setMessage(R.string.error_getting_file);
                                    builder.setPositiveButton(android.R.string.ok, null)
                                            .create()
                                            .show();
                                }
                            }
                    );
                }
            }
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            // Saves the list state, then asks the manager for a fresh expansion; the spinner runs
            // until PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;


            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Sends the service its stop action; without a bound service the item is still
            // reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String msg = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the URI when the current item is a stream.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isStream())) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }


                } else if (playlist != null) {
                    // Without a service track, it describes the playlist's current item, if one is
                    // set.
                    int currentIndexFromPlaylist = playlist.getCurrentIndex();
                    if (currentIndexFromPlaylist != -1) {
                        AudioItem plItem = playlist.getCurrentItem();
                        msg = getNowPlayingText(plItem);
                    }
                }

                // Falls back to naming the app when nothing else produced text.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override  // Called by androidSdk immediately before the menu is shown.
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the stored modes, so the menu reflects preferences
        // rather than the service.
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu submenu = parentItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu submenu = parentItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // endregion


    // region onClick


    @Override    // implements View.OnClickListener
    public void onClick(View view) {

        // Each transport button turns into an intent for the service; prev and next only move the
        // local playlist cursor when the service is on another list.
        if (view != null) {
            switch (view.getId()) {

                case R.id.play:
                    if (audioService != null) {
                        // Play hands this screen's playlist to the service and starts at the
                        // playlist's current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this,
                                audioService.getClass());

                        int position = 0;
                        if (playlist != null) {
                            position = playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", position);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:

                    // When the service plays this playlist, the service steps back. Otherwise only
                    // the local cursor moves, and the adapter redraws its highlight.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else {

                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    // Same rule as prev. Here the local cursor advances with the MANUAL reason.
                    if (isPlayingCurrentPlaylist()) {

                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else {

                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between sequential and shuffle and confirms the change with a toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (mode) {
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
    }
    // endregion


    // region RecyclerView.ItemClickListener

    @Override    // implements PlaylistAdapter.ItemClickListener
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }



    @Override    // implements PlaylistAdapter.ContextMenuListener
    public void onCreateContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null) {


            // Entries are added only for valid indexes. The row's index is the item id of every
            // entry, which onContextItemSelected uses to look the track up again.
            if (playlist.isValidIndex(itemId)) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio; hasTelephony is false on devices
                // with no phone type.
                if ((canSetRingtone) && (hasTelephony())) {
                    menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // endregion


    // region ParentClass Overrides

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio106657_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override  // Return true if parent is reachable, or false if not reachable.
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" parent name.
        return parentChecker.isReachable(this, "material");

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {

        // -1 means no palette colour was found, which leaves the controls' background alone.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The controls are tinted with the toolbar's text colour, which keeps them readable on the
        // toolbar-coloured background; -1 falls back to the theme colour.
        applyThemeColors(toolbarTextColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the ad into the same container that onCreate used.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    // endregion





    // region Dialogs and Menus


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setCurrentTime(String formattedTime) {

        // Found lazily because the view may be absent until the controls stub has been inflated.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing and while the service holds this screen's playlist; in
        // every other case play is shown.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state and the no_track
        // comparisons still see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        // Acts only when the time view is known; it stops the timer and leaves the label visible
        // in case the last tick hid it.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startRefreshSpinner() {
        // With the menu item present, its action view is expanded as the spinner. Before the menu
        // exists, the request is recorded for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in all cases so a stopped spinner is not replayed later.
        progressPending = false;
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another list's playback does not drive these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;  // Not for this activity
            }
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

                // valueOf needs the state extra to name a PlayerState constant; the player type
                // extra is read but not used.
                switch (AudioService.PlayerState.valueOf(state)) {

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blink; a later Playing, Stopped or Preparing state
                        // stops it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop, the title is blanked unless it already shows no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing: {

                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            // Preparing shows the upcoming track's text and the pause button, and
                            // resets the position to 0:00.
                            setTrackTitle(nowPlayingText);
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                    }
                    break;

                    default:

                        break;
                }
                // Every state change redraws the list so row highlights follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) {


                // Position updates only reach a seek bar that is already cached; the idle
                // updatePlayerUi path does not start this.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {


                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped becomes
                // "" when the title shows something other than no_track; for example, a late title
                // broadcast after stop leaves the title blank.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {


                // The service's error message is shown in the title until other text replaces it.
                String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it records whether the service had no
                // list or this screen's old list before the swap.
                boolean playlistMatchesService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loaded = Audio106657_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {

                    playlist = loaded;
                    // The loaded file's modes are replaced by the stored preferences, so user
                    // choices win over the saved playlist.
                    playlist.repeatMode = savedRepeatMode; // Override value from cached playlist
                    playlist.shuffleMode = savedShuffleMode; // Override value from cached playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written straight back through the manager, and the
                    // service then receives the new list if it was following the old one.
                    savePlaylist();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // Same paused-blink restart as onServiceConnected, because the service may
                    // already be paused on the new list.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {


                // When no saved playlist is available, a fresh expansion from the resource arrays
                // is requested instead.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {



                // The same replacement as for a load, without the save, since expandPlaylist asks
                // the manager to save after expanding; the spinner is stopped afterwards.
                boolean playlistMatchesService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loaded = Audio106657_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode; // Override value from cached playlist
                    playlist.shuffleMode = savedShuffleMode; // Override value from cached playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.broadcast.ERROR".equals(action)) {


                // The manager's failure status. Only an expansion failure changes anything here:
                // it stops the spinner.
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each row's cache record with the files on disk and with live
     * player state. doInBackground returns whether anything changed, and onPostExecute redraws the
     * list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio106657 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {

                // Read once per pass, so a settings change during the loop takes effect on the
                // next pass.
                boolean isCachingEnabled = NetworkUtils.isCacheEnabled();
                boolean isDownloadEnabled = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in. Rows only
                    // count as playing when isCurrentPlaylist is also true.
                    AudioItem currentItem = (isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every row so onStop's cancel ends the loop promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        boolean isCurrent = item.matches(currentItem);
                        if (activity.cacheService.hasItem(url)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A flagged record loses its flag when caching is disabled or its file
                            // no longer exists.
                            if (cacheItem.cached) {

                                // Unflag it if caching is off or the cached file is gone.
                                if (!(isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Add/update cache flag based on file existence.
                                if (isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Restart queued downloads if downloading is allowed.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Downloads left QUEUED restart when downloading is allowed and the
                            // item is a downloadable non-stream.
                            if ((isDownloadEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else {

                                // Records left PLAYING or STREAMING on rows that are not playing
                                // now are set to STOPPED.
                                if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING))    {
                                    if ((!isCurrentPlaylist) || (!isCurrent)) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // Even if no cacheItem with this URL, still handle position update.
                        if ((isCurrentPlaylist) && (isCurrent)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without an audioService, only check that flagged and downloaded
                    // items still have their cached files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        if (!activity.cacheService.hasItem(url)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.cached) {

                            if (!(isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                activity.cacheService.setItemFlag(url, false);
                                changed = true;
                            }

                            continue;
                        }

                        // Add/update cache flag based on file existence.
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        if (isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                            activity.cacheService.setItemFlag(url, true);
                        } else {
                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                        }

                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because the task is a raw AsyncTask, whose result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled pass never redraws.
            if (isCancelled()) {
                return;
            }

            if (changed) {

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            return;
        }
    }

    // endregion


    // region Private Methods


    private void applyThemeColors(int toolbarColorFromPalette) {

        // -1 takes the primary colour from the toolbar theme attribute; any other value is used as
        // given.
        if (toolbarColorFromPalette == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                Context themeId = ThemeUtils.getThemedContext(this, resId);

                primaryColor = ThemeUtils.getPrimaryColor(themeId);
            }
        } else {
            primaryColor = toolbarColorFromPalette;
        }

        // The accent defaults to the primary colour, then is derived from it through the theme's
        // secondary colour when the theme attribute resolves.
        accentColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            Context themeId = ThemeUtils.getThemedContext(this, resId);

            accentColor = ThemeUtils.getSecondaryColor(themeId, primaryColor);
        }


        // Transport buttons and time labels take the primary colour; the shuffle and repeat
        // indicators take the accent.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    /**
     * Always returns "audio_event", built from a lowercased "Audio".
     */
    private static String getEventName() {

        String category = "Audio";
        return category.toLowerCase() + "_event";
    }

    private void loadPlaylist(long maxAgeMillis) {

        // Asks the manager to load the saved playlist file if it is no older than maxAgeMillis.
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent download = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.action.LOAD", null,
                this,
                Audio106657_PlaylistManager.class);

        download.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106657_playlist.json");
        download.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(download);
    }

    private void expandPlaylist() {

        Intent download = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio106657_PlaylistManager.class);

        // The playlist is built from the key and modes without any resource arrays, and is placed
        // in the manager's static slot before the EXPAND request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio106657/playlist_520699_57219_106657";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio106657_PlaylistManager.setLoadedPlaylist(expander.build());

        // The resource arrays travel as ids so the manager can read and expand them itself.
        download.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106657_track_files);
        download.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106657_track_titles);
        download.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106657_track_descriptions);
        download.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106657_track_types);
        download.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106657_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save.
        download.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(download);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call; later calls swap the playlist into the
        // existing adapter.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106657));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {


            // Restores the scroll saved by savePlaylistState, defaulting to the top.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same once-only autoplay rule as onServiceConnected. Whichever of the two runs with both
        // a playlist and a service consumes the request.
        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrack >= 0) {

                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playlistMatchesService))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {

                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!playlistMatchesService))) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    private void setAsRingtone(int index, int type) {

        // Requires mounted external storage before anything else.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {

                // Live streams cannot become a ringtone, notification or alarm sound; the toast
                // names the requested type.
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);

                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones need a phone radio; notification and alarm sounds do not.
                if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Passes the item, the playlist folder and the RingtoneManager type; the service
                // reports back through the actions SetRingtoneReceiver listens for.
                Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                ringtoneService.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneService.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneService.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneService);
            } else {
                int error = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {

            String typeName = getRingtoneTypeName(type);

            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid; the callers here pass nothing
                // else.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeNameId);
    }

    private void playTrack(int index) {

        if (playlist != null) {
            // The playlist cursor moves first, so the adapter and the service see the new index.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track comes from the adapter. Without an adapter, or with no item at that index,
        // nothing is sent to the service.
        AudioItem track = (adapter == null ? null : (AudioItem) adapter.getItem(index));

        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view lets updatePlayerUi take the new track's text from
            // the service.
            titleView = null;

            // If the service is not bound yet, it is bound with the same play intent so
            // onServiceConnected runs afterwards.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void updatePlayerUi() {

        int position;
        int duration;
        int max;
        String nowPlayingText;
        String formattedText;

        // The seek bar is looked up again on every call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The controls come alive only while the service holds this playlist; otherwise
            // everything is reset to 0:00 and no_track.
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is refreshed only when the view was dropped, no status exists, or
                    // it still shows no_track, so error or status text is not overwritten.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    position = audioService.getCurrentPosition();
                    formattedText = null;
                    // A position of -1 from the service means none is known, and it is shown as
                    // 0:00.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        formattedText = TimeFormatter.format(position);
                    } else {

                        seekBar.setProgress(0);
                        formattedText = "0:00";
                    }
                    setCurrentTime(formattedText);


                    duration = audioService.getDuration();
                    if (duration != -1) {

                        formattedText = TimeFormatter.format(duration);
                    } else {
                        formattedText = "0:00";
                    }
                    setTotalTime(formattedText);

                    if (audioService.isPlaying()) {

                        // Starts the once-a-second progress loop; progressUpdater reposts itself
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                // Only user drags seek, and only when the service plays this
                                // playlist; the time label follows the drag either way.
                                if (fromUser && (audioService != null)) {

                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String formattedText = TimeFormatter.format(progress);
                                    setCurrentTime(formattedText);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void checkPermissionAndSetAs(final int type, final int index) {

        // The action and row are recorded first so the permission callback and the rationale
        // dialog can finish the request.
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Without storage permission, either explain first and then request, or request at once.
        // The type (1, 2 or 3) is the request code that onRequestPermissionsResult maps back to a
        // ringtone type.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {


            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(Audio106657.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // Declining or dismissing the explanation forgets the
                                        // pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // With the permission held, the type maps straight to the matching RingtoneManager
            // constant, and the pending request is then cleared.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int type, final int index) {

        pendingRequestCode = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system screen for changing this package's
                                // system-settings permission; request code 50 routes the return to
                                // onActivityResult.
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Cancel and any other button forget the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {

        boolean canWrite = true;
        // Before Android M the permission is granted at install time, so the answer is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);

        // One listener serves both buttons; its which argument tells them apart.
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,listener)
                .setNegativeButton(android.R.string.cancel,listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Back from the write-settings screen, the check is repeated. When the permission is
            // granted and a request is pending, the chain resumes at the storage permission check;
            // otherwise the request is dropped.
            case 50:
                // User is returning from the system write-settings screen.

                boolean canWrite = canWriteSettings();

                if (canWrite) {
                    if ((pendingRequestCode != -1) &&
                            (pendingTrackIndex != -1)) {
                        checkPermissionAndSetAs(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1 to 3 are the set-as types passed to requestPermissions. Any other code
        // goes to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending state is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {

        boolean canPlaySound = true;

        // Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
        // leaves the answer true.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int currentPhoneType = telephonyManager.getPhoneType();

            if (currentPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
                canPlaySound = false;
            }
        }

        return canPlaySound;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String stringToShowInToast) {

        Playlist servicePlaylist = null;

        if (playlist != null) {
            // The local playlist takes the mode, and shuffles at once when shuffle is chosen.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // The service copy is reshuffled only when its order differs from the local
                // playlist. When both are the same object, it was already shuffled above and keeps
                // that order.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads first everywhere.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((stringToShowInToast != null) && (stringToShowInToast.length() > 0)) {
            showToast(stringToShowInToast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String stringToShowInToast) {

        if (audioService != null) {

            // Unlike shuffle, repeat is set through the service's setter rather than on its
            // playlist.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((stringToShowInToast != null) && (stringToShowInToast.length() > 0)) {
            showToast(stringToShowInToast);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String key = "PLAYLIST_MODE";

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // valueOf throws if the stored string is not a ShuffleMode name; a missing key gives
            // SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(key,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // The fallback chain only runs when the preferences are unavailable: playlist, then
        // service, then SEQUENTIAL.
        if (shuffleMode == null) {
            // SharedPreferences not available, get value from instance variables
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String key = "REPEAT_MODE";

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Same scheme as getShuffleMode, with OFF as the default and the same fallback chain.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(key,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // SharedPreferences not available, get value from instance variables
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Saves the first fully visible list position and the playlist's player state and current track.
     */
    private void savePlaylistState() {

        // Find position of first item that is completely visible
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, for example with an empty or unlaid list, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a service, a playlist, and a service playlist that matches this one; most
        // UI updates depend on it.
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    private boolean hasNewHtml(String url) {
        // A null URI also counts as not new.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String path) {
        // The stored name is resolved to a path through the cache service; an unbound service or
        // an empty name counts as unavailable.
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist before calling this, so newPlaylist and playlist are normally
        // the same object here.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other list keeps it: nothing is handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list by identity, then by
                    // URI. Example: the service is playing "b", the old index points elsewhere,
                    // and "b" sits at 3 in the new list, so the new list's current index becomes
                    // 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's live state whenever the service had a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Compared by identity with the shared empty instance, as in dialog 3's stream listener.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is added below the item title after a blank line, for example
            // "Station", then a blank line, then "Song".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Builds the status block line by line: online or offline (status 0 is offline),
            // current and unique listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Cleared so dialog 2 hides the artist, album and year rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared synchronously so the cancel handler and the saved state stop treating the fetch
        // as pending.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog work is posted to the main thread because fetch callbacks may arrive
                    // from elsewhere. The scroll is reset so a new result opens at the top.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // Shuffle keeps the current drawable tinted with the primary colour; sequential
            // restores the shuffle icon and the accent tint.
            switch (shuffleMode) {
                case SHUFFLE:

                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:

                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ALL_TRACKS and ONE_TRACK use the primary colour with the repeat or repeat-one icon;
            // OFF, the default, uses the plain repeat icon with the accent.
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int imageColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(imageColor);

                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {

            // Created once with empty text and then only retargeted, so a new message replaces the
            // visible one.
            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    private String getNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
            // Builds "title (artist, album, year)" with only the parts present. Example: title
            // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    msg = title + " (";

                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                            if (hasYear) {
                                msg += ", " + year;
                            }
                        } else if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }

                    msg += ")";
                } else {
                    msg = title;
                }

                // Streams get their URI appended after a space.
                if (item.isStream()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                // Without a title the URI alone is used; with neither, msg stays "" and only the
                // listening_to template is filled.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    private SharedPreferences getPrefs() {

        SharedPreferences preferences = null;

        // A fixed preferences file shared by audio screens holds the shuffle and repeat modes,
        // separate from the per-activity getPreferences file that holds the list position and
        // player state.
        preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", MODE_PRIVATE);

        return preferences;
    }

    private void savePlaylist() {

        Intent download = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106657.PlaylistManager.action.SAVE", null,
                this,
                Audio106657_PlaylistManager.class);

        download.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106657_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is filled before the
        // SAVE request is sent.
        Audio106657_PlaylistManager.setLoadedPlaylist(playlist);
        startService(download);
    }



    // endregion


    // region Sub Classes

    private Runnable progressUpdater = new Runnable() {
        // Runs every 1000 ms while playing. Each run reposts itself only if the service is still
        // playing, so a pause, a stop, or a seek bar nulled in onStop ends the loop.
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();

                    String formattedText = null;
                    if (position != -1) {

                        seekBar.setProgress(position);
                        formattedText = TimeFormatter.format(position);
                    } else {

                        seekBar.setProgress(position);
                        formattedText = "0:00";
                    }
                    setCurrentTime(formattedText);

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflated by onCreateDialog(2) and null until dialog 2 is first created; onPrepareDialog and
     * onSaveInstanceState both read it.
     */
    private View trackInfoView;

    // endregion
}
