/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a list, and drives a
 * separate player service and a download cache service, partly through bound connections and
 * partly through start-service intents. The order of lifecycle calls matters: onCreate decides
 * whether the playlist comes from fixed resources or from the playlist manager service, onStart
 * binds the player and registers local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters. Results arrive asynchronously through the playerConnection callback, through
 * PlaylistManagerReceiver when a playlist is loaded or expanded, and through AudioServiceReceiver
 * for player state, so most UI code allows for a null service or playlist. Shuffle and repeat
 * modes are kept in shared preferences and copied into both the screen's playlist and the player's
 * playlist.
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
 * Implements the list's click and context-menu callbacks, so the adapter created in
 * refreshPlaylistView reports taps to onItemClick and builds menus through onCreateContextMenu. It
 * is also the click listener for each music control button wired in onCreate.
 */
public class Audio106967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one resolver serves every instance; isParentReachable is its only user here and
     * asks it with the key material.
     */
    private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();

    private static boolean sDefaultFlag = true;

    /**
     * -1 means not yet resolved. onCreate fills it once from AppUtils, and both share actions pass
     * it to AppUtils.getAppName for their fallback text.
     */
    int appNameResId = -1;

    /**
     * Colour last applied to the music controls bar. onToolbarSwatchReady stores it only when the
     * swatch is not -1, so an absent swatch keeps the bar's existing background.
     */
    private int toolbarColor;
    /**
     * These two fields hold the ringtone action (1 ringtone, 2 notification sound, 3 alarm sound)
     * and the playlist index that are waiting on a permission prompt or the write-settings screen.
     * -1 in either means nothing is pending. They outlive the dialogs so that
     * onRequestPermissionsResult and onActivityResult can resume the action.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Tint for enabled controls and text. inactiveColor starts equal to it, and applyToolbarColors
     * recomputes both: the active tint from the accent colour or the theme primary, the inactive
     * tint as a secondary colour derived from it. Shuffle and repeat icons use the inactive tint
     * when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = activeColor;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Player service reached through playerConnection. It is non-null from the first connection
     * until onDestroy; callers check it because taps and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    /**
     * Set while a bind request is outstanding, so onStart does not bind a second time; onStop
     * clears it together with serviceBound.
     */
    private boolean serviceStarting;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service, filled in by cacheConnection. Callers that find it null fall back to starting
     * the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    private final Handler handler = new Handler();

    /**
     * Root of the inflated track info dialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position; a new view replaces it each time dialog 2 is created.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. The fields below hold its text, and all of them go
     * into the saved instance state so the dialog can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Track whose info is being fetched, or null if not doing so. */
    AudioItem pendingTrack;
    /**
     * Running track info fetch. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when the fetch ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URI that is not fetched again; isNewHtml compares against it and the saved state
     * keeps it. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist the manager has to expand. It governs the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch that did not come from the notification. Whichever runs first
     * with both a playlist and a bound player, onServiceConnected or refreshPlaylistView, consumes
     * it.
     */
    private boolean autoPlayOnStart;
    /**
     * Index requested through the AutoPlayTrack intent extra; -1 means none. It takes priority
     * over autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set when a non-configuration instance is retained; onPause sets it back to false.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item kept so its action view can be expanded as a busy indicator. It is null when
     * the menu is not built or refresh was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when startRefreshAnimation ran before the refresh item existed; onCreateOptionsMenu
     * sees it and starts the animation once the item is there.
     */
    private boolean progressActive;
    /**
     * Decides whether the refresh menu item is kept. onCreate sets it from whether the track
     * resources need expanding.
     */
    private boolean refreshNeeded;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    /** The active playlist. */
    private Playlist playlist;

    /**
     * True between a successful connection and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Visibility that the next blink tick applies to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Toggles the current time on each tick while playback is paused, so the frozen time flashes.
     * startBlinking and stopBlinking drive it from player state changes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays. It reposts itself only while isPlaying is
     * still true, so the loop ends by itself after a pause or stop; updatePlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int ms = audioService.getCurrentPosition();
                // The player reports -1 while the track is still loading; the time then shows
                // 0:00.
                if (ms != -1) {
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormatter.format(ms));
                } else {
                    // Not loaded yet.
                    seekBar.setProgress(ms);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Connection to the player. On connect it reconciles the screen's playlist with the one the
     * player holds and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; get() can give null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the controls first so they reflect the now-known player before the playlist
            // is reconciled.
            updatePlayerUi();

            // If the player is paused on this playlist, start blinking the time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Reconciliation needs both sides. If the playlist has not arrived yet,
            // refreshPlaylistView repeats the autoplay step once it has.
            if (playlist != null && audioService != null) {
                Playlist priPlaylist = audioService.getPlaylist();
                if (priPlaylist != null && priPlaylist.size() != 0) {
                    // When matches reports the player's playlist as this one, the player's
                    // instance replaces ours, so the list and the player share one current index
                    // and state.
                    if (playlist.matches(priPlaylist)) {
                        // The player already holds this playlist; adopt its copy.
                        playlist = priPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(priPlaylist);
                        }
                    }
                } else {
                    // The player doesn't yet have a playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Computed after the hand-over above, so a playlist just given to the player
                // counts as the player's.
                boolean isAudioPlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the player is stopped, or paused on another playlist;
                // a paused track of this playlist is left alone. Example: autoPlayTrack is 3 and
                // the player is stopped, so index 3 plays; both flags are then cleared so
                // refreshPlaylistView does not play again.
                if (autoPlayTrack >= 0) {
                    // Start playing the requested track.
                    if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Update the shuffle and repeat indicators, whether or not the playlist
            // has been loaded.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service used by the per-track download, cancel, rewind and delete
     * actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Select the named cache file first, then pass this screen's own cache file to
            // mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio106967_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader is dropped together with the cache service.
            playlistLoader = null;
        }
    };

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;
        playTrackAt(index);

        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone radio; see hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text for a track: the title with any of artist, album and year in parentheses,
     * plus the URI for streams, or the URI alone when there is no title, then wrapped in the
     * listening_to string. Example: title Song, artist A, no album and year 1999 give the label
     * Song (A, 1999) before wrapping; title Song with only album B gives Song (B).
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Append (artist, album, year) to the title, if they exist.
                if (hasArtist || hasAlbum || hasYear) {
                    label = title + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                } else {
                    label = title;
                }
                // Streams also carry their URI after a space, so the receiver gets an address to
                // open.
                if (item.isStream()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // No title, so use the URI.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // An empty label still goes through listening_to, with an empty argument.
        if (label.length() == 0) {
            label = getString(R.string.listening_to, "");
        } else {
            label = getString(R.string.listening_to, label);
        }
        return label;
    }

    /**
     * Lower-cases the literal, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio106967_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with the key material.
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means the swatch gave no colour, and the bar keeps its colour. The accent goes to
        // applyToolbarColors either way, and that method treats -1 as a request for the theme
        // colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicBar = (LinearLayout)findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Recomputes the active and inactive tints and applies them to every control in the music bar.
     * With color -1 the toolbar theme's primary colour becomes active; if the theme attribute is
     * missing, activeColor keeps its previous value. The inactive tint is derived from the active
     * one, and here only the shuffle and repeat indicators get it.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Without a toolbar theme the inactive tint stays equal to the active one.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the off tint; updateShuffleIndicator and
        // updateRepeatIndicator set the tint for the current mode afterwards.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved track info and refresh state, reads autoplay
     * requests from the intent, then either asks the manager service to load or expand a playlist
     * or builds one at once from fixed resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio106967_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls live in a ViewStub and are inflated here, before any findViewById on
            // their children.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id set in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View root = stub.inflate();
            // Hide the stub if the layout couldn't be inflated.
            if (root == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize the player buttons.
        if (playButton == null) {
            // Buttons found here are kept in fields, and updatePlayPauseButtons swaps their
            // visibility.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list (the adapter is set when the playlist is loaded).
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Not checked for null: the layout must contain the recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            // Resolved once and reused by both share actions.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoActive;
        // Restore state written by onSaveInstanceState under the same keys. trackInfoActive is
        // also true when a track info fetch was pending, which changes the age limit used below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restored before the player binds, so updatePlayerUi will not overwrite an error or
            // status message with the track title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 and false when the intent lacks the extras.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh launch that did not come from the notification. Example: after
        // rotation savedInstanceState is non-null, so nothing starts by itself.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is sent.
        boolean hasPlaylist = Audio106967_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasPlaylist) {
            // Asks whether the track resources need expanding by the manager; the answer decides
            // between loading a saved playlist and building one now.
            boolean hasManifest = Playlist.isExpandable(this, R.array.Audio106967_track_types, R.array.Audio106967_track_files);
            playlistExpandable = hasManifest;
            if (hasManifest) {
                // No saved playlist yet, so load or expand one.
                refreshNeeded = true;

                // Maximum age of the saved playlist: normally 86,400,000 ms, which is 24 hours, or
                // 0 when the track info dialog was showing or being fetched.
                long maxAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // Create a playlist from the fixed tracks.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same key that expandPlaylist gives its playlist.
                builder.key = "Audio106967/playlist_520699_57219_106967";
                Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Audio106967_track_files, R.array.Audio106967_track_titles, R.array.Audio106967_track_descriptions, R.array.Audio106967_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Set the shuffle and repeat modes based on previous settings, if any.
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation they were restored from
            // the bundle.
            if (savedInstanceState == null) {
                boolean hasFolder = Playlist.isExpandable(this, R.array.Audio106967_track_types, R.array.Audio106967_track_files);
                refreshNeeded = hasFolder;
                playlistExpandable = hasFolder;
            }
            if (Audio106967_PlaylistManager.isExpanding(this)) {
                // Show the busy indicator for an expansion already running.
                startRefreshAnimation();
            }
        }

        // Control the volume of the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Record the rotation at creation.
            lastRotation = display.getRotation();
        }

        // Apply theme-derived tints now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Requests storage permission if needed, then sets the item as a ringtone,
     * notification sound or alarm sound.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param itemIndex The playlist index of the item.
     */
    private void requestSetRingtone(int requestCode, int itemIndex) {
        // Stored before any prompt so that the permission result or the dialog can find the action
        // and item again.
        pendingRequestCode = requestCode;
        pendingRequestItem = itemIndex;
        // Write access to external storage is needed before the ringtone service is started.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted. Maybe explain why we need it, and then re-prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The pending code doubles as the request code, so
                                // onRequestPermissionsResult routes the answer back to the same
                                // action.
                                ActivityCompat.requestPermissions(Audio106967.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, drops the pending request.
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // This call is asynchronous. When the user has granted permission or not,
                // onRequestPermissionsResult will be called.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            // The action resumes in onRequestPermissionsResult, or not at all.
            return;
        }
        // Permission already granted.
        switch (requestCode) {
            case 1:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Asks the user to allow changing system settings; onContextItemSelected comes here when
     * canWriteSettings is false. OK opens the system screen for this app with request code 50, and
     * onActivityResult resumes through requestSetRingtone. Any other outcome clears the pending
     * request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestItem = itemIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // Package URI so the settings screen opens on this app's entry.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by which; dismissing without a
     * button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Starts SetRingtoneService for the item and sound type after a chain of checks, each failure
     * ending in a toast: storage must be mounted, a playlist must exist, the index must give an
     * item, the item must not be a live stream, and a ringtone needs a phone. The service receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int type) {
        // Check that we can access external storage.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // Access the playlist and kick off a background service.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip this check; only the ringtone type
                        // needs a phone.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        // The message names the sound type through getRingtoneTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestSetRingtone. A denial, or an empty result array,
        // does nothing. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    startSetRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    startSetRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    startSetRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clean up.
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    requestSetRingtone(pendingRequestCode, pendingRequestItem);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        // Forwarded for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.action.LOAD", null, this, Audio106967_PlaylistManager.class);
        String filename = "Audio106967_playlist.json";
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is saved and restored.
     * The view is looked up again when needed because onStop clears the reference.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /** Shows the current playback time. */
    private TextView currentTimeView;
    /**
     * Sets the text of the current time element.
     * @param time The text to set it to.
     */
    private void setCurrentTimeText(String time) {
        // Looked up on first use and then reused, since nothing clears this field.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; callers pass only the three types handled,
     * and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Last text put in the track title. updatePlayerUi replaces it with the now-playing text only
     * when it is null or the no_track string, so an error message survives a UI refresh.
     */
    private String statusText;

    /**
     * Handles the music bar. Play, pause and stop reach the player as start-service intents.
     * Shuffle and repeat read the saved mode and move to the next one. Prev and next go to the
     * player only when it holds this playlist; otherwise they move the list's own selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // This playlist is handed over before playing so the player plays from it; a
                    // null playlist makes the index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index);
                    // Player type 0, the same value onStart uses when binding.
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved preference, not the playlist's field: SEQUENTIAL becomes
                // SHUFFLE, anything else becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                    default:
                        break;
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist being true also guarantees audioService is not null for
                // the intent below.
                boolean isActivePlaylist = isPlayingThisPlaylist();
                if (isActivePlaylist) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If there is a playlist, we'll select the previous item.
                    if (playlist != null) {
                        // Only the local selection moves, so the whole list is redrawn to show the
                        // new highlight.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Inform the user.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean isActivePlaylist = isPlayingThisPlaylist();
                if (isActivePlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If there is a playlist, we'll select the next item.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Inform the user.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Runs context menu picks. The item id is the playlist index and the group id the action, as
     * onCreateContextMenu sets them; groups 11 to 19 cover download, cancel, playback and cache
     * actions. Every handled group returns true even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 goes straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the track and opens progress dialog 3, whose onPrepareDialog starts the fetch.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound action rechecks its flag, then goes through the write settings screen
                // first when the app may not change system settings.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    // The text falls back to the app name when the label is empty.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String label = buildTrackLabel(track);
                            String text = label.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : label;
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            case 11:
                // Download and play.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // being matched with an earlier one built from an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", current.id);
                        }
                        // The player also gets the manager's action prefix and a PendingIntent
                        // wrapping a LOAD request for this playlist's file.
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio106967_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio106967_PlaylistManager.createLoadIntent(this, "Audio106967_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // getService can give null; then nothing is queued.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Call the bound cache service directly when available; otherwise start it
                        // with a DOWNLOAD intent carrying the same URI and play intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Both groups play the track at the index.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause here, and stop in group 17, apply only when the index is the current track
                // of the playlist the player holds.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Rewind the track to the start.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the player's current track both the live position and the saved progress
                    // go to 0; for any other track only the saved progress in the cache service is
                    // reset. The list is redrawn only if something was reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Direct call when bound, otherwise a DELETE intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * True only when the player is bound, a playlist exists and the two match. Most player-driven
     * UI updates and broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return same;
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate grant; earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a screen with an expandable playlist re-expands one the manager reports as
        // EXPANDED, or reloads a SAVED one at most 24 hours old; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio106967_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it's not stale.
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Asks the manager to build the playlist from the track resource arrays, with
     * SAVE_AFTER_EXPANDING set. A bare playlist carrying the key, source, class name and saved
     * modes is staged in the manager's static current playlist before the service starts. The busy
     * indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106967_PlaylistManager.class);
        // Stages the playlist in memory, to be read when the manager service runs.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio106967/playlist_520699_57219_106967";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio106967_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106967_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106967_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106967_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106967_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106967_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.action.SAVE", null, this, Audio106967_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106967_playlist.json");
        // The playlist goes through the manager's static slot, set before the SAVE intent is
        // started so the service finds it.
        Audio106967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, scrolls to the
     * position saved by savePlaylistPosition, and runs any pending autoplay once the player is
     * bound. If the player is not bound yet, the autoplay flags stay set for onServiceConnected.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once and later only given the new playlist, so its click and
            // menu listeners stay this activity.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106967));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved position of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: play only if the player is stopped, or paused on
            // another playlist. autoPlayTrack is cleared, then the code falls through to clear
            // autoPlayOnStart as well.
            if (autoPlayTrack >= 0) {
                boolean isAudioPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isAudioPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Leave the selection unchanged.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes; list position uses the
        // per-activity file from getPreferences instead.
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF. Enum.valueOf never gives null (it throws for an unknown name), so
            // the fallbacks below run only if getPrefs returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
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

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern as loadRepeatMode, with SEQUENTIAL as default under the key
            // PLAYLIST_MODE.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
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

    private void updateModeIndicators() {
        // Redraws both indicators from the saved modes.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Sets the mode on this playlist and on the player's playlist, reshuffling each when shuffle
     * turns on, then updates the indicator, saves the mode and shows the toast. The player's
     * playlist is reshuffled only if its order differs from this one's, or when there is no local
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist priPlaylist;
        if (audioService != null) {
            priPlaylist = audioService.getPlaylist();
        } else {
            priPlaylist = null;
        }
        if (priPlaylist != null) {
            priPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isDifferent = playlist != null ? !priPlaylist.hasSameOrder(playlist) : true;
                if (isDifferent) {
                    priPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode to persistent storage.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                prefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the player through its setter, on the local playlist's field, on the
     * indicator and in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode to persistent storage.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

        /**
         * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current icon
         * and uses the active tint.
         */
        private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
            ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (indicator != null) {
                int color;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        color = inactiveColor;
                        break;
                    case SHUFFLE:
                        color = activeColor;
                        break;
                    default:
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        return;
                }
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * OFF shows the repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon and
         * ALL_TRACKS the repeat icon, both ending with the active tint applied after the switch.
         */
        private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
            ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
            if (indicator != null) {
                int color;
                switch (repeatMode) {
                    case OFF:
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        color = inactiveColor;
                        break;
                    case ONE_TRACK:
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        color = activeColor;
                        break;
                    case ALL_TRACKS:
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        color = activeColor;
                        break;
                    default:
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        return;
                }
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

    /**
     * Builds the options menu: share stays only when shareMenuEnabled, refresh only when
     * refreshNeeded. A refresh started before the menu existed left progressActive set, and the
     * animation starts now that the item is there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the main options menu.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (!refreshNeeded) {
            // Remove the refresh button.
            menu.removeItem(R.id.refresh);
            refreshMenuItem = null;
        } else {
            // Keep it so we can animate it while refreshing.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show the progress icon if the refresh is in progress.
            if (progressActive) {
                startRefreshAnimation();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists.
     */
    void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            // Expanding the item's action view shows the progress indicator. Example:
            // expandPlaylist during onCreate finds no item, so progressActive becomes true;
            // onCreateOptionsMenu then calls this again, which expands the item and resets the
            // flag.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressActive = pending;
    }

    /**
     * Collapses the indicator if the item exists and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved modes. Any shuffle
     * mode other than SEQUENTIAL checks the on entry; a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs options menu picks. handled stays false for unmatched ids, for both shuffle entries and
     * for repeat entries when no playlist exists, and those items then also go to the superclass;
     * the method returns false only when neither handled them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Only a toast is shown.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // Update the active playlist and the related indicator.
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Update the active playlist and the related indicator.
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // Text comes first from the player's now-playing text, unless empty or the
                // no_track string, with a stream URI added; else from the local current item; else
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    // If we're playing a stream, include the URL.
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isStream()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    listeningTo = buildTrackLabel(current);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // Refresh the playlist.
                savePlaylistPosition();
                expandPlaylist();
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            // Delegate to the parent class if we didn't handle the command.
            boolean handledByParent = super.onOptionsItemSelected(item);
            if (!handledByParent) return false;
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad after the superclass's delayed load.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in the activity's own preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Remember where the user stands on the list.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the shown text instead of queueing new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Reused toast for mode changes. */
    private Toast toast = null;

    @Override
    protected void onDestroy() {
        // Cancels a running track info fetch before the activity goes, so its result is not
        // delivered to a destroyed screen, and drops the player reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reads the player type, binds the player unless bound or binding, registers each of the three
     * local receivers once, and refreshes the controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind and start the player service.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the result arrives in
            // playerConnection.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Start listening for player messages.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Will load or expand a playlist, and handle errors.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Sets the controls from what is known now; onServiceConnected refreshes them again once
        // the player is bound.
        updatePlayerUi();
    }

    /**
     * Syncs seek bar, times, title and play/pause buttons with the player. When the player is
     * missing or holds another playlist, everything resets to zero and the no_track title.
     * Otherwise the bar spans the track duration, shows the position, restarts the once-a-second
     * updater while playing and installs a seek listener.
     */
    private void updatePlayerUi() {
        // Looked up every time because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the duration, in the same unit as the positions and
                    // seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // Don't clobber the track title if we have a status update.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        // Not loaded yet.
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The player seeks only when it holds this playlist,
                        // but the time text follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // Seek to the selected position.
                                    audioService.seekTo(progress);
                                }
                                // Display the new current time.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows exactly one of play and pause: pause only when playing and the player holds this
        // playlist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player, unregisters the receivers and clears view references that
     * onStart and updatePlayerUi look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio106967_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across the configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED take the manager's current playlist,
     * apply the saved repeat and shuffle modes over it, hand it to the player and redraw.
     * NOT_LOADED asks for an expansion, and only an expansion error stops the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the player's playlist with
                // the previous local one: true if the player has none or it matched.
                boolean isAudioPlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist priPlaylist = Audio106967_PlaylistManager.getCurrentPlaylist();
                if (priPlaylist != null) {
                    playlist = priPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only a loaded playlist is saved here; an expansion was already requested
                    // with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // If the player was on the old local playlist, or had none, it gets the new
                    // one.
                    if (isAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded because we didn't have one.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAudioPlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio106967_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus value = PlaylistStatus.valueOf(status);
                    switch (value) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the player, carrying over the current track
     * and player state from the player's playlist if it matches.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist priPlaylist = audioService.getPlaylist();
            if (priPlaylist != null) {
                Playlist.prepare();
                // Equal playlists skip the index search. Otherwise the player's playlist must
                // match the new one; if not, the player is left untouched and the method returns.
                if (!priPlaylist.isEqualTo((Object) playlist)) {
                    if (!priPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The player's own current index is kept only when its item is the same as
                    // what the player reports playing; otherwise the new playlist is searched for
                    // that item, then for its URI. Example: the player plays the track with URI u,
                    // which sits at index 5 in the new playlist, so index 5 becomes current.
                    int index = priPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(priPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an index outside the new playlist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the player's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives player broadcasts. Every one is ignored unless the player holds this playlist, so
     * another playlist's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only take action if the event was caused by the currently selected playlist.
            if (!isPlayingThisPlaylist()) return;
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; valueOf throws if it is missing or unknown.
                switch (AudioService.PlayerState.valueOf(newState)) {
                    case Preparing:
                        // Preparing resets the position to zero and already shows the pause
                        // button.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // A full refresh reads the new duration and restarts the progress updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused flashes the frozen time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the track title when playback has stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraw the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) {
                // A position pushed by the player, applied directly to the bar and the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, non-empty text is cleared instead
                // unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // When playback has stopped, clear the title instead.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {
                // Update the status text.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                // Errors are shown in the title line; statusText keeps them, so updatePlayerUi
                // will not overwrite them.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Starts the blink timer; its ticks toggle the current time view only once that view has been
     * found.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only when the time view exists, and leaves it visible so a blink cannot leave it
     * hidden.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state onCreate restores, under the same keys. The track info scroll position is
     * read from the live view only while the dialog is showing; otherwise the key is left out and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is pending; onCreate reads null when the key is absent.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Fills the fields the track info dialog shows. With stream info, the title gets the current
     * song title after a blank line, and the status text lists online state, listeners, peak,
     * maximum and bitrate. Artist, album and year are always blank, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem track, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            // Platform line separator, doubled to leave an empty line between the track title and
            // the song title.
            String eol = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + eol + eol + info.getSongTitle() : track.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + eol + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Finishes a track info fetch. The task and pending track are cleared at once; the dialog swap
     * is posted to the handler, created with the activity on the main thread, so a caller on
     * another thread still reaches the UI on the main thread.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 dismisses the progress dialog and discards it.
                    removeDialog(3);
                    fillTrackInfo(track, info);
                    // A newly shown dialog opens at the top; only a recreated one restores the
                    // saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio106967.this.showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Determines whether the given link differs from the last bad one.
     */
    private boolean isNewHtml(String html) {
        // False for a null link. Example: with lastBadHtml null, any non-null URI counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the two dialogs: 2 shows track info from the fields set by fillTrackInfo, 3 is an
     * indeterminate progress dialog shown during the fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
      switch(id) {
        case 2:
            // Track info dialog.
            trackInfoView = LayoutInflater.from(this).inflate(
                R.layout.audio_track_info, null);

            // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
            // recreation.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
            
        case 3:
            // Progress dialog shown while getting track info.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the running fetch and discards the dialog, so the next request
            // builds a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                Audio106967.this.removeDialog(3);
                            }
                        }
            });
            dialog = progress;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
    }

    /**
     * Runs before each showing. For dialog 2 it fills each section from the stored fields and
     * hides any whose text is empty; for dialog 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing to fill unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) return;
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }


                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text show or hide together.
                boolean hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasText) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }


                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasText) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }


                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                hasText = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasText) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }


                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasText) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }


                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                hasText = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasText) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);


                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }
                break;

            // Live tracks fetch stream metadata unless their URI matches lastBadHtml, which gives
            // empty info right away. Assets are read from the app's assets, and anything else is
            // fetched by URL. The stream task reports through showTrackInfo, the asset and URL
            // tasks through Audio106967TrackInfoListener.
            case 3: {
                // Copied to a final local so the posted error runnable can use it.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A URI equal to lastBadHtml is not fetched again; the dialog opens with
                        // empty info.
                        if (isNewHtml(track.uri)) {
                            // Fetch the stream metadata in the background.
                            pendingTrack = track;
                            MetadataFetchTask.DownloadListener listener = new Audio106967DownloadListener(this, track);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfo(track, TrackInfo2.empty());
                        return;
                    }
                    pendingTrack = track;
                    TrackInfoListener listener = new Audio106967TrackInfoListener(this, track);
                    // Assets are opened through the asset manager; openFd throws IOException when
                    // the file cannot be opened as a descriptor.
                    if (track.isAsset()) {
                        // Read the info from the asset file.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder music and uri a.mp3 give music/a.mp3; an empty or
                            // null folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the dialog opens with
                            // empty info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(track, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Every other track is fetched by URL.
                    UrlMetadataTask task = new UrlMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{track.uri});
                    return;
                }
                // With no pending track, as after recreation without a fetch in progress, dialog 2
                // opens directly from the stored fields.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showingTrackInfo = true;
                            Audio106967.this.showDialog(2);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Makes the index current, then asks the player to play it. The item is read from the adapter,
     * so nothing is sent before the list has an adapter, for an index it cannot resolve, or while
     * audioService is null. The title view is looked up again afterwards.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            // If we aren't bound to the player yet, then bind to it.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private boolean isCachedFileExists(String fileName) {
        // True only with the cache service bound, a non-empty name, and a file at the path the
        // service gives for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Syncs the cache states of the playlist items with the cache service and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields are read; it must be set before execute, since doInBackground uses
         * it without a check.
         */
        Audio106967 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            AudioCacheService cacheService = activity.audioCacheService;
            Playlist priPlaylist = activity.playlist;
            if (priPlaylist != null && cacheService != null) {
                // With caching off, each cached file is treated as missing.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the player holds another playlist, activeTrack is AudioItem.empty() and
                    // isActivePlaylist is false, so the active-track step below is skipped.
                    AudioItem activeTrack = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isActive = item.matches(activeTrack);
                            if (cacheService.hasItem(key)) {
                                // Synchronize the cached flag with the files on disk.
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                // An entry flagged cached whose file is gone loses the flag. A
                                // DOWNLOADED entry without the flag gets it if the file exists, or
                                // drops back to NONE if not.
                                if (cacheItem.cached) {
                                    boolean exists = cacheEnabled && activity.isCachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.isCachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads, and stop items the player is no longer playing.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the track is downloadable and not live. Playing or streaming
                                // entries for a track the player is not on become STOPPED.
                                boolean needsDownload = downloadEnabled && cacheState == CacheItem.CacheState.QUEUED;
                                if (needsDownload) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !isActive) {
                                        cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the state of the active track from the player.
                            if (isActivePlaylist && isActive) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(key, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the disk checks run.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.hasItem(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean exists = cacheEnabled && activity.isCachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.isCachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService unusedService = activity.audioCacheService;
            }
            // Boxed so onPostExecute can unbox it.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
