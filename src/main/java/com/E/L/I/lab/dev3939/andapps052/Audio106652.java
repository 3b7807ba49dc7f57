/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with an AudioCacheService handling downloads and cached copies. The playlist is either built
 * directly from resource arrays or loaded, expanded and saved by Audio106652_PlaylistManager,
 * which reports back through local broadcasts. The player ServiceConnection and
 * PlaylistManagerReceiver both hand the activity's playlist to the service, and either of them may
 * start auto-play depending on which becomes ready first. Receivers and the player binding are set
 * up in onStart and torn down in onStop, so UI updates from the service arrive only while the
 * activity is started. Long-pressing a track offers track info, sharing and setting it as a
 * ringtone, notification or alarm sound; the sound path asks for system-settings write access and
 * storage permission before handing the item to SetRingtoneService.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the transport buttons and as the playlist adapter's row-tap and
 * context-menu listener, so list rows and controls all route through methods of this class.
 */
public class Audio106652 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();

    private static boolean sEnabled = true;

    /**
     * Set to true when the platform asks for a non-configuration instance (a configuration change
     * is under way) and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Stays at -1 until onCreate resolves the application name resource; the share paths pass it
     * to AppUtils.getAppName to build the fallback "listening to" text.
     */
    int appLabelId = -1;

    // Type codes for contextual menu options.
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Group ids passed to menu.add in onCreateContextMenu; the item id of each entry is the track
     * index, so onContextItemSelected dispatches on the group and reads the track from the item
     * id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;

    /**
     * Toolbar swatch colour, kept so the music controls bar can be painted to match; only replaced
     * when onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null when the refresh action was removed from the menu or the menu has not been created yet;
     * startRefreshAnimation then records the request in startProgressWhenReady instead of
     * spinning.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true whenever the
     * playlist is expandable, and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask loadCacheTask;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each receiver field is non-null only between onStart, which registers it with the local
     * broadcast manager, and onStop, which unregisters it and clears the field.
     */
    private Audio106652.AudioServiceReceiver audioServiceReceiver;

    // Used to track which item the user selected as a sound.
    private int pendingSoundType = -1;
    /**
     * Together with pendingSoundType this carries a "set as sound" request across the permission
     * dialog, the system settings screen and the permission callback; -1 in either field means
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * These request codes double as the sound-type tokens stored in pendingSoundType, so the
     * permission callback can map the code straight back to a RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume or
     * drop the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private Audio106652.SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the track arrays describe entries that need expanding through the PlaylistManager;
     * saved across recreation so onRestart and onStop know whether to reload or save.
     */
    private boolean playlistExpandable;

    /**
     * Mirrors the last text passed to setTrackTitle; several paths compare it with the no_track
     * string to tell a real title from the placeholder.
     */
    private String statusText;
    private Playlist playlist;
    private PlaylistLoader dataLoader;

    /**
     * audioService comes from the binder in onServiceConnected; serviceBound is true while
     * connected, and bindRequested stops a second bindService call while a connection is still
     * pending.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Only set by cacheConnection; while it is null, the download, delete and cache-state paths
     * fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * One Toast reused by showToast so a new message replaces the text of the previous one instead
     * of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Placeholder colours until applyToolbarTheme runs in onCreate; accentColor tints play, pause,
     * prev, next and the time labels, iconTintColor tints the inactive shuffle and repeat
     * indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;

    /**
     * Feature switches that decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; shareMenuEnabled controls the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * True only on a fresh launch that did not come from the notification; whichever of
     * onServiceConnected and refreshList runs auto-play first clears it so playback starts at most
     * once.
     */
    private boolean startupAutoPlay;

    private ImageButton playButton;
    private TextView titleView;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    /**
     * Flipped by the blinker on each tick to alternate the time label between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction, so it posts to the main thread's looper; background
     * callbacks use it to touch dialogs and toasts.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Track index requested by the launching intent, or -1; cleared once a play attempt has been
     * made for it.
     */
    private int autoPlayTrack = -1;

    /**
     * Vertical scroll of the track info dialog, saved and restored so a rotated dialog reopens at
     * the same place.
     */
    int trackInfoScrollY;

    //region Service Connections

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread once binding completes; reconciles the activity's playlist with
        // the service's one and then performs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceRef, whose get() may yield null; the
            // later null checks on audioService cover that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Called before the playlist reconciliation so the controls reflect whatever the
            // service is already doing.
            updatePlaybackUi();
            if ( (audioService != null) && isPlayingCurrentPlaylist() )
            {
                // A paused service playing this playlist makes the elapsed-time label blink,
                // matching the Paused handling in AudioServiceReceiver.
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Handle the service's current playlist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing has been queued yet, so ours
                // is installed with start position 0 and auto-play off, leaving playback to the
                // decision below.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // This service has not yet been given a playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // The service does have a playlist, and it's the same one as ours, so use it.
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter can be associated with either our playlist or the service's
                    // playlist at any given moment, so it must be fetched and explicitly refreshed.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist(servicePlaylist);
                }

                // Computed after the hand-over above, so for a freshly installed playlist it is
                // true. Example: autoPlayTrack 3 with the service stopped plays track 3; the same
                // request while the service is paused on this same playlist plays nothing, and the
                // pending index is still cleared.
                final boolean samePlaylist = playlist.matches( audioService.getPlaylist() );
                if (autoPlayTrack >= 0)
                {
                    if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) )
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                }
                else
                {
                    // Startup auto-play follows the same rule as autoPlayTrack but starts from
                    // track 0; refreshList applies the same logic when the playlist arrives after
                    // the connection.
                    if (startupAutoPlay)
                    {
                        if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) )
                            playTrackAt(0);
                        startupAutoPlay = false;
                    }
                }
            }

            // The indicators are drawn from the stored preferences rather than from the service,
            // so both screens agree on the saved modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service; on connect it points the service at the shared
     * "audio_cache.dat" file and then passes this activity's own cache file name to
     * mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio106652_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Losing the cache service also drops the playlist loader reference.
            cacheBound = false;
            dataLoader = null;
        }
    };

    //endregion

    //region Activity Overrides

    @Override
    public void onDelayedAdLoad()
    {
        // Ads are loaded into the content ad container once the base class signals that delayed
        // loading is due; onCreate loads into the same container.
        super.onDelayedAdLoad();
        
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the control bar and list, restores dialog and status state, reads auto-play extras,
     * and either starts a playlist load or builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio106652_activity_title);

        // If the music_controls view is present, fill in its layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The music_controls stub is optional in the layout; when present it is inflated with the
        // controls layout, and NO_ID as the inflated id keeps the id of the layout's own root
        // view.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up once here and reused by updatePlayPauseButtons, which
        // also looks them up lazily if they are still null.
        if ( this.playButton == null )
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( this.playButton != null )
        {
            this.playButton.setOnClickListener(this);
        }

        if ( this.pauseButton == null )
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( this.pauseButton != null )
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list view is required by this layout: later code calls recyclerView.getAdapter()
        // without a null check.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the recyclerView
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout manager is also used to scroll back to the saved list position
        // and to record the first fully visible row.
        this.recyclerView.setLayoutManager(this.layoutManager);

        if ( this.appLabelId == -1 )
        {
            appLabelId = AppUtils.getAppNameResId(this);
        }
        // Becomes true when a track info fetch was running at save time; it stops the cached
        // playlist from being forced to refresh while that dialog is being rebuilt.
        boolean gettingTrackInfo = false;

        boolean showingTrackInfo = false;
        // Restores the track info dialog fields; if the platform restores the managed progress
        // dialog, onPrepareDialog case 3 starts a fresh fetch for the restored pendingItem.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again right away so the title does not flash the
            // placeholder before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack selects a track to start; fromNotification marks a relaunch from the
        // player notification, which suppresses startup auto-play.
        Intent startIntent = getIntent();
        boolean handlingIntent = false;
        if ( startIntent != null )
        {
            this.autoPlayTrack = startIntent.getIntExtra( "AutoPlayTrack", -1 );

            handlingIntent = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a cold launch from the launcher (no saved state, no notification flag) gives
        // true; a rotation (saved state present) or a notification tap gives false.
        this.startupAutoPlay = savedInstanceState == null && !handlingIntent;

        // While the PlaylistManager is still loading from an earlier instance, starting another
        // load is skipped and the result is awaited through PlaylistManagerReceiver instead.
        if (!Audio106652_PlaylistManager.isLoading(this))
        {
            // Determine if the playlist is expandable.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio106652_track_types, R.array.Audio106652_track_files);

            // Load the cached playlist.
            if ( this.playlistExpandable )
            {
                // If we're not showing track info, force us to update the playlist
                // if the cached playlist is more than a day old.
                long maxAgeOfCacheMillisecs = (!this.showingTrackInfo && !gettingTrackInfo) ? ONE_DAY_IN_MILLISECS : 0;
                // The max age is 86,400,000 ms (one day) normally and 0 when track info is on
                // screen or being fetched; the PlaylistManager answers with a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist( maxAgeOfCacheMillisecs );

                this.needRefreshAction = true;
            }
            // Playlist cannot be expanded, so create it from the hard-coded lists.
            else
            {
                // For a fixed playlist the tracks come from the four resource arrays under a fixed
                // key, with the stored shuffle and repeat modes; refreshList then binds it to the
                // list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.key = "Audio106652/playlist_520699_57219_106652";
                Playlist.PlaylistExpander withTracks = expander
                    .withResources( this, R.array.Audio106652_track_files, R.array.Audio106652_track_titles, R.array.Audio106652_track_descriptions,
                                R.array.Audio106652_track_types );
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.className = this.getClass().getName();
                this.playlist = withTracks.build();

                refreshList();
            }
        }
        else
        {
            // The activity must have lost focus while the PlaylistManager was loading a playlist.
            if( savedInstanceState == null )
            {
                // On a fresh start during an ongoing load, expandability has not been restored
                // from saved state, so it is recomputed here to decide whether the refresh action
                // is shown.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio106652_track_types, R.array.Audio106652_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If the menu does not exist yet, startRefreshAnimation only sets
            // startProgressWhenReady, and onCreateOptionsMenu starts the spin later.
            if ( Audio106652_PlaylistManager.isExpanding(this) )
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current screen rotation in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        {
            this.displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the accent is taken from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Called on return from the system write-settings screen; if access was granted and a request
     * is pending it continues to the storage permission step, otherwise the pending request is
     * discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                {
                    saveSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items without an id are left to the base class; for this activity's entries the id is
        // the track index.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info shows progress dialog 3, whose onPrepareDialog starts the metadata fetch for
        // pendingItem and later swaps it for info dialog 2.
        if (groupId == GROUP_TRACK_INFO)
        {
            if (this.playlist != null)
            {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.type.isLiveStream();
                    this.pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean countHit = false;
        switch (groupId)
        {
            // Each sound entry needs system-settings write access first; both branches record the
            // request in the pending fields, passing the permission request code as the type.
            case GROUP_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        saveSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                    return true;
                }
                break;
            }
            case GROUP_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        saveSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
                    return true;
                }
                break;
            }
            case GROUP_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        saveSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, itemId);
                    return true;
                }
                break;
            }
            // Sharing sends plain text through ACTION_SEND; a null playlist or item shows an error
            // toast and falls through to return true.
            case GROUP_SHARE:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String msg = describeItem(selected);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent and
            // handed to the cache service with the download request.
            case 11:
            {
                // Download the item, then play it.
                if (this.playlist != null)
                {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct; PendingIntents with the same component and request code would
                        // otherwise be merged, carrying the earlier extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio106652_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
                        }
                        // A PendingIntent that loads "Audio106652_playlist.json" through the
                        // PlaylistManager travels with the play intent under the
                        // PLAYLIST_LOAD_INTENT extra.
                        Intent loadIntent = Audio106652_PlaylistManager.createLoadIntent(this, "Audio106652_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // source URI, the AUTOPLAY flag and the play PendingIntent.
                            if (this.cacheService != null)
                            {
                                this.cacheService.enqueueDownload(selected.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            countHit = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Download only: same target and fallback as above, with AUTOPLAY false and no play
            // intent.
            case 12:
            {
                // Download the item.
                if (this.playlist != null)
                {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.download(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancel needs a bound cache service; without one it falls through to the common
            // return true.
            case 13:
            {
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null)
                    {
                        this.cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            }
            // Both ids start the chosen track through playTrackAt.
            case 14:
            case 15:
            {
                playTrackAt(itemId);
                countHit = true;
                break;
            }
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track; otherwise nothing is sent.
            case 16:
            {
                // Pause the item if it is the one being played.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17:
            {
                // Stop the item if it is the one being played.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Rewind: for the playing track the service seeks to 0 and the cached progress is
            // reset; for any other track only the cached progress is reset, which needs the cache
            // service.
            case 18:
            {
                // Rewind the item to its start.
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        // Rows are redrawn so the progress shown for the track updates; without an
                        // adapter the case breaks and still returns true.
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deleting the cached copy goes to the bound cache service, or to AudioCacheService
            // through a DELETE intent when unbound.
            case 19:
            {
                // Delete the cached copy of the item.
                if (this.playlist != null)
                {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCache(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            // Unknown groups go to the base class; a recognised but disabled entry breaks out and
            // is reported as handled.
            default:
                return super.onContextItemSelected(item);
        }

        if (countHit)
        {
            String eventName = getAnalyticsEventName();
            String eventLabel = getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate "getting track info"
     * progress dialog; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // Clearing the flag on OK or cancel keeps a dismissed dialog from
                                // being reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the running fetch and removes dialog 3, so the next
                // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled; the refresh item is kept only while
     * needRefreshAction is set, and a spin requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            // If Share icon is present, cause it to appear in the action bar.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // Remove share menu item if not enabled.
            menu.removeItem(R.id.share);
        }

        if ( this.needRefreshAction )
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch keeps its callbacks from touching dialogs of a destroyed activity.
        if ( this.pendingTask != null )
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;

        // Prevent audio service context pointer from leaking.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle cases update the mode and then mark the item unhandled, so the base class is
        // offered it too.
        boolean handledIt = true;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
            {
                // The list position and playback state are saved before the expand request; the
                // PLAYLIST_EXPANDED broadcast later replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
                break;
            }
            // Repeat choices need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handledIt = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handledIt = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handledIt = false;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode( mode, null );
                handledIt = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode( mode, null );
                handledIt = false;
                break;
            }
            // The share text prefers the service's now-playing title, appending the stream URI for
            // a stream; otherwise the playlist's current item is described, and the app name is
            // the last fallback.
            case R.id.share:
            {
                String msg = "";
                // Example: now-playing text "Morning Show" on a stream item gives the formatted
                // listening_to text for that title, then a space and the item URI.
                if ( this.audioService != null && this.audioService.hasTrack() )
                {
                    String title = this.audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) )
                    {
                        // The text to share is the title that is displayed in the player controls.
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = this.audioService.getCurrentItem();
                    if ( item1 != null && item1.isStream() )
                    {
                        if ( msg.length() > 0 )
                        {
                            msg += " ";
                        }
                        msg += item1.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    msg = describeItem( this.playlist.getCurrentItem() );
                }

                if ( msg.length() == 0 )
                {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                }

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

                startActivity(intent);
                break;
            }
            // Stop is delivered to the bound service as a start command with its stop action.
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                    startService(stopIntent);
                }
                break;
            }
            default:
                handledIt = false;
        }

        // Unhandled items are forwarded to the base class; its answer becomes the result.
        if ( !handledIt )
        {
            handledIt = super.onOptionsItemSelected(item);
            if (handledIt)
            {
                return true;
            }
        }

        return handledIt;
    }

    @Override
    protected void onPause()
    {
        // Records the list position, player state and current index each time the activity leaves
        // the foreground.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown: case 2 copies the trackInfo fields into
     * the info view, case 3 starts the fetch that will replace the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Nothing is filled unless the info dialog is meant to be showing and its view
                // exists.
                if ( this.showingTrackInfo && this.trackInfoView != null )
                {
                    TextView popupTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (popupTitle != null)
                    {

                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        popupTitle.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? (CharSequence)this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each field follows the same rule: with text, its heading, divider line and
                    // value are shown; without, all three are hidden.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        // Artist for this track.
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText((CharSequence)this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // No artist for this track.
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        // Album for this track.
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText((CharSequence)this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // No album this track.
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        // Year for this track.
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText((CharSequence)this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // No Year this track.
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        // shoutcast
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText((CharSequence)this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // No shoutcast.
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View trackDescHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackDescLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackDescText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        // Description for this track.
                        if (trackDescHeading != null)
                            trackDescHeading.setVisibility(View.VISIBLE);
                        if (trackDescLine != null)
                            trackDescLine.setVisibility(View.VISIBLE);
                        if (trackDescText != null)
                        {
                            trackDescText.setText((CharSequence)this.trackInfoDescription);
                            trackDescText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog content has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // No description for this track.
                        if (trackDescHeading != null)
                            trackDescHeading.setVisibility(View.GONE);
                        if (trackDescLine != null)
                            trackDescLine.setVisibility(View.GONE);
                        if (trackDescText != null)
                            trackDescText.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3:
            {
                // A missing pendingItem (for example the fetch already finished) just removes the
                // progress dialog.
                if ( this.pendingItem != null )
                {
                    final AudioItem item = this.pendingItem;
                    // Live streams get station metadata from MetadataFetchTask unless this URL
                    // equals lastBadHtml, in which case the info dialog opens with empty
                    // TrackInfo2 data.
                    if ( item.type.isLiveStream() )
                    {
                        String url = item.uri;

                        if ( isNewErrorHtml(url) )
                        {
                            this.pendingItem = item;
                            MetadataFetchTask.DownloadListener callbacks = new Audio106652DownloadListener(this, item);

                            MetadataFetchTask task = new MetadataFetchTask( callbacks );
                            this.pendingTask = task;

                            // Fetch the track info.
                            task.execute(new String[] {url});
                        }
                        else
                        {
                            showTrackInfo( item, TrackInfo2.empty() );
                        }
                    }
                    else
                    {
                        // For stored tracks the listener copies title, album, artist and year from
                        // the fetched metadata, takes the description from the item, clears the
                        // station text and swaps the progress dialog for the info dialog.
                        this.pendingItem = item;

                        final Audio106652 activity = this;
                        TrackInfoListener callbacks = new TrackInfoListener()
                        {
                            /**
                             * This method is invoked when the metadata has been fetched
                             *
                             * @param metadata
                             */
                            @Override
                            public void onTrackInfo(TrackInfo metadata)
                            {
                                activity.pendingItem = null;
                                activity.pendingTask = null;
                                activity.removeDialog(3);
                                activity.trackInfoTitle = metadata.title;
                                activity.trackInfoAlbum = metadata.album;
                                activity.trackInfoArtist = metadata.artist;
                                activity.trackInfoYear = metadata.year;
                                activity.trackInfoShoutcast = "";
                                activity.trackInfoDescription = item.description;
                                activity.trackInfoScrollY = 0;
                                activity.showingTrackInfo = true;
                                activity.showDialog(2);
                            }

                            /**
                             * This method is invoked when the task is aborted without
                             * retrieving metadata.
                             */
                            public void onCancel()
                            {
                                activity.pendingItem = null;
                                activity.pendingTask = null;
                            }
                        };

                        // Asset tracks are read through an asset file descriptor, with the
                        // playlist folder prefixed: folder "tracks" and URI "a.mp3" open
                        // "tracks/a.mp3".
                        if ( item.isAsset() )
                        {
                            AssetInfoTask task = new AssetInfoTask( callbacks );
                            this.pendingTask = task;

                            try
                            {
                                String assetName = item.uri;

                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if ( folder != null && !"".equals(folder) )
                                {
                                    assetName = folder + "/" + assetName;
                                }

                                // Fetch the track info.
                                task.execute( new AssetFileDescriptor[] {getAssets().openFd(assetName)} );
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the pending fields are cleared
                                // and a posted runnable removes the progress dialog and shows the
                                // file name as a toast.
                                e.printStackTrace();

                                this.pendingTask = null;
                                this.pendingItem = null;

                                final String filename = item.uri;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            activity.removeDialog(3);
                                            Toast.makeText(activity, filename, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // URL metadata.
                            UrlMetadataTask task = new UrlMetadataTask( callbacks );
                            this.pendingTask = task;

                            // Fetch the track info.
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // Removal is posted rather than done inline because this runs while the dialog
                    // is being prepared.
                    if ( uiHandler != null )
                    {
                        uiHandler.post(new Runnable()
                                       {
                                           @Override
                                           public void run()
                                           {
                                               removeDialog(3);
                                           }
                                       }
                        );
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; OFF and any
     * unlisted mode map to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem itemRef = subMenu.findItem( shuffleId );
                if (itemRef != null)
                    itemRef.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch ( repeatMode )
                {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem itemRef = subMenu.findItem( repeatId );
                if (itemRef != null)
                    itemRef.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the in-flight fetch item, the dialog texts and flags, and the status text; onCreate
     * reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if ( this.pendingItem != null )
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only captured while the info dialog is showing; otherwise the last
        // stored value is not written.
        if ( this.showingTrackInfo && this.trackInfoView != null )
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player service and registers the three local receivers; onStop reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; bindRequested stays set
        // until onStop unbinds.
        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to broadcast notifications from the audio service.
        if ( this.audioServiceReceiver == null )
        {
            // Player broadcasts: state, now-playing text, position, track change and errors, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            // Make sure that the filter explicitly includes the default category
            // otherwise it won't receive any implicit intents sent with that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( this.audioServiceReceiver != null )
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // SetRingtoneService reports success or failure through these actions.
        if ( this.setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET" );
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            // Make sure that the filter explicitly includes the default category
            // otherwise it won't receive any implicit intents sent with that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if ( this.setRingtoneReceiver != null )
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Subscribe to broadcast notifications from the PlaylistManager.
        if ( this.playlistManagerReceiver == null )
        {
            // PlaylistManager results for load, failed load, save, expand and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.ERROR" );
            // Make sure that the filter explicitly includes the default category
            // otherwise it won't receive any implicit intents sent with that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( this.playlistManagerReceiver != null )
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Redraws the controls from current state; before the connection completes this shows the
        // stopped placeholder.
        updatePlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Maps the request code back to a RingtoneManager type and sets the pending track only if the
     * first permission was granted; unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
                // Allow superclasses to handle permissions.
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        // Now, set the default values so they're consistent.
        pendingSoundType = -1;
        // The pending fields are cleared whatever the outcome, so a later grant cannot reuse a
        // stale track.
        pendingTrackIndex = -1;
    }

    /**
     * Marks a configuration change in progress; the base class still supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists need refreshing after a restart; the PlaylistManager status
        // decides between re-expanding and reloading.
        if ( this.playlistExpandable )
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio106652_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            // SAVED triggers a load with a one-day max age.
            if ( status == PlaylistStatus.SAVED )
            {
                // The loaded playlist is stale.
                // Max age of one day.
                loadPlaylist(ONE_DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The current playlist is saved on stop unless a save is already in progress.
        if ( this.playlistExpandable && !Audio106652_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if ( this.loadCacheTask != null )
        {
            this.loadCacheTask.cancel(true);
            this.loadCacheTask = null;
        }

        // Both flags reset so the next onStart binds again.
        if ( this.serviceBound )
        {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // Unsubscribe from all broadcast notifications from the audio service.
        if ( this.audioServiceReceiver != null )
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if ( this.setRingtoneReceiver != null )
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        // Unsubscribe from all broadcast notifications from PlaylistManager.
        if ( this.playlistManagerReceiver != null )
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next setTrackTitle and updatePlaybackUi look them up
        // again.
        this.titleView = null;
        this.seekBar = null;
        stopBlink();

        stopRefreshAnimation();
    }

    /**
     * -1 means the toolbar palette produced no colour, leaving the controls bar background
     * unchanged; the contrasting colour still goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastingColor)
    {
        if (color != -1)
        {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarTheme(contrastingColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Supplies the layout for the base class.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region Activity Indicator

    private void startRefreshAnimation()
    {
        // A missing menu item means the menu is not built yet; the request is deferred through
        // startProgressWhenReady.
        if ( this.refreshMenuItem != null )
        {
            // Start the menu refresh item spinning.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            // Menu item was not ready. So mark it as pending and start it when we're able.
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinning action view and cancels any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if ( this.refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( this.refreshMenuItem );
        }
        this.startProgressWhenReady = false;
    }

    //endregion

    //region UI Update Methods

    private static String getAnalyticsEventName()
    {
        // Lower-cases the type name, giving "audio_event".
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio106652_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Parent reachability is delegated to the shared ParentChecker with the "material" style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Accepts only the three RingtoneManager types used by setAudioAsSound; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }
    }

    // Builds the "listening to" text for an item, including its details when available.
    private String describeItem(AudioItem item)
    {
        // Worked cases: title "Song", artist "Ann", year "1999" gives "Song (Ann, 1999)"; album
        // "Live" and no artist gives "Song (Live)"; year only gives "Song (1999)"; no title falls
        // back to the URI. A stream appends a space and its URI.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details += year;
                    }
                    else
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    //endregion

    //region Audio Control Methods

    private static final int ONE_DAY_IN_MILLISECS = 24*60*60*1000;

    /**
     * Routes the transport and indicator buttons; prev and next move the service when it plays
     * this playlist and otherwise only move this playlist's cursor.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index, or 0 without a playlist.
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    int currentIndex = 0;
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    String eventName = getAnalyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is playing another playlist, prev only moves the local cursor
                // and redraws the rows, leaving playback alone.
                if ( this.isPlayingCurrentPlaylist() )
                {
                    Intent prevIntent = new Intent( this.audioService.getPrevAction(), null, this, this.audioService.getClass() );
                    startService(prevIntent);
                }
                else
                {
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if ( this.isPlayingCurrentPlaylist() )
                {
                    Intent nextIntent = new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass() );
                    startService(nextIntent);
                }
                else
                {
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Rotate through the repeat states.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast
                // for each step.
                switch ( repeatMode )
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode( repeatMode, getString(R.string.repeating_current_song) );
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode( repeatMode, getString(R.string.repeating_all_songs) );
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode( repeatMode, getString(R.string.repeat_is_off) );
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * -1 takes the accent from the toolbar theme's primary colour; any other value is used
     * directly. The indicator tint comes from the theme's secondary colour, with the accent as
     * fallback.
     */
    private void applyToolbarTheme(int associatedColor)
    {
        if (associatedColor == -1)
        {
            // For light backgrounds, the icons look better with the accent color than the
            // primary color (i.e. they look more different.)
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            this.accentColor = associatedColor;
        }

        this.iconTintColor = this.accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.iconTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView currentTrack = (TextView)findViewById(R.id.track_title);
        if (currentTrack != null)
            currentTrack.setTextColor(this.accentColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.accentColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.accentColor);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * per-activity preferences that store the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        final String name = "com.E.L.I.lab.dev3939.andapps052.AudioActivity";
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL; the playlist or service fallback
     * applies when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null )
        {
            final String key = "PLAYLIST_MODE";
            final String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf( prefs.getString(key, defValue) );
        }

        if (mode == null )
        {
            mode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return mode;
    }

    /**
     * Updates the local playlist, the service's playlist, the indicator and the stored preference,
     * so the next getShuffleMode returns the new mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if ( this.playlist != null )
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        // Make sure that the playlist currently being played by the AudioService is also updated.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the player's playlist is the same one that we just updated, then it was already shuffled
                // and don't shuffle it again.  However if it was a different playlist, then the player's will not have
                // been previously shuffled and now should be.
                boolean alreadyShuffled = this.playlist != null && servicePlaylist.hasSameOrder(this.playlist);
                if (!alreadyShuffled)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so an immediate getShuffleMode sees the new value.
        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null )
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 )
        {
            showToast(toastMsg);
        }
    }

    /**
     * Same scheme as getShuffleMode using REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null )
        {
            final String key = "REPEAT_MODE";
            final String defValue = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf( prefs.getString(key, defValue) );
        }

        if ( mode == null )
        {
            mode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return mode;
    }

    /**
     * The service is updated through its own setter, then the local playlist, the indicator and
     * the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        // Make sure that the playlist currently being played by the AudioService is also updated.
        if ( this.audioService != null )
        {
            this.audioService.setRepeatMode(mode);
        }

        if ( this.playlist != null )
        {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null )
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 )
        {
            showToast(toastMsg);
        }
    }

    /**
     * True only with a connected service whose playlist matches this one; receivers and controls
     * use it to ignore other players.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ( (this.audioService != null) && (this.playlist != null) &&
                 (this.playlist.matches( this.audioService.getPlaylist() )) );
    }

    /**
     * A missing telephony manager counts as available; PHONE_TYPE_NONE, as on a device without a
     * phone radio, counts as unavailable.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager teleMgr = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        boolean available = teleMgr == null ? true : teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return available;
    }

    private boolean canWriteSettings()
    {
        // In Marshmallow (API 23) or above, the user can control if your application is allowed
        // to write to Settings, whereas this automatically was enabled prior to that.
        boolean canWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return canWriteSettings;
    }

    /**
     * Checks external storage is mounted, the index is valid and the track is not a live stream,
     * then passes item, folder and type to SetRingtoneService; ringtones also need telephony.
     */
    private void setAudioAsSound(int trackNum, int soundType)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackNum))
                {
                    item = this.playlist.getItem(trackNum);
                }
                if (item != null)
                {
                    // Live streams cannot be stored as a sound, so the user gets the type-specific
                    // refusal text.
                    if ( item.type.isLiveStream() )
                    {
                        int str = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(str, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (isTelephonyAvailable() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else
                        {
                            int str = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                        }
                    }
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
        else
        {
            int str = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(str, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    // The type is the permission request code (ringtone, notification or alarm).
    private void saveSoundWithPermission(int type, int trackIndex)
    {
        // The request is recorded first so the dialog listeners, the permission callback and
        // onActivityResult can all complete or clear it.
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;

        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without storage permission, the user either sees an explanation dialog first or is asked
        // directly; the permission result comes back in onRequestPermissionsResult under the
        // pending request code.
        if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, permissionName ) != PackageManager.PERMISSION_GRANTED )
        {
            // Permission not granted.  Should we display an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, permissionName ) )
            {
                final String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Yes
                            ActivityCompat.requestPermissions(
                                    Audio106652.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingSoundType
                                                             );
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            // No.  Reset the pending request.
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        default:
                        {
                            // Cancel or some other action.
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(title, listener, cancelListener);
            }
            else
            {
                // Request the permission directly.
                ActivityCompat.requestPermissions(
                        this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type
                                         );
            }
        }
        else
        {
            // With permission already held, the code is mapped to a RingtoneManager type and the
            // pending fields are cleared immediately.
            switch (type)
            {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Re-set the default values.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the user to allow this app to modify system settings.
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        // Opens the system screen for this package's write-settings access; the result returns to
        // onActivityResult with REQUEST_WRITE_SETTINGS, and any refusal or cancel clears the
        // pending request.
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;

        final String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                }
                default:
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(title, listener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Item and task of the track info fetch in progress; both are cleared when the fetch
     * completes, fails or is cancelled, and the item is saved across recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Volatile so a value written from a background fetch callback is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Track info dialog state: the texts shown in dialog 2, filled either by a fetch callback or
     * from saved state.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True for a non-null URL that differs from the last URL recorded as bad; onPrepareDialog uses
     * it to skip fetches for a URL that already failed.
     */
    private boolean isNewErrorHtml(String url)
    {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Can be called from a background callback: the pending fields are cleared at once, and the
     * dialog swap is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null)
        {
            this.uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reference comparison with TrackInfo2.empty() detects the "no data" marker; otherwise the
     * station status, listener counts and bitrate are joined with line separators.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + trackInfo.getSongTitle()
                    : item.title;
            // Example: item title "Radio One" with song "Tune" gives the title "Radio One", a
            // blank line, then "Tune"; a non-zero status selects the online text.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports.
     */
    private boolean isFileCached(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks up the seek bar, then either syncs it with the service (duration as max, current
     * position, title, listener) or resets the controls to the stopped placeholder.
     */
    private void updatePlaybackUi()
    {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // The controls are live only when the service is playing this activity's playlist.
            if (this.audioService != null && isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);
                if ( this.audioService.hasTrack() )
                {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // Update the track title if no local title is shown.
                    if ( this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)) )
                    {
                        String title = this.audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // -1 from the service means no known position, shown as 0 and "0:00".
                    int pos = this.audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        this.seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update total time.
                    int duration = this.audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // While playing, progressUpdater is scheduled one second out and reschedules
                    // itself.
                    if ( this.audioService.isPlaying() )
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // Only user drags are forwarded, and only to a service playing this playlist; the
                // time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar s, int newpos, boolean fromuser)
                    {
                        if (fromuser && audioService != null)
                        {
                            if ( isPlayingCurrentPlaylist() )
                            {
                                audioService.seekTo(newpos);
                            }

                            String timestr = TimeFormatter.format(newpos);
                            setCurrentTimeText(timestr);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar s)
                    {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar s)
                    {}
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                // The stopped state clears the time, title and blink and redraws the rows.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * These setters look their views up lazily and cache them; onStop clears titleView so it is
     * fetched again.
     */
    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and comparisons use the
     * latest title.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (this.titleView == null)
        {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // Shuffle on is shown by the accent tint; sequential and any other value use the
            // normal icon with the neutral tint.
            switch ( mode )
            {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain icon, and the accent tint
     * set last is the one applied.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch ( mode )
            {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pause is shown only when playing and the service is on this playlist; otherwise play is
     * shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean results = isPlaying && this.isPlayingCurrentPlaylist();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (results)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (results)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Screen rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Negative indexes from the adapter are ignored; otherwise the tapped row starts playing.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }
        playTrackAt( trackIndex );

        String eventName = getAnalyticsEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * The header is the track title; the track info entry and the enabled sound and share entries
     * all carry the track index as their item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if ( this.playlist != null && this.playlist.isValidIndex( trackIndex ) )
        {
            AudioItem item = this.playlist.getItem( trackIndex );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );

                menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // Ringtone is offered only on devices with telephony, matching the check in
            // setAudioAsSound.
            if (ringtoneEnabled && isTelephonyAvailable())
                menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Marks the track current, takes it from the adapter, hands the playlist to the service and
     * sends PLAY with the index; with no adapter or item nothing is sent.
     */
    private void playTrackAt(int trackIndex)
    {
        if ( this.playlist != null )
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        PlaylistAdapter recycler = (PlaylistAdapter)(adapter);
        AudioItem item = (recycler != null) ? (AudioItem)recycler.getItem(trackIndex) : null;
        if ( item != null )
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);

                // titleView is dropped so the next title update looks the view up again.
                this.titleView = null;
                // Sync up the UI with the service's current state.
                if (!serviceBound)
                {
                    // Service is not yet bound, so bind it now.  It won't yet be ready to use until
                    // the player connection has had its onServiceConnected() callback executed.
                    this.bindRequested = true;
                    // When unbound, the play intent doubles as the bind intent; the UI sync then
                    // happens in onServiceConnected.
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // Already connected so update UI now.
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Sets an empty template playlist as the manager's current one, then asks the manager to
     * expand the resource arrays and save the result; completion comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106652_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.key = "Audio106652/playlist_520699_57219_106652";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio106652_PlaylistManager.setCurrentPlaylist( expander.build() );

        // The manager receives resource ids rather than the arrays themselves, plus the file name
        // used for saving.
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106652_track_files );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106652_track_titles );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106652_track_descriptions );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106652_track_types );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106652_playlist.json" );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the PlaylistManager to load the saved file if it is not older than the given age; the
     * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeOfCacheMillisecs)
    {
        Intent intent = new Intent( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.action.LOAD", null, this, Audio106652_PlaylistManager.class );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106652_playlist.json" );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeOfCacheMillisecs );
        startService(intent);
    }

    /**
     * Binds the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll position and applies any pending auto-play.
     */
    private void refreshList()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter( this, this, this, this.playlist, R.layout.audio_list_row_audio106652 );
            this.recyclerView.setAdapter(adapter);
        } else
        {
            // The adapter can be associated with either our playlist or the service's playlist
            // at any given moment, so it must be fetched and explicitly refreshed.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(this.playlist);
        }

        // listIndex comes from savePlaybackState, defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null )
        {
            int listIdx = prefs.getInt("listIndex", 0);
            if ( this.layoutManager != null )
                layoutManager.scrollToPosition(listIdx);
        }

        // Select and start playing the requested track.
        if ( this.playlist != null && this.audioService != null )
        {
            // Auto-play needs both a playlist and a connected service; if the service is not
            // ready, onServiceConnected performs it later using the same rule.
            if (this.autoPlayTrack >= 0)
            {
                final boolean samePlaylist = this.playlist.matches( this.audioService.getPlaylist() );
                if ( this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist) )
                {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                // Without startup auto-play the method returns here, leaving startupAutoPlay
                // unchanged.
                if ( !this.startupAutoPlay )
                {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches( this.audioService.getPlaylist() );
                if ( this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist) )
                {
                    playTrackAt(0);
                }
            }

            this.startupAutoPlay = false;
        }
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist playlist)
    {
        // Moves the service's current track and state onto the given playlist before handing it
        // over, so a reloaded copy keeps its place.
        if ( audioService != null && playlist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) this.playlist))
                {
                    if (!servicePlaylist.matches(playlist))
                    {
                        return;
                    }
                    // The service's current index is trusted only when its item matches the
                    // service's current item; otherwise the item is searched for in the given
                    // playlist, first by item and then by URI.
                    int fromIndex = servicePlaylist.getCurrentIndex();
                    if (fromIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(fromIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            fromIndex = playlist.indexOf(currentItem);
                            if (fromIndex == -1)
                                fromIndex = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            fromIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(fromIndex))
                        playlist.setCurrentIndex(fromIndex);
                }
                // The player state is copied whenever the service already had a playlist, even
                // when the index was not moved.
                playlist.playerState = audioService.getState();
            }
            // The service receives the playlist even when it had none before.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist is placed in the manager's static slot first, because the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.action.SAVE", null, this, Audio106652_PlaylistManager.class );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106652_playlist.json" );
        Audio106652_PlaylistManager.setCurrentPlaylist( this.playlist );
        startService(intent);
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), and with a playlist its
     * player state name and current index, to this activity's preferences.
     */
    private void savePlaybackState()
    {
        if ( this.layoutManager != null )
        {
            int listIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIdx == RecyclerView.NO_POSITION)
                listIdx = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor ed = prefs.edit();
                if ( ed != null )
                {
                    ed.putInt("listIndex", listIdx);

                    if (this.playlist != null)
                    {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    //endregion

    //region Blinking

    // Stops the time display from blinking and leaves it visible.
    private void stopBlink()
    {
        // Stopping the blink leaves the label visible, so it does not stay hidden after an odd
        // number of ticks.
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time label between visible and invisible; ticks come from BlinkTimer,
     * started when playback pauses.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on the seek bar's handler; it moves the bar and time label to the service position and
     * re-posts itself every second while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if ( audioService.isPlaying() )
                {
                    // Fire off self every 1 second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //endregion

    //region Broadcast Receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles PlaylistManager results; LOADED and EXPANDED both adopt the manager's playlist
         * and resync the service, and a failed load falls back to expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // True when a service exists and either has no playlist or has one matching the
                // old playlist, checked before the playlist is replaced. Example: service with no
                // playlist gives true; service on another playlist gives false.
                boolean playerPlaylistMatches = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // Save repeat mode and shuffle mode from SharedPreferences before getting saved copy from PlaylistManager.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The stored shuffle and repeat modes override whatever the saved copy held.
                Playlist playlist = Audio106652_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio106652.this.playlist = playlist;
                    Audio106652.this.playlist.repeatMode = repeatMode;
                    Audio106652.this.playlist.shuffleMode = shuffleMode;

                    // The service's current track and state are moved onto the new playlist before
                    // the list is rebuilt.
                    syncServicePlaylist(Audio106652.this.playlist);

                    Audio106652.this.refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Only a service already tied to this playlist receives the newly loaded copy.
                    if (playerPlaylistMatches)
                    {
                        audioService.setPlaylist(Audio106652.this.playlist);
                        audioService.startPosition = 0;
                    }

                    // Must be called after recyclerView has been created.
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // With no usable saved copy, the playlist is built again from the resource arrays.
                expandPlaylist();
            }
            else if ( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same adoption as LOADED, without the save and pause blink, ending the refresh
                // spin.
                boolean playerPlaylistMatches = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // Save repeat mode and shuffle mode from SharedPreferences before getting saved copy from PlaylistManager.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio106652_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio106652.this.playlist = playlist;
                    Audio106652.this.playlist.repeatMode = repeatMode;
                    Audio106652.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio106652.this.playlist);

                    Audio106652.this.refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playerPlaylistMatches)
                    {
                        audioService.setPlaylist(Audio106652.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if ( "com.E.L.I.lab.dev3939.andapps052.Audio106652.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // The status extra is a PlaylistStatus name; valueOf throws for other text. Only
                // an expansion error changes the UI, by stopping the spin.
                String statusCode = intent.getStringExtra( "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS" );
                if ( statusCode != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch ( status )
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                    {
                        // Stop spinning the menu refresh item.
                        stopRefreshAnimation();
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Present for cache service broadcasts; its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts that are actually coming from other players.
            if ( !isPlayingCurrentPlaylist() )
                return;

            if ( "com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action) )
            {
                // Determine new state and update UI accordingly.
                String stateName = intent.getStringExtra( "com.E.L.I.lab.dev3939.andapps052.extra.STATE" );
                intent.getIntExtra( "com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0 );

                // The STATE extra is parsed as a PlayerState name and drives the button, blink and
                // title changes below.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch ( playerState )
                {
                    // Preparing shows the pause button and the new title and resets the time,
                    // before any audio starts.
                    case Preparing:
                    {
                        if ( audioService != null )
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the progress and shows play; a real title is cleared, while
                    // the no_track placeholder is kept.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlink();

                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // A resume also arrives as Playing, so the whole playback UI is resynced to
                    // pick up the position.
                    case Playing:
                    {
                        // Starting play can also be because of a resume, in which case update position.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after each state change so per-track state shown in the list
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action) )
            {
                // Seek position updates move the bar and time label only while a seek bar exists.
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra( "com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }
            }
            else if ( "com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                // Get the now-playing text.
                String announcement = intent.getStringExtra( "com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT" );
                String serviceTitle;
                // Empty text shows the no_track placeholder; a stopped service with a real title
                // shown clears the title instead of repeating the announcement.
                if ( announcement == null || announcement.length() == 0 )
                    serviceTitle = Audio106652.this.getString( R.string.no_track );
                else if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                     statusText != null && !statusText.equals(Audio106652.this.getString(R.string.no_track)) )
                {
                    serviceTitle = "";
                }
                else
                {
                    serviceTitle = announcement;
                }

                setTrackTitle(serviceTitle);
            }
            else if ( "com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action) )
            {
            }
            else if ( "com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action) )
            {
                // Player error messages are shown in the title line.
                String msg = intent.getStringExtra( "com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE" );
                if ( msg != null )
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Registered for the SetRingtoneService success and error actions; both branches leave the UI
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //endregion

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads the activity's playlist, cache service and audio service through this
         * reference, so it must be set before execute.
         */
        Audio106652 activity;

        /**
         * Corrects the cache state of the playlist's items.
         *
         * @return A boolean indicating if a change was made.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            // Reconciles cache records with the files on disk and with the player's current track,
            // returning whether any record changed so onPostExecute knows to redraw.
            boolean changesMade = false;

            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if ( this.activity.playlist != null && this.activity.cacheService != null )
            {
                // Downloads and caching are read once before the loop, so a change during the pass
                // is not seen until the next run.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

                if ( this.activity.audioService != null )
                {
                    // If the service is currently playing the same playlist as we
                    // are then get the current item.
                    boolean samePlaylist = this.activity.playlist.matches( this.activity.audioService.getPlaylist() );
                    // On another playlist the current item is the empty item, so isCurrentItem is
                    // false for every row.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Correct audio state info according to cache state.
                    //
                    final int numberOfItems = this.activity.playlist.size();
                    for (int i = 0; i < numberOfItems; i++)
                    {
                        if (this.isCancelled())
                        {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (this.activity.cacheService.hasItem(uri))
                        {
                            // Get in-memory item state.
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            // A record marked cached whose file is gone loses the flag; a
                            // DOWNLOADED record that is not yet flagged gets the flag if the file
                            // exists, or falls back to NONE.
                            if (cacheItem.cached)
                            {
                                boolean isCachedLocally = cacheEnabled && this.activity.isFileCached(cacheItem.fileName);
                                if (!isCachedLocally)
                                {
                                    this.activity.cacheService.setItemFlag(uri, false);
                                    changesMade = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isCachedOnDisk = cacheEnabled && this.activity.isFileCached(cacheItem.fileName);
                                if (isCachedOnDisk)
                                {
                                    this.activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued downloadable, non-live items are started when downloads are
                            // allowed; PLAYING or STREAMING on a track the service is not playing
                            // become STOPPED.
                            if (downloadEnabled && (itemState == CacheItem.CacheState.QUEUED))
                            {
                                // Start downloading this queued item.
                                if ( item.isDownloadable() && !item.type.isLiveStream() )
                                    this.activity.cacheService.download(item.uri);
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrentItem) )
                            {
                                this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changesMade = true;
                            }
                        }

                        // The current track takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (samePlaylist && isCurrentItem)
                        {
                            if ( this.activity.audioService.isPlaying() )
                            {
                                if ( this.activity.audioService.isStreaming() )
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                changesMade = true;
                            }
                            else if ( this.activity.audioService.isPaused() )
                            {
                                this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changesMade = true;
                            }
                        }
                    }
                }
                else
                {
                    // Correct audio state info according to cache state.
                    //
                    final int numberOfItems = this.activity.playlist.size();
                    // Without a connected service only the file-based corrections apply, since
                    // there is no current track to compare against.
                    for (int i = 0; i < numberOfItems; i++)
                    {
                        if (this.isCancelled())
                        {
                            // A cancelled pass returns what it has changed so far.
                            return new Boolean(changesMade);
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;

                        if (this.activity.cacheService.hasItem(uri))
                        {
                            // Get in-memory item state.
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean isCachedLocally = cacheEnabled && this.activity.isFileCached(cacheItem.fileName);
                                if (!isCachedLocally)
                                {
                                    this.activity.cacheService.setItemFlag(uri, false);
                                    changesMade = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isCachedOnDisk = cacheEnabled && this.activity.isFileCached(cacheItem.fileName);
                                if (isCachedOnDisk)
                                {
                                    this.activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            else if ( this.activity.playlist != null )
            {
                AudioCacheService cacheSvc = this.activity.cacheService;
            }

            return new Boolean(changesMade);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when the pass changed something and was not cancelled.
            boolean changesMade = (Boolean)result;
            if ( !this.isCancelled() && changesMade && this.activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {}
    }
}
