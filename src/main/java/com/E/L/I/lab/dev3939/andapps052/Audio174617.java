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
 * Screen for one playlist. Playback runs in AudioService, which this activity binds in onStart and
 * drives through start intents. It learns the service's state through local broadcasts. When the
 * playlist is expandable it is loaded, expanded and saved through Audio174617_PlaylistManager;
 * otherwise it is built directly from resource arrays.
 */
public class Audio174617 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    // ---- Instance variables ----

    private static ParentChecker sActivityHelper = new ParentChecker();

    private static boolean  firstLaunch = true;
    /**
     * -1 means no pending operation. 1, 2 and 3 are ringtone, notification and alarm; the same
     * numbers are the context-menu group ids and the permission request codes.
     */
    private int             pendingRequestCode = -1;
    /**
     * Track index waiting for that operation; -1 when none.
     */
    private int             pendingItemIndex = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    private CacheSyncTask cacheSyncTask;

    volatile String  lastBadHtml;

    private Toast noticeToast = null;
    private int toolbarColor;
    private boolean retainingInstance;
    private String statusText;
    int appNameResId = -1;
    private PlaylistLoader pendingCacheService;
    private int activeColor = 0xDFFFFFFF;          // White, approx. 87% opaque (DF)
    private int inactiveColor = 0xDFFFFFFF;        // White, approx. 87% opaque (DF)
    /**
     * Filled from the "AutoPlayTrack" extra; -1 means no explicit track.
     */
    private int autoPlayTrackIndex = -1;
    private MenuItem refreshMenuItem;               // Reference to menu item for refresh action

    // Context menu and share options
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareMenuVisible = false;

    // Member variables for progress & current playing
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private final Handler handler = new Handler();

    // Member variables for the blinking current time while paused
    private boolean     marqueeToggle = false;
    /**
     * Each tick flips the current time between visible and invisible. The first tick hides it
     * because marqueeToggle starts false.
     */
    private BlinkTimer  marquee = new BlinkTimer(new Runnable()
    {
        @Override public void run()
        {
            if (currentTimeView != null)
            {
                // Turn the view on or off, depending on toggle's current value
                currentTimeView.setVisibility(marqueeToggle ? View.VISIBLE : View.INVISIBLE);

                // Toggle the toggle
                marqueeToggle = !marqueeToggle;
            }
        }
    });

    boolean     showingTrackInfo;
    String      trackInfoTitle;
    String      trackInfoAlbum;
    String      trackInfoArtist;
    String      trackInfoYear;
    String      trackInfoShoutcast;
    String      trackInfoDescription;
    private View trackInfoView;
    int         trackInfoScrollY;
    AudioItem   pendingTrackInfoItem;
    private boolean autoPlayPending;
    TrackInfoTask currentTask;
    private boolean refreshAnimating;       // Keep track of whether we're refreshing
    private boolean needRefresh;            // Whether we need a refresh menu item (playlist is expandable)
    private int displayRotation = -1;
    private boolean playlistExpandable;     // TRUE if we have a playlist that needs to be expanded

    // ---- Inherited methods ----

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Save a reference
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity's toolbar title
        setToolbarTitle(R.string.Audio174617_activity_title);

        // Inflate the music controls into the ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The ViewStub's layout is chosen here at runtime, before inflate.
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id declared in its own file.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            // If the inflation failed, hide the ViewStub
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Wire up the play button and pause button if they've been inflated
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Initialize the recycler and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset app name id; it is looked up once per instance.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // Initialize UI
        boolean isShowingTrackInfo = false;
        // When restoring, a track info fetch still in progress ("GettingTrackInfo") counts as
        // showing track info, which drops the load's max age to 0 below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = showingTrackInfo;

            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we were getting track info, treat the track info as showing
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                isShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh start. A restored instance (rotation, process restore) or a
        // launch from the playback notification must not restart the player.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Initialize playlist, unless a load or expand operation is underway
        if (!Audio174617_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check whether playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio174617_track_types,
                    R.array.Audio174617_track_files);

            // Is it expandable?
            if (playlistExpandable)
            {
                // Yes. Try to load playlist
                needRefresh = true;
                // The max age is 0 ms when a track info dialog is shown or being fetched,
                // otherwise one day: 1000L * 60 * 60 * 24 = 86,400,000 ms. The long literal keeps
                // the product in long arithmetic.
                long maxAge = ((showingTrackInfo || isShowingTrackInfo) ? 0L : 1000L * 60 * 60 * 24);
                loadPlaylist(maxAge);
            }
            else
            {
                // No. Create playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same name as expandPlaylist uses, so both ways of building the list give it one
                // name.
                expander.key = "Audio174617/playlist_520699_57219_174617";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio174617_track_files,
                        R.array.Audio174617_track_titles,
                        R.array.Audio174617_track_descriptions,
                        R.array.Audio174617_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();

                // Refresh the adapter
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A load or expand operation is underway. Did we just come up from a
            // saved state?
            if (savedInstanceState == null)
            {
                // No. Check whether the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio174617_track_types,
                        R.array.Audio174617_track_files);
                // After a restore these flags came from the saved state, so they are recomputed
                // only on a fresh start.
                needRefresh = playlistExpandable;
            }

            // Show refresh progress while the playlist is expanding
            if (Audio174617_PlaylistManager.isExpanding(this))
                updateRefreshMenuItem();
        }

        // Make the device's music volume control the stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display and save the current rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null)
            displayRotation = disp.getRotation();

        // Finally set the theme color
        applyThemeColor(-1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save current state (list position, player state and current track)
        savePlaybackState();

        // We're not retaining
        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // (Re)get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding covers the gap between bindService and onServiceConnected, so
            // repeated onStart calls do not issue a second bind before the first connects.
            serviceBinding = true;
            Intent binder = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this,
                    AudioService.class);
            binder.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(binder, playerConnection, BIND_AUTO_CREATE);
        }

        // Register receiver to handle broadcast messages from AudioService
        if (audioServiceReceiver == null)
        {
            // Receivers are registered with the local broadcast manager here and unregistered in
            // onStop. The fields are nulled there, so the next onStart registers fresh instances.
            // Broadcasts sent while stopped are missed; refreshPlayerUi below catches up.
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register receiver for SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register receiver for playlist operations
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter
                    = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refresh the UI
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // If the playlist is expandable and not yet saved, save it now
        if (playlistExpandable && !Audio174617_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel cache sync task
        if (cacheSyncTask != null)
        {
            // Cancelled with interruption; doInBackground also checks isCancelled on every track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service
        if (serviceBound)
        {
            // Only a completed binding is unbound.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister other receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove UI references
        trackTitleView = null;
        seekBar = null;
        resetBlinkTimer();

        // Stop refresh animation
        stopRefreshAnimation();
    }

    /**
     * -1 means take the foreground color from the toolbar theme. As an ARGB int, -1 is 0xFFFFFFFF,
     * so an opaque white swatch text color is also treated this way. Without a toolbar_theme
     * attribute, activeColor keeps its previous value, initially 0xDFFFFFFF (alpha 223 of 255).
     */
    private void applyThemeColor(int color)
    {
        // Save the color
        if (color == -1)
        {
            // Get the color from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        }
        else
            activeColor = color;

        // Save the inactive color, derived from the toolbar theme and the active color
        inactiveColor = activeColor;
        // The inactive color equals the active one unless a toolbar theme supplies its own
        // variant. The shuffle and repeat indicators use it for their off state.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                                    activeColor);

        // Recolor the player buttons in the active color
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Recolor the track title in the active color
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);

        // Recolor the current time view in the active color
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        // Recolor the prev and next buttons in the active color
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Recolor the shuffle and repeat indicators in the inactive color
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Recolor the total time view in the active color
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * swatchColor -1 means no swatch: the control bar background is left alone, but the foreground
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor)
    {
        // Store the new color
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            // Color the music control bar in the new color
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // Color player buttons, time views, prev/next buttons and shuffle/repeat in the
        // active foreground color
        applyThemeColor(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio174617_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onDestroy()
    {
        // Cancel
        if (currentTask != null)
        {
            // The running track info task is cancelled and the pending item dropped before the
            // activity goes away.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;

        // Release audio service reference
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate custom menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Get the share menu item
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Get the refresh item
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                updateRefreshMenuItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the correct shuffle and repeat mode menu items
        int itemToCheck;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem subItem;
        if (item != null)
            if (item.getSubMenu() != null)
            {
                // SEQUENTIAL checks "off"; every other shuffle mode checks "on".
                itemToCheck = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                subItem = item.getSubMenu().findItem(itemToCheck);
                if (subItem != null)
                    subItem.setChecked(true);
            }

        item = menu.findItem(R.id.repeat_mode);
        MenuItem subItem2;
        if (item != null)
            if (item.getSubMenu() != null)
            {
                // Defaults to "off", which OFF keeps.
                itemToCheck = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                }
                subItem2 = item.getSubMenu().findItem(itemToCheck);
                if (subItem2 != null)
                    subItem2.setChecked(true);
            }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle activity-specific actions
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        boolean handled = false;
        // The shuffle items leave handled false, so the base class also receives them and its
        // return value decides the result. Repeat items count as handled only when a playlist
        // exists.
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(shuffle, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Send stop intent to service
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Save state, to preserve list position
                savePlaybackState();

                // Refresh the playlist
                expandPlaylist();

                // Analytics details
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String sharePhrase = "";
                // Sharing prefers the service's current track. Its title is used unless it is the
                // "no track" placeholder, followed by a space and the item's URI when shareable.
                // Otherwise the playlist's selected item is described, and an empty phrase falls
                // back to "listening to" plus the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    // Handle title to share for a playing audio file
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                        sharePhrase = getString(R.string.listening_to, currentTitle);

                    // If the item has a shareable URI, append it
                    AudioItem stationInfo = audioService.getCurrentItem();
                    if (stationInfo != null && stationInfo.isStream())
                    {
                        if (sharePhrase.length() > 0)
                            sharePhrase += " ";
                        sharePhrase += stationInfo.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Handle title to share for the currently selected audio file
                    AudioItem item2 = playlist.getCurrentItem();
                    sharePhrase = getNowPlayingText(item2);
                }

                if (sharePhrase.length() == 0)
                    sharePhrase = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharePhrase);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        // If we didn't handle it, call the parent class
        if (!handled && !super.onOptionsItemSelected(item))
            return false;

        return true;
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save state parcelable
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while the track info dialog shows.
        // Otherwise nothing is written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save passive data
        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestart()
    {
        super.onRestart();

        // If playlist is expandable, then check whether anything needs to be done with it
        if (playlistExpandable)
        {
            // Check the playlist manager status
            AdHelper.refresh();
            // EXPANDED sends a fresh expand request. SAVED sends a load with a one-day max age:
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, computed as int (below 2,147,483,647) and
            // widened to long by loadPlaylist. Other statuses do nothing here.
            PlaylistStatus status =
                    Audio174617_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand the playlist for real
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload playlist if it's over 24 hrs old
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change. This callback runs after onPause has cleared the flag, so
        // it stays set through the restart.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * 50 is the request code used for the write-settings screen in requestWriteSettingsPermission.
     * resultCode is not consulted; permission is re-checked with canWriteSettings.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen: if permission was granted, perform the
        // operation that was pending permission
        if (requestCode == 50)
        {
            // Permission check
            if (canWriteSettings())
            {
                // Permission granted. Retry the pending set ringtone operation
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setMediaWithPermission(pendingRequestCode, pendingItemIndex);
            }
            else
            {
                // User didn't grant permission
                pendingRequestCode = -1;
                pendingItemIndex = -1;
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Codes 1, 2 and 3 are the ringtone, notification and alarm requests made by
        // setMediaWithPermission. pendingItemIndex must still hold the track here, which is why it
        // is cleared only after the switch.
        switch (requestCode)
        {
            case 1:
                // Was the permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Yes! set ringtone from pending item
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Was the permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Yes! set notification sound from pending item
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Was the permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Yes! set alarm sound from pending item
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Call the default implementation
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending item regardless of what else we did
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the ad
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // ---- View.OnClickListener implementation ----

    @Override
    public void onClick(View view)
    {
        // Get reference to whatever was clicked
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService == null)
                        break;

                    // Send play intent to service
                    audioService.setPlaylist(playlist);
                    // The service gets our playlist and the track at its current index, or 0 with
                    // no playlist.
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Analytics details
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case R.id.pause:
                    if (audioService == null)
                        break;

                    // Send pause intent to service
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    break;

                case R.id.stop:
                    if (audioService == null)
                        break;

                    // Send stop intent to service
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    break;

                case R.id.prev:
                    // With our playlist in the service, the service steps back. Otherwise only the
                    // local selection moves and the rows are redrawn.
                    if (isPlaylistPlaying())
                    {
                        // Send prev intent to service
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlaylistPlaying())
                    {
                        // Send next intent to service
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // becomes SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (getRepeatMode())
                    {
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

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the progress shown while fetching it.
     * trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        // Handle the dialog
        Dialog dlg = null;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by OK or by cancel clears showingTrackInfo. The dialog
                                // is then not restored, and the next onCreate does not use a max
                                // age of 0.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling removes dialog 3 rather than only dismissing it, so the next
                // showDialog(3) builds a fresh one. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the task
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progressDialog;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        // Return the dialog
        return dlg;
    }

    /**
     * Runs before every showDialog and also when the activity restores managed dialogs. Dialog 2
     * is filled from the trackInfo fields; preparing dialog 3 is what starts the metadata fetch.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Call ancestor
        super.onPrepareDialog(id, dialog);

        // Handle dialog
        switch (id)
        {
            // Each optional field shows or hides its heading, divider line and text together, so
            // no label appears without a value.
            case 2:
                // If there isn't one, bail
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                // Set the title, or a placeholder if there is none
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                // If we have an artist, show it, otherwise hide it
                View artistTextHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistTextHead != null)
                        artistTextHead.setVisibility(View.VISIBLE);
                    if (artistTextLine != null)
                        artistTextLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistTextHead != null)
                        artistTextHead.setVisibility(View.GONE);
                    if (artistTextLine != null)
                        artistTextLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // If we have an album, show it, otherwise hide it
                View albumTextHead = trackInfoView.findViewById(R.id.album_heading);
                View albumTextLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumTextHead != null)
                        albumTextHead.setVisibility(View.VISIBLE);
                    if (albumTextLine != null)
                        albumTextLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumTextHead != null)
                        albumTextHead.setVisibility(View.GONE);
                    if (albumTextLine != null)
                        albumTextLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // If we have a year, show it, otherwise hide it
                View yearTextHead = trackInfoView.findViewById(R.id.year_heading);
                View yearTextLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearTextHead != null)
                        yearTextHead.setVisibility(View.VISIBLE);
                    if (yearTextLine != null)
                        yearTextLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearTextHead != null)
                        yearTextHead.setVisibility(View.GONE);
                    if (yearTextLine != null)
                        yearTextLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // If we have shoutcast data, show it, otherwise hide it
                View shoutcastTextHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastTextHead != null)
                        shoutcastTextHead.setVisibility(View.VISIBLE);
                    if (shoutcastTextLine != null)
                        shoutcastTextLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastTextHead != null)
                        shoutcastTextHead.setVisibility(View.GONE);
                    if (shoutcastTextLine != null)
                        shoutcastTextLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // If we have a description, show it, otherwise hide it
                View descriptionTextHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionTextHead != null)
                        descriptionTextHead.setVisibility(View.VISIBLE);
                    if (descriptionTextLine != null)
                        descriptionTextLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll view's y position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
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
                    if (descriptionTextHead != null)
                        descriptionTextHead.setVisibility(View.GONE);
                    if (descriptionTextLine != null)
                        descriptionTextLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;

            case 3:
                final AudioItem audioItem = pendingTrackInfoItem;
                // With no pending item (the progress dialog restored without one), the dialog is
                // removed through a posted message rather than during preparation.
                if (audioItem == null)
                {
                    if (handler != null)
                        // Probably restoring, but at least post a handler message to dismiss this thing
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    break;
                }

                // If it's a live stream, get its metadata
                if (audioItem.type.isLiveStream())
                {
                    // Only fetch the metadata if this address didn't fail before
                    if (isNewBadHtml(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio174617DownloadListener(this, audioItem));
                        currentTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        // Show the dialog with empty data
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                    break;
                }
                pendingTrackInfoItem = audioItem;
                TrackInfoListener infoHandler = new Audio174617TrackInfoListener(this, audioItem);

                // If it's an asset, read its metadata from the asset file
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                    currentTask = assetTask;
                    try
                    {
                        // The track file name may be relative to an asset folder
                        String filename = audioItem.uri;
                        // Asset tracks may be relative to the playlist folder: folder "music" and
                        // uri "a.mp3" open "music/a.mp3". A null or empty folder uses the uri as
                        // is.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            filename = folder + "/" + audioItem.uri;

                        // Get the AssetFileDescriptor for the file and start the task
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackInfoItem = null;
                        // On failure the dialog still opens, with empty info, through a posted
                        // message.
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Show the dialog with what we have
                                    showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            });
                    }
                    break;
                }

                // It's a URL, so fetch its metadata
                UrlMetadataTask urlTask = new UrlMetadataTask(infoHandler);
                currentTask = urlTask;
                urlTask.execute(new String[] { audioItem.uri });
                break;
        }
    }

    // ---- PlaylistAdapter.ItemClickListener implementation ----

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Ignore clicks on invalid zones
        if (trackIndex < 0)
            return;

        // Play the selected track
        playTrackAt(trackIndex);

        // Analytics details
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ---- PlaylistAdapter.ContextMenuListener implementation ----

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        // Invalid indices produce an empty menu. Each item carries the track index as its item id
        // and the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share);
        // onContextItemSelected decodes both. Ringtone is offered only on phones.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Title the context menu with the selected track's title
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6,
                    trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add the ringtone selection item
        if (ringtoneMenuEnabled && isPhoneDevice())
            menu.add(1,
                    trackIndex, 0, R.string.audio_context_menu_ringtone);

        // Add the notification selection item
        if (notificationMenuEnabled)
            menu.add(2,
                    trackIndex, 0, R.string.audio_context_menu_notification_sound);

        // Add the alarm selection item
        if (alarmMenuEnabled)
            menu.add(3,
                    trackIndex, 0, R.string.audio_context_menu_alarm_sound);

        // Add a share button if supported
        if (shareMenuEnabled)
            menu.add(4,
                    trackIndex, 0, R.string.audio_context_menu_share);
    }

    // ---- Private methods ----

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        PendingIntent pi;
        int requestCode;
        String title;
        // The item id is the track index set in onCreateTrackContextMenu. -1 is not a track and
        // goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            // Operations 1 to 3 need WRITE_SETTINGS first. The operation number doubles as the
            // pending-request marker and the permission request code.
            case 1:     // Ringtone
                if (ringtoneMenuEnabled)
                {
                    // If we don't have sufficient permission,
                    // request it, otherwise do the operation
                    if (canWriteSettings())
                        setMediaWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2:     // Notification sound
                if (notificationMenuEnabled)
                {
                    // If we don't have sufficient permission,
                    // request it, otherwise do the operation
                    if (canWriteSettings())
                        setMediaWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3:     // Alarm sound
                if (alarmMenuEnabled)
                {
                    // If we don't have sufficient permission,
                    // request it, otherwise do the operation
                    if (canWriteSettings())
                        setMediaWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            case 4:     // Share
                if (shareMenuEnabled)
                {
                    intent = null;
                    String sharePhrase;
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null)
                        {
                            // Get description information
                            sharePhrase = getNowPlayingText(item2);

                            // If the phrase is empty, add default text
                            if (sharePhrase.length() == 0)
                                sharePhrase = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));

                            // Share thru any compatible app
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharePhrase);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Recording the pending item before showDialog(3) matters, because onPrepareDialog
            // reads it to start the fetch.
            case 6:     // Track info
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        currentItem.type.isLiveStream();
                        pendingTrackInfoItem = currentItem;

                        // Show the dialog that will get the track info
                        showDialog(3);
                    }
                }
                break;

            // Play now downloads the track and lets the cache service start playback through a
            // PendingIntent. Each PendingIntent gets its own IdGenerator code, because
            // PendingIntents with equal intents and the same request code are reused by the system
            // rather than created anew.
            case 11:    // Play now
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() &&
                        !(item2.type.isLiveStream()))
                    {
                        // Create the intent that will start the audio service
                        requestCode = IdGenerator.next();
                        title = item2.title;
                        intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

                        // If there's a playlist, include its ID
                        if (playlist != null)
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio174617_PlaylistManager.getActionPrefix());

                        // If there's a title, include it
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);

                        // Create a pending intent to load the playlist
                        Intent loadIntent = Audio174617_PlaylistManager
                                .createLoadIntent(this, "Audio174617_playlist.json");
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Create pending intent that will start audio player
                        pi = PendingIntent.getService(this, requestCode, intent, 0);

                        // Make sure we have a PendingIntent
                        if (pi == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Start downloading the track with the specified PendingIntent
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(item2.uri, false, true, pi);

                        // Otherwise, ask the cache service to download it
                        else
                        {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", pi);
                            startService(cacheIntent);
                        }

                        // Analytics details
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:    // Download
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    // Live streams and items not marked downloadable are never queued.
                    if (item2 != null && item2.isDownloadable() &&
                        !(item2.type.isLiveStream()))
                    {
                        // If we have the service, tell it to download the selected item
                        if (audioCacheService != null)
                            audioCacheService.download(item2.uri);

                        // Otherwise, ask the cache service to download it
                        else
                        {
                            intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:    // Stop and delete
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null)
                            audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play the selected track
                playTrackAt(trackIndex);

                // Analytics details
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the service's current track within our playlist.
            // startPosition and the resume flag are reset before the intent is sent.
            case 16:    // Pause
                if (audioService != null)
                {
                    // Pause player
                    if (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:    // Stop
                if (audioService != null)
                {
                    // Stop player
                    if (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:    // Reset
                if (audioService != null && playlist != null)
                {
                    // Reset track position in player
                    boolean refreshItem = false;
                    // If the track is the service's current one, playback seeks to 0 and the
                    // cached position is reset as well. Otherwise only the cache entry is reset,
                    // and only with a bound cache service. Rows are redrawn only when something
                    // was reset.
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Reset track position in cache
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);

                        refreshItem = true;
                    }

                    // Otherwise, reset track in cache only
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        refreshItem = true;
                    }

                    // Refresh
                    if (refreshItem)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:    // Delete
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                    {
                        // If we have the service, tell it to delete the selected item
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(item2.uri);

                        // Otherwise, ask the cache service to delete it
                        else
                        {
                            intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Moves the playlist selection first, so the index changes even when the adapter has no row
     * there and nothing is played. Playback needs a bound service; without one only the selection
     * moves.
     */
    private void playTrackAt(int trackIndex)
    {
        // Set the playlist with the location of the desired track
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Make sure the adapter has an item at that position
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item == null)
            return;

        // Send play intent to service
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clear track title view reference
            trackTitleView = null;

            // Bind service if it's not bound
            if (!serviceBound)
            {
                // When not yet bound, the play intent itself is used for binding;
                // onServiceConnected then refreshes the UI.
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                // Otherwise refresh the player UI
                refreshPlayerUi();
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs ours. All service broadcasts
     * and most UI updates depend on this.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // ---- Broadcast receiver methods ----

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check whether the service is playing our playlist (or has none)
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Get the current repeat/shuffle mode states
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Get the loaded playlist and copy repeat/shuffle mode to it
                Playlist loadedPlaylist = Audio174617_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Update UI based on the loaded playlist
                    syncLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Re-save the playlist, so the repeat and shuffle modes will persist
                    savePlaylist();

                    // If the current playlist is playing, copy the playlist to the audio service
                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refresh the player UI
                    refreshPlayerUi();

                    // If the current playlist is playing but paused, start the blink timer
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlayerState.Paused)
                        if (marquee != null)
                            marquee.start();
                }
            }

            else if ("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand playlist
                expandPlaylist();
            }

            else if ("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check whether the service is playing our playlist (or has none)
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Get the current repeat/shuffle mode states
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Get the loaded playlist and copy repeat/shuffle mode to it
                Playlist loadedPlaylist = Audio174617_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Update UI based on the loaded playlist
                    syncLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the current playlist is playing, copy the playlist to the audio service
                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the indeterminate spinner
                stopRefreshAnimation();
            }

            else if ("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do on successful save
            }

            else if ("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // If expanding failed, stop the refresh animation
                String statusString = intent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException unless the STATUS extra is the exact
                    // name of a PlaylistStatus constant. Only ERROR_EXPANDING needs action,
                    // since only expanding starts the refresh progress.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // NOOP
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // Ignore broadcasts if our playlist isn't the one playing
            String action = intent.getAction();
            // Every AudioService broadcast, errors included, is dropped while the service holds
            // another playlist, so this screen never shows another list's position or title.
            if (!isPlaylistPlaying())
                return;

            // Handle intents:
            //      State change intent: Refresh UI, and toggle play/pause button
            //      Position change intent: Refresh position UI
            //      Now playing text intent: Refresh track title
            //      Error intent: Show the error message as track title
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action))
            {
                // Refresh the player UI
                String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws on null or any
                // other string.
                switch (AudioService.PlayerState.valueOf(stateString))
                {
                    case Playing:
                        // Refresh player UI
                        refreshPlayerUi();

                        // Player is playing, so swap in pause button and hide play button
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        resetBlinkTimer();
                        break;

                    case Paused:
                        // Player is paused, so swap in play button and hide pause button
                        updatePlayPauseButtons(false);

                        // Start blinking the current time
                        if (marquee != null)
                            marquee.start();
                        break;

                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        // Player is stopped, so swap in play button and hide pause button
                        updatePlayPauseButtons(false);

                        // Stop blinking
                        resetBlinkTimer();

                        // Clear the status text, if appropriate
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        // Set the track title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Player is preparing a file, so swap in pause button and hide play button
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        resetBlinkTimer();

                        // Reset the time indicators
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }

                // Update the appearance of the items in the player list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action))
            {
                // Refresh position UI
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Refresh UI
                String title = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the "no track" string. While stopped with a status
                // other than "no track", the title is blanked instead.
                if (title == null || title.length() == 0)
                    // No now playing text, so get the default "No track" text
                    // from the resources
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    // If the status text is set and isn't "No track", blank the title
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do on track change
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action))
            {
                // Get the error message
                String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Points the freshly loaded playlist at the track the service is actually on, then hands it to
     * the service. If the service's playlist is neither the current one (matches) nor the loaded
     * one (isSameAs), it is left alone and nothing is handed over.
     */
    private void syncLoadedPlaylist(Playlist loadedPlaylist)
    {
        // If the service has a playlist matching the loaded one, move the loaded playlist's
        // index to the service's current item, then hand the loaded playlist to the service
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                boolean notSame = !servicePlaylist.isEqualTo((Object) playlist);
                if (notSame)
                {
                    // If the service playlist isn't the loaded playlist either, leave it alone
                    if (!servicePlaylist.matches(loadedPlaylist))
                        return;

                    // Does the service playlist's index point to the current audio item?
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it is valid and its item is the
                    // one the service reports as current. Otherwise the item is searched for in
                    // the loaded list, first as an item and then by URI, so a list whose items
                    // were rebuilt still finds the track.
                    if (servicePlaylistIndex == -1 || !(AudioItem.areSame(
                            servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())))
                    {
                        // Find the current item in the loaded playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Find the current track number
                            servicePlaylistIndex = loadedPlaylist.indexOf(currentItem);

                            // If we couldn't find the item, try the URI
                            if (servicePlaylistIndex == -1)
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(
                                        currentItem.uri);
                        }
                        else
                            servicePlaylistIndex = -1;
                    }

                    // Move index to currently playing track
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex))
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                }
                // Copied whenever the service has a playlist, even when the index was not touched.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Update the audio service with the current playlist
            audioService.setPlaylist(loadedPlaylist);

            audioService.startPosition = 0;
        }
    }

    /**
     * Attaches the playlist to the list and restores the saved scroll position. Once both a
     * playlist and a bound service exist, it also performs the one-time autoplay. If either is
     * missing, autoplay is left to onServiceConnected.
     */
    void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // Create an adapter to display the playlist
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174617));
        else
        {
            // Give the playlist to the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Try to move to position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Row index saved by savePlaybackState in this activity's own preferences file; 0 when
            // nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay the track passed as an intent extra, or the first track
        if (playlist == null || audioService == null)
            return;
        boolean playlistIsPlaying;
        if (autoPlayTrackIndex >= 0)
        {
            // Check whether the current playlist matches the one in the service
            playlistIsPlaying = (playlist.matches(audioService.getPlaylist()));

            // Start playing the track if it's not already playing
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                playTrackAt(autoPlayTrackIndex);

            // Clear the autoplay index
            autoPlayTrackIndex = -1;
        }
        else
        {
            if (!autoPlayPending)
                return;

            // Check whether the current playlist matches the one in the service
            playlistIsPlaying = (playlist.matches(audioService.getPlaylist()));

            // Start playing the first track if it's not already playing
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                playTrackAt(0);

        }
        // Both autoplay branches reach this line, so the first-launch autoplay runs at most once
        // even when an explicit track was played instead.
        autoPlayPending = false;
    }

    /**
     * Places the playlist to expand with the manager, then starts it. The EXPAND intent names the
     * four resource arrays and the file to write, and asks for a save after expanding. Results
     * arrive as PLAYLIST_EXPANDED or ERROR broadcasts.
     */
    private void expandPlaylist()
    {
        // Start the expand intent
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio174617_PlaylistManager.class);

        // Create a playlist to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio174617/playlist_520699_57219_174617";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Give the playlist to the expander
        Audio174617_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio174617_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio174617_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio174617_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio174617_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio174617_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress
        updateRefreshMenuItem();
    }

    /**
     * Hands the current playlist to the manager before starting the SAVE request.
     */
    private void savePlaylist()
    {
        // Start the save intent
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.action.SAVE", null,
                this,
                Audio174617_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio174617_playlist.json");

        // Give the playlist to the manager
        Audio174617_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The max age travels as a long extra. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers an expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Start the load intent
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174617.PlaylistManager.action.LOAD", null,
                this,
                Audio174617_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio174617_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from onPause and before a refresh, and only with a layout manager. The player state
     * and current track are added only when a playlist exists.
     */
    private void savePlaybackState()
    {
        // Save the list position, player state and current track
        if (layoutManager != null)
        {
            // NO_POSITION (-1) is returned when no row is fully visible; it is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // Requires playlist.playerState to be non-null; name() stores the enum
                        // constant's name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously on the main thread, so the values are stored
                    // before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Re-finds the seek bar on every call because onStop drops the reference; without a seek bar
     * nothing else is updated. The enabled branch applies only while the service holds our
     * playlist.
     */
    private void refreshPlayerUi()
    {
        // Swap to the pause button and show the seek bar if the player is playing, otherwise
        // show the play button
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlaylistPlaying())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // Refresh the entire seek bar
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached yet or the status is missing
                // or "no track", so a message set by an ERROR broadcast is kept.
                if (trackTitleView == null ||
                        statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar and the label then fall back to 0
                // and "0:00".
                if (currentPosition != -1)
                {
                    // Refresh the current play time
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    // No position, so current position is 0:00
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Refresh the total play time
                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                // If the player is playing, start a callback to update the seek bar
                // that will be called in one second
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // Reset the seek bar progress
                seekBar.setProgress(0);
            }

            // (Re)wire up a listener to update the progress when the user drags the progress bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // NOOP
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // NOOP
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // If the user is changing the seek point, seek to the progress point
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // Only seek if this is the active playlist
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // Show the pause button or the play button
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Disable the seekbar, reset the current track position and time, show the play button,
            // hide the pause button, reset the track title, and turn off the blink timer
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkTimer();

            // Update the appearance of the items in the player list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Connection to AudioService, bound from onStart and from playTrackAt. serviceBound is set
     * here rather than at bindService, so onStop unbinds only a connection that completed. Every
     * later use of audioService still tests it for null.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Remember the audio service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the UI
            refreshPlayerUi();

            // If the playlist is playing but paused, start the blink timer
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
                if (marquee != null)
                    marquee.start();

            // Sync the service with the playlist
            if (playlist != null && audioService != null)
            {
                // The two playlists are reconciled before any autoplay. A missing or empty service
                // playlist receives ours. A matching one replaces ours, so the rows show the
                // service's current index and state.
                Playlist servicePlaylist = audioService.getPlaylist();

                // If there is no playlist in the service, copy ours to it.
                // Otherwise, if it's the same playlist, use the service's
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Set the service playlist to our current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the service's playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the list adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the "AutoPlayTrack" extra wins over the plain
                // first-launch autoplay. Both markers are cleared once used, so a later rebind
                // does not start playback again.
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update UI indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, which is told its two cache file names as soon as it
     * connects. Callers fall back to start intents while audioCacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Tell the cache service which cache files to use
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio174617_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheService = null;
        }

    };

    /**
     * Builds "title (album, artist, year)" from the parts present: title "T", artist "B", year "Y"
     * and no album give "T (B, Y)". A shareable URI follows after a space, and with no title the
     * URI alone is used. The result always goes through the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String textToShare = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }

                // Append the URI if it should be shared
                if (audioItem.isStream())
                    textToShare = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                else
                    textToShare = title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
                textToShare = audioItem.uri;
        }

        return getString(R.string.listening_to, textToShare);
    }

    private void setMediaWithPermission(int requestCode, int trackIndex)
    {
        // If we don't have sufficient permission,
        // request it, otherwise set the media
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        boolean hasWriteExternalPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasWriteExternalPermission)
        {
            boolean shouldShowRationale = (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE));
            if (shouldShowRationale)
            {
                // Tell the user of the rationale and request the permission
                final String requestString = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestString, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                String[] permissions = new String[1];
                                                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                                // The pending request code (1, 2 or 3) becomes the
                                                // permission request code, matching the cases in
                                                // onRequestPermissionsResult.
                                                ActivityCompat.requestPermissions(Audio174617.this,
                                                        permissions,
                                                        pendingRequestCode);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // The chained assignment clears both the operation
                                                // and the track index.
                                                pendingRequestCode = pendingItemIndex = -1;
                                                break;

                                            default:
                                                pendingRequestCode = pendingItemIndex = -1;
                                                break;
                                        }
                                    }
                                },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = pendingItemIndex = -1;
                            }
                        });
                return;
            }
            else
            {
                // Just request permission again
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return;
            }
        }
        else
        {
            // Set the media with the index of the item to save and its ringtone type
            switch (requestCode)
            {
                case 1:
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        // Clear the pending request code and item index
        pendingRequestCode = pendingItemIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Before API level M, WRITE_SETTINGS is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean isPhoneDevice()
    {
        // Phones report a phone type other than PHONE_TYPE_NONE. A device with no telephony
        // service object counts as a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        else
            return true;
    }

    /**
     * Opens the system page for modifying system settings for this package. The outcome returns to
     * onActivityResult with code 50; declining clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Show a dialog telling the user we're going to the write settings screen
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        final String requestString = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestString, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings screen to allow the user to give the app
                                // permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen show this app's entry.
                                intent.setData(Uri.parse("package:" +
                                        "com.E.L.I.lab.dev3939.andapps052"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = pendingItemIndex = -1;
                    }
                });
    }

    private void setAsMedia(int trackIndex, int ringtoneType)
    {
        // If external storage isn't mounted, the tone can't be set
        if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())))
        {
            // Explain that external storage is not available
            Toast.makeText(Audio174617.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected audio item
        AudioItem currentItem = null;
        if (playlist == null)
        {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist.isValidIndex(trackIndex))
            currentItem = playlist.getItem(trackIndex);
        if (currentItem == null)
        {
            // Unable to retrieve current item
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Is it a live stream?
        if (currentItem.type.isLiveStream())
        {
            Toast.makeText(Audio174617.this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
        {
            // Ask the service to set the track as the given tone type
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", currentItem);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else
        {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
        }
    }


    private String getRingtoneTypeLabel(int ringtoneType)
    {
        // Get the label for the ringtone type
        String ringtoneLabel;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneLabel = getString(R.string.alarm_sound);
                break;

            default:
                // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have labels; any other
                // value throws IllegalArgumentException.
                throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
        }

        // Return the label
        return ringtoneLabel;
    }

    /**
     * False without a cache service, or with a null or empty name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback. It reads
     * activity fields off the main thread, so `activity` must be set before execute; onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio174617 activity;

        @Override protected final void onCancelled()
        {
        }

        // Synchronize audio cache items with the playlist and the current playback state
        @Override protected final Object doInBackground(Object[] objects)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean anyItemsUpdated = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheAvailable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // Is our playlist the one in the service?
                    boolean syncPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside our playlist, every track is compared with an empty item instead of
                    // the service's current one.
                    AudioItem currentItem = syncPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;
                        String cacheItemId = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentItem);

                        // Check whether the item is in the cache
                        if (activity.audioCacheService.hasItem(cacheItemId))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheItemId);
                            // A downloaded flag whose file is gone, or whose storage is
                            // unavailable, is cleared. A DOWNLOADED state without the flag either
                            // gains the flag when the file exists or falls back to NONE.
                            if (cacheItem.cached)
                            {
                                // Clear the downloaded state if the file is gone
                                if (!(cacheAvailable && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(cacheItemId, false);
                                    anyItemsUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(cacheItemId, true);
                                else
                                    activity.audioCacheService.setItemState(cacheItemId, CacheItem.CacheState.NONE);
                                anyItemsUpdated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start only when downloads are allowed, and never for
                            // live streams or non-downloadable items.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Start queued downloads
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.download(audioItem.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!syncPlaying || !isCurrentItem))
                            {
                                // Items that are no longer playing are stopped
                                activity.audioCacheService.setItemState(cacheItemId, CacheItem.CacheState.STOPPED);
                                anyItemsUpdated = true;
                            }
                        }

                        // Mirror the service's playback state on the current item
                        if (syncPlaying && isCurrentItem)
                        {
                            CacheItem.CacheState playbackState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    playbackState = CacheItem.CacheState.STREAMING;
                                else
                                    playbackState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                // A stopped current item keeps its cache state; only playing,
                                // streaming and paused are mirrored.
                                if (!activity.audioService.isPaused())
                                    continue;
                                playbackState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(cacheItemId, playbackState);
                            anyItemsUpdated = true;
                        }
                    }
                }
                else
                {
                    // No audio service, so only validate downloaded items
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;
                        String cacheItemId = audioItem.uri;
                        if (activity.audioCacheService.hasItem(cacheItemId))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheItemId);
                            if (cacheItem.cached)
                            {
                                if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setItemFlag(cacheItemId, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(cacheItemId, true);
                                else
                                    activity.audioCacheService.setItemState(cacheItemId, CacheItem.CacheState.NONE);
                            }
                            anyItemsUpdated = true;
                        }
                    }
                }
            }

            // Return whether any items were updated; the list is refreshed in onPostExecute
            return new Boolean(anyItemsUpdated);
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            // Bail if we were cancelled or no items were updated
            Boolean itemsUpdated = (Boolean) resultObject;
            // Unboxes the result of doInBackground. Cancelled or unchanged runs leave the list
            // untouched.
            if (isCancelled() || !itemsUpdated)
                return;

            // Update the display
            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the task state at once, then switches to the handler's thread, since it is called
     * from task callbacks. The progress dialog is removed before the info dialog is shown, and the
     * scroll offset restarts at 0 for new content.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info)
    {
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler == null)
            return;
        final AudioItem audioItem = item;
        final TrackInfo2 item2 = info;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                applyTrackInfo(audioItem, item2);

                // Show the dialog and mark ourselves as showing it
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewBadHtml(audioItem.uri);
            }
        });
    }

    private void applyTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // Update the dialog fields from the track info
        String audioTag;
        // Without info only the title is known, and the stream field stays empty.
        if (info == null || info == TrackInfo2.empty())
        {
            // Only the track title is known
            trackInfoTitle = item.title;

            audioTag = "";
        }
        else
        {
            // Append the stream description to the title, if there is one
            String breakString = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + breakString + breakString + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Put stream info in shoutcast text
            audioTag = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + breakString +
                        getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners)) + breakString +
                        getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + breakString +
                        getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + breakString +
                        getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

        }
        trackInfoShoutcast = audioTag;

        // No artist, album or year information here
        trackInfoArtist =
                "";
        trackInfoAlbum =
                "";
        trackInfoYear =
                "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null address or for the one recorded in lastBadHtml.
     */
    private  boolean isNewBadHtml(String address)
    {
        return address != null && !address.equals(lastBadHtml);
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on `which`. A back press goes to
     * cancelListener.
     */
    private void showConfirmDialog(String promptText,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Always "audio_event": "Audio".toLowerCase() + "_event".
     */
    private static String getAnalyticsEventName()
    {
        String eventNamePrefix = "Audio";
        return eventNamePrefix.toLowerCase() + "_event";
    }

    /**
     * Named, app-wide preferences holding PLAYLIST_MODE and REPEAT_MODE. The list position uses
     * this activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", MODE_PRIVATE);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // If the image view is not found, bail
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView == null)
            return;

        // Update the shuffle indicator's appearance for the shuffle mode
        int color;
        // SHUFFLE keeps the current drawable and only recolors it.
        switch (shuffleMode)
        {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                // Recolor the shuffle indicator in the active color
                color = activeColor;
                break;

            default:
                // Show the shuffle indicator in the inactive color
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Update the current playlist to the new setting
        if (playlist != null)
        {
            // Applies to our playlist and to the service's. The service's list is shuffled
            // separately only when it is not the identical object, so one list is never shuffled
            // twice. The mode is persisted as its enum name.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // If it's up and running, update the service playlist with the new
        // settings
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service playlist too, unless it's the one we just shuffled
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }

        // Update the shuffle indicator appearance
        updateShuffleIndicator(shuffleMode);

        // Save the new shuffle mode in preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast indicating the new setting
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // If the image view is not found, bail
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;

        // Update the repeat indicator's appearance for the repeat mode
        int color;
        // ONE_TRACK has its own drawable; OFF and ALL_TRACKS share one and differ only by color.
        switch (repeatMode)
        {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                // Recolor the repeat indicator in the active color
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                // Show the repeat indicator in the inactive color
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // If SharedPreferences is available, get the value from there
        Playlist.ShuffleMode shuffleMode = null;
        // Preferences win, and the stored name must match a ShuffleMode constant or valueOf
        // throws. Since valueOf never returns null, the fallbacks run only when no preferences
        // object is available.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // If not successful finding the shuffle mode, get shuffle mode from
        // playlist
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Update the service with the new settings
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update the current playlist to the new setting
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the repeat indicator appearance
        updateRepeatIndicator(repeatMode);

        // Save the new repeat mode in preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast indicating the new setting
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same rules as getShuffleMode, with OFF as the default.
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private void showToast(String toastText)
    {
        // If no text is passed, or it's empty, bail
        if (toastText == null || toastText.length() == 0)
            return;

        // Create the toast if it doesn't exist
        if (noticeToast == null)
            noticeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // If we have a toast, show it
        if (noticeToast != null)
        {
            noticeToast.setText(toastText);
            noticeToast.show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        // If there's no currentTimeView, try to find the view
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        // If there is a currentTimeView, set it to the given text
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        // If there's no totalTimeView, try to find the view
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        // If there is a totalTimeView, set it to the given text
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String title)
    {
        // Save the title
        statusText = title;

        // If there's no trackTitleView, try to find the view
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        // If there is a trackTitleView, set the text
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlayPauseButtons(boolean bShowPlayPause)
    {
        // If our playlist is playing, swap the play button for the pause button,
        // otherwise, swap the pause button for the play button.
        boolean playerIsPlaying = bShowPlayPause && isPlaylistPlaying();

        // If we don't have a reference to the play button, try to get one
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        // If the play button was inflated, hide it or show
        // it
        if (playButton != null)
        {
            if (playerIsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // If we don't have a reference to the pause button, try to get one
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        // If the pause button was inflated, show it or hide
        // it
        if (pauseButton != null)
        {
            if (playerIsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only once the time view is known. The view is made visible again because a tick may
     * have left it hidden.
     */
    void resetBlinkTimer()
    {
        // Stop blinking and make the current time visible again
        if (marquee != null && currentTimeView != null)
        {
            marquee.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateRefreshMenuItem()
    {
        // Start the refresh progress on the menu item if we have it
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
            // We have no menu item yet, so start when it gets created
            refreshAnimating = true;
    }

    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared even without a menu item, so a later menu build does not start the progress.
        refreshAnimating = false;
    }

    /**
     * Runs every 1000 ms on the seek bar's queue while the service plays. It stops rescheduling
     * once playback stops or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // If the player is playing, start a callback to update the seek bar
                // that will be called in one second
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };
}
