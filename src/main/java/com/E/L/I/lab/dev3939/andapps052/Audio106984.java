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
 * An Activity class for a playlist of audio tracks.
 */
public class Audio106984 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The action bar menu
     */
    private MenuItem refreshMenuItem;

    /**
     * Controls for the music controller view
     */
    private ImageButton playButton, pauseButton;
    /**
     * onStop sets seekBar to null, and updatePlayerUi and the Stopped branch of
     * AudioServiceReceiver look it up again. Every user checks it for null first, and
     * progressUpdater reposts itself only while it is set, so clearing it also ends a pending
     * once-a-second update chain after its next tick.
     */
    private SeekBar seekBar;
    /**
     * These views are found on first use by setTrackTitle, setTimeCurrent and setTimeTotal.
     * playTrack and onStop set trackTitleView back to null, so the next title update looks it up
     * again. timeCurrentView is never cleared, so the blinker and stopTitleBlink keep working with
     * it across stops.
     */
    private TextView timeCurrentView, timeTotalView, trackTitleView;

    /**
     * The playlist
     */
    private Playlist playlist;

    /**
     * Connection to the audio service
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy. It therefore
     * still holds the last service after onStop unbinds, or after onServiceDisconnected, which
     * clears only serviceBound. Callers test it for null, either directly or through
     * isPlayingThisPlaylist, which also requires the service's playlist to match this one.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested is set when bindService is called and blocks a second bind until onStop
     * clears it. serviceBound is set on connection.
     */
    private boolean serviceBound, serviceBindRequested;

    /**
     * Connection to the audio cache service
     */
    private AudioCacheService cacheService;
    /**
     * Only the cacheConnection callbacks set and clear this flag. cacheService keeps its last
     * reference after a disconnect, and the cache context actions and CacheSyncTask test
     * cacheService for null rather than this flag.
     */
    private boolean cacheBound;

    /**
     * Shared broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Value passed to AppUtils for the default share text
     */
    int appNameResId = -1;

    /**
     * Which sound and share options are offered
     */
    private boolean ringtoneAllowed, notificationAllowed, alarmAllowed, shareAllowed, shareEnabled;

    /**
     * RecyclerView for the list
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate together with the recycler. saveListState reads its first fully visible
     * position, and refreshAdapter scrolls back to the stored one, so both only do their work
     * after onCreate; each checks the field for null first.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Controller colors
     */
    private int toolbarColor, primaryTint = -0x20000001, secondaryTint = -0x20000001;

    /**
     * Shared playlist cache state.
     */
    private PlaylistLoader cacheState;
    /**
     * The running cache sync, if any. onStop cancels it with interruption and drops the reference.
     * The task checks isCancelled in both loops and again before it redraws the list, so a
     * cancelled run never touches the view.
     */
    private CacheSyncTask syncTask;

    /**
     * Flags
     */
    private boolean refreshNeeded, retaining;
    /**
     * showingTrackInfo is true while the track info dialog is open, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * playlistExpandable marks a playlist with remote items, which goes through the playlist
     * manager and is saved in onStop. When the service is idle, autoPlayPending asks for track 0
     * to play the first time a playlist and a connected service are both present, in
     * refreshAdapter or onServiceConnected, whichever sees both first. progressActive holds a
     * refresh animation that was requested while no refresh menu item existed.
     */
    private boolean playlistExpandable, autoPlayPending, progressActive;

    /**
     * Metadata dialog details and update
     */
    private static final int TRACK_INFO = 2, PREFETCH = 3;
    /**
     * Rebuilt each time onCreateDialog creates TRACK_INFO, so it is null until the dialog is first
     * built, and onPrepareDialog and onSaveInstanceState must check it. After removeDialog it
     * still points at the old view until the next build replaces it.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState captures it while the
     * dialog shows, onCreate restores it, and onPrepareDialog applies it through a posted
     * scrollTo. showTrackInfo sets it to 0, so a newly opened track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for the five dialog sections. fillTrackInfo writes them, and they are kept as plain
     * strings so the saved bundle can carry them through recreation. A null or empty value hides
     * its section in onPrepareDialog; only the title falls back to a placeholder instead.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * pendingItem is non-null while metadata is being fetched, and pendingTask is the running
     * fetch.
     */
    AudioItem pendingItem;
    /**
     * Declared with the shared TrackInfoTask type, so the MetadataFetchTask, AssetInfoTask and
     * UrlMetadataTask that onPrepareDialog assigns all fit here. A single cancel(true) from the
     * PREFETCH cancel listener or onDestroy then stops whichever one is running. showTrackInfo and
     * clearPendingTask set it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * The address that last gave no stream metadata. A new request for it shows default metadata
     * instead of fetching.
     */
    volatile String lastBadHtml;

    /**
     * Audio player options
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean enabled = true;
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request codes
     */
    private int permissionRequestCode = -1, permissionTrackIndex = -1;
    /**
     * Request code for the write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult reacts only to this code, and it passes every result, this one included, to
     * the base class afterwards.
     */
    private static final int REQUEST_ENABLE_PERMISSIONS = 50;

    /**
     * Get the text to display for the track currently playing
     */
    private String buildTrackText(AudioItem item) {
        // Example: title "Song", artist "Band", year "1999" and no album gives "Song (Band,
        // 1999)", and with shareWithUri the URI follows after a space. Without a title the URI is
        // used alone, with no shareWithUri check. A null item passes an empty string to
        // listening_to.
        String trackTitle = "";

        if (null != item) {
            // Start with title
            String title = item.title;
            if (null != title && title.length() > 0) {
                trackTitle = title;

                // Add album, artist and year, if any are present
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each flag means non-null and non-empty, so a field holding an empty string
                // counts as missing and adds no comma.
                boolean hasAlbum = null != album && album.length() > 0, hasArtist = null != artist && artist.length() > 0, hasYear = null != year && year.length() > 0;

                // The parentheses appear only when at least one of the three fields is present.
                // With only the title "Song", the text stays "Song" before the URI step.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    // The first present field opens the list with no leading comma, and each later
                    // one is prefixed with ", ". For example, album "Hits" with year "2001" and no
                    // artist gives "(Hits, 2001)".
                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // Append the URI, separated by a space, if the item asks for it
                if (item.isStream()) {
                    // trackTitle holds a non-empty title here, so the space is always added.
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // Without a title only the URI can name the track. A null or empty URI leaves
                // trackTitle empty, and listening_to is still formatted, with an empty argument.
                String url = item.uri;
                if (null != url && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        // Get the 'Listening to...' string
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Check and request permission as necessary.
     * 
     * @param function The function.
     * @param track The track to which a sound should be assigned.
     */
    private void saveWithPermission(int function, int track) {
        // Remember the function and track for the permission request
        permissionRequestCode = function;
        // The dialog listeners, onRequestPermissionsResult and onActivityResult read both fields
        // back later. That is why they are stored before any branch that may end in an
        // asynchronous request.
        permissionTrackIndex = track;

        // Check if the required permission has been granted
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The permission is checked on every call. Once storage access has been granted, a later
        // call goes straight to setSoundAsTrack with no dialog or system prompt.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user and request the permission if they agree
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface pDialog, int pWhich) {
                                // OK arrives as BUTTON_POSITIVE and goes on to the system
                                // permission request. Cancel arrives as BUTTON_NEGATIVE and
                                // reaches the default branch, which drops the stored request, so a
                                // later onActivityResult has nothing to replay.
                                switch (pWhich) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field, not the parameter. The two hold
                                        // the same value unless another request replaced it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio106984.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface pDialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                // The sound is set later from onRequestPermissionsResult, so the fields are left
                // set here.
                return;
            } else {
                // Permission can be requested now
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        function);
                // The function code doubles as the request code, so onRequestPermissionsResult can
                // map 1, 2 and 3 back to ringtone, notification and alarm. The stored fields stay
                // set until that callback clears them.
                return;
            }
        } else {
            // There is already permission to save the file
            switch (function) {
                // A function outside 1 to 3 matches no case and sets no sound, but the stored
                // fields are still cleared below. For example, function 2 with track 4 sets track
                // 4 as the notification sound.
                case 1: // 1 = Ringtone
                    setSoundAsTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // 2 = Notification
                    setSoundAsTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // 3 = Alarm
                    setSoundAsTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the function and track.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Show a dialog with OK and Cancel buttons.
     *
     * @param message        Dialog message
     * @param clickListener  Handles both buttons
     * @param cancelListener Handles cancellation
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument.
        // Dismissing the dialog any other way calls cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Apply a toolbar theme.
     *
     * @param swatchColor The toolbar color
     */
    private void applyToolbarTheme(int swatchColor) {

        // Determine a good color for accented text on the background
        if (swatchColor == -1) {
            // No color specified; use the toolbar theme
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 leaves primaryTint unchanged; on the first call that is the value
            // from the field initializer.
            if (0 != theme) {

                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            // Any swatch other than -1 is used as the tint directly. onCreate passes -1 to take
            // the theme colour, and onToolbarSwatchReady passes its view swatch once a colour has
            // been picked.
            primaryTint = swatchColor;
        }

        // The secondary tint starts equal to the primary and is derived from it when a toolbar
        // theme exists. It colors the shuffle and repeat indicators in their off state.
        secondaryTint = primaryTint;
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (0 != theme) {
                secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryTint);
            }
        }

        // Set colors in the controller.
        {
            // Each control is looked up by id and tinted only if it exists, because the controls
            // come from an optional ViewStub. Play, pause, prev, next and the title and time texts
            // take primaryTint. The shuffle and repeat indicators take secondaryTint until
            // updateModeIcons recolours them for their modes.
            ImageView view = (ImageView) (findViewById(R.id.play));
            if (null != view) {
                view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView) (findViewById(R.id.pause));
            if (null != view) {
                view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView view = (TextView) (findViewById(R.id.track_title));
            if (null != view) {
                view.setTextColor(primaryTint);
            }
        }
        {
            TextView view = (TextView) (findViewById(R.id.time_current));
            if (null != view) {
                view.setTextColor(primaryTint);
            }
        }
        {
            ImageView view = (ImageView) (findViewById(R.id.prev));
            if (null != view) {
                view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView) (findViewById(R.id.next));
            if (null != view) {
                view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView) (findViewById(R.id.indicator_shuffle));
            if (null != view) {
                view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView) (findViewById(R.id.indicator_repeat));
            if (null != view) {
                view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView view = (TextView) (findViewById(R.id.time_total));
            if (null != view) {
                view.setTextColor(primaryTint);
            }
        }
    }

    /**
     * Start playing a track.
     *
     * @param trackIndex Zero-based track index.
     */
    private void playTrack(int trackIndex) {
        // If a playlist has been selected store it
        if (null != playlist) {
            // The index is stored on the playlist even before the service connects. Without a
            // service nothing is played.
            playlist.setCurrentIndex(trackIndex);
        }

        // check for a valid item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // recyclerView is set in onCreate and not checked here. An index with no adapter item does
        // nothing.
        AudioItem item = null != adapter ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (null != item) {
            if (null != audioService) {
                // Pass the playlist to the service
                audioService.setPlaylist(playlist);
                // Every explicit play request here resets the service's error count and
                // stop-after-current flag before starting.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // Request the service start playing this track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index is sent as an extra right after setPlaylist, so the service gets both
                // the list and a position within that same list.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
                // startService keeps the service running after this activity unbinds in onStop.
                startService(intent);

                // Reset the state
                trackTitleView = null;

                // Bind to the service
                if (!serviceBound) {
                    // Bind to the audio service so we can update our UI
                    serviceBindRequested = true;
                    // The play intent doubles as the bind intent. onServiceConnected arrives
                    // later, sets serviceBound and refreshes the controller, and
                    // serviceBindRequested keeps onStart from binding a second time in the
                    // meantime.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // When already bound, onServiceConnected will not run again for this request,
                    // so the controller is refreshed here instead.
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Ask the playlist manager to load the playlist file.
     *
     * @param maxAge Maximum age of the file in milliseconds.
     */
    private void loadPlaylistFile(long maxAge) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.action.LOAD", null, this, Audio106984_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106984_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // startService returns at once. The outcome reaches this activity only while
        // PlaylistManagerReceiver is registered, between onStart and onStop; a result broadcast
        // outside that window is not received here.
        startService(intent);
    }

    /**
     * Finish creating the activity.
     *
     * @param savedInstanceState Previously saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the life of the activity. onStart registers the three receivers through it and
        // onStop unregisters them, so the same instance must be used for both.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio106984_activity_title);

        // Initialize the controls if they are present
        {
            ViewStub music_controls = (ViewStub) (findViewById(R.id.music_controls));
            if (null != music_controls) {
                // The stub is inflated once here. After that the controller ids, such as play,
                // seekbar and track_title, can be found from the activity. In a layout without the
                // stub, every controller lookup returns null and the screen works without
                // controls.
                music_controls.setLayoutResource(R.layout.music_controls);
                // NO_ID keeps the id from the music_controls layout on the inflated view instead
                // of replacing it.
                music_controls.setInflatedId(View.NO_ID);
                View view = music_controls.inflate();
                if (null == view) {
                    // A null inflation result hides the stub so it takes up no space.
                    music_controls.setVisibility(View.GONE);
                }
            }
        }

        // The buttons may be absent from the layout; every control lookup is null-checked, and the
        // activity runs without them.
        if (null == playButton) {
            // A button that has already been found is kept. updatePlayPauseButtons does the same
            // lazy lookup, so whichever runs first, both end up with the same view.
            playButton = (ImageButton) (findViewById(R.id.play));
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) (findViewById(R.id.pause));
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        {
            // prev, next, shuffle and repeat all go to the same onClick, which tells them apart by
            // view id, so the order of these blocks does not matter.
            ImageButton prev = (ImageButton) findViewById(R.id.prev);
            if (null != prev) {
                prev.setOnClickListener(this);
            }
        }
        {
            ImageButton next = (ImageButton) findViewById(R.id.next);
            if (null != next) {
                next.setOnClickListener(this);
            }
        }
        {
            ImageButton shuffle = (ImageButton) (findViewById(R.id.indicator_shuffle));
            if (null != shuffle) {
                shuffle.setOnClickListener(this);
            }
        }
        {
            ImageButton repeat = (ImageButton) (findViewById(R.id.indicator_repeat));
            if (null != repeat) {
                repeat.setOnClickListener(this);
            }
        }

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is not null-checked, so audio_main must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        // saveListState reads this manager's first fully visible position, and refreshAdapter
        // scrolls it back to the stored one.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the value used for the default share text
        if (appNameResId == -1) {
            // Looked up once and reused by both share paths as the app name in the fallback share
            // text.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restore saved state
        boolean gettingTrackInfo = false;
        // A restored pendingItem means a fetch was running; gettingTrackInfo then also makes the
        // playlist load below use the 0 age argument.
        if (null != savedInstanceState) {
            // Every key read here must match the one written in onSaveInstanceState, including
            // LastBad7Html exactly as spelled; a renamed key would silently restore a default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // statusText is restored before any service state is known, so the saved title shows
            // at first. As long as the controls exist, updatePlayerUi in onStart replaces it with
            // the placeholder while no connected service plays this playlist.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                // Update status text
                setTrackTitle(statusText);
            }
            // These flags feed onCreateOptionsMenu, which runs after onCreate. Restoring them here
            // decides whether the refresh item is kept and whether its animation starts.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Save auto-play state
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (null != intent) {
            // -1 means no track was requested. An explicit track is played when the service
            // connects, whatever autoPlayPending says.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track plays automatically only on a fresh launch, not after recreation or a
        // launch from the notification.
        autoPlayPending = null == savedInstanceState && !fromNotification;

        // Load the playlist from a file or the raw data file
        if (!Audio106984_PlaylistManager.isLoading(this)) {
            // Check if the local playlist file contains any remote items
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio106984_track_types, R.array.Audio106984_track_files);

            // No list is built here for an expandable playlist. It appears when
            // PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_EXPANDED after a failed
            // load.
            if (playlistExpandable) {
                // Load the playlist from a file
                refreshNeeded = true;

                // Load without an age limit while track info is being shown
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 86400000 ms is 24 hours, the maximum age accepted for the saved playlist
                    // file.
                    loadPlaylistFile(86400000L);
                } else {
                    loadPlaylistFile(0L);
                }
            } else {
                // Create a new playlist from the raw data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A playlist with no remote items is built straight from the resource arrays
                // instead of the JSON file.
                expander.key = "Audio106984/playlist_520699_57219_106984";
                // withResources returns the expander to keep using, so the result is reassigned
                // before the remaining fields are set on it.
                expander = expander.withResources(this, R.array.Audio106984_track_files, R.array.Audio106984_track_titles, R.array.Audio106984_track_descriptions, R.array.Audio106984_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from getShuffleMode and getRepeatMode, which read the shared
                // preferences first, so the built list follows the stored settings.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // This list is not written to the JSON file, because onStop saves only when
                // playlistExpandable is set.
                playlist = expander.build();

                // Set the recycler view data set and refresh
                refreshAdapter();
            }
        } else {
            // After recreation the expandable flags come from the saved state. They are recomputed
            // only on a fresh launch.
            if (null == savedInstanceState) {
                // Check if the local playlist file contains any remote items
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio106984_track_types, R.array.Audio106984_track_files);
                // A playlist with no remote items needs no refresh item, so refreshNeeded simply
                // follows playlistExpandable.
                refreshNeeded = playlistExpandable;
            }

            // We have a pending remote file load request.
            if (Audio106984_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet this only sets progressActive, and
                // onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // Set the volume control to audio stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad dynamically
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (null != d) {
            // initialRotationValue stays -1 when there is no default display.
            initialRotationValue = d.getRotation();
        }

        // Apply toolbar theme
        applyToolbarTheme(-1);
    }

    /**
     * Create a dialog.
     *
     * @param id Dialog ID
     * @return A new dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // TRACK_INFO and PREFETCH are shown through showDialog. The platform keeps each created
        // dialog and calls onPrepareDialog before every showing, until removeDialog discards it
        // and the next showDialog creates a new one.
        Dialog dialog = null;

        // Create a dialog
        switch (id) {
            // The view is inflated each time the dialog is created and kept in trackInfoView.
            // onPrepareDialog fills it, and onSaveInstanceState reads its scroll position.
            case TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            /**
                             * Closing the dialog ends the track info display.
                             */
                            @Override
                            public void onClick(DialogInterface pDialog, int pWhich) {
                                // With the flag cleared, onPrepareDialog no longer fills the view
                                // and onSaveInstanceState stops saving the scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            /**
                             * Cancellation is handled the same as OK
                             */
                            @Override
                            public void onCancel(DialogInterface pDialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case PREFETCH: {
                // Shown while pendingItem's metadata is fetched. Its onPrepareDialog starts the
                // fetch, and showTrackInfo removes it before opening TRACK_INFO.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /**
                     * Cancel the pending track info request.
                     */
                    @Override
                    public void onCancel(DialogInterface pDialog) {
                        // removeDialog discards the managed instance, so the next
                        // showDialog(PREFETCH) builds a new one.
                        if (null != pendingTask) {
                            // With both fields cleared, onSaveInstanceState no longer saves a
                            // pending item, so a recreated activity does not restart this fetch.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PREFETCH);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default: {
                // Unknown ids are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Create the options menu.
     *
     * @param pMenu Options menu.
     * @return True if the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        MenuInflater inflater = getMenuInflater();
        // The whole menu is inflated on every call, and then the share and refresh items are
        // promoted or removed according to the flags.
        inflater.inflate(R.menu.audio_list_options_menu, pMenu);

        // Handle the share button
        if (shareEnabled) {
            // Promote the share button
            MenuItem shareButton = pMenu.findItem(R.id.share);
            if (null != shareButton) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the share icon
                if (null != shareButton) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share button
            pMenu.removeItem(R.id.share);
        }

        // Handle the refresh button
        if (refreshNeeded) {
            // The reference is kept for the refresh animation and is null when the item is
            // removed. Start requests are then held in progressActive.
            refreshMenuItem = pMenu.findItem(R.id.refresh);
            // Starts an animation that was requested before the menu existed.
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // With the item removed, refreshMenuItem stays null. startRefreshAnimation then only
            // records progressActive, and stopRefreshAnimation only clears it.
            pMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, pMenu, false);
    }

    /**
     * Handle delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        // Once the base class reports a delayed load, the ad is loaded into contentAdLayout with
        // the same call onCreate makes.
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Destroy the activity.
     */
    @Override
    protected void onDestroy() {
        // Make sure we aren't trying to connect to the activity after it's gone
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Disconnect unconditionally
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle a selection in the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem pMenuItem) {
        // absorbed starts true. Cases that leave it true return true without reaching the base
        // class, and those that set it false return whatever the base class returns.
        boolean absorbed = true;
        boolean superAbsorbed;

        // Handle the menu event
        switch (pMenuItem.getItemId()) {
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items apply the mode and still pass the event on to the base class.
                absorbed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                absorbed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat mode is not applied, and the event goes to the
                // base class.
                if (null != playlist) {
                    // applyRepeatMode would also tell the service and store the preference, but
                    // without a playlist all of that is skipped for this item.
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    absorbed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    absorbed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    absorbed = false;
                }
                break;
            }
            case R.id.share: {
                // Build the share text
                String text = "";
                // The share text prefers the service's now-playing text, skipping the 'no track'
                // placeholder. It then tries the selected track of this playlist, then the app
                // name.
                if (null != audioService && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    // For a stream the URI is added even when no title text was built. The share
                    // can then be the bare URI, which also skips the app-name fallback below.
                    AudioItem item = audioService.getCurrentItem();
                    if (null != item && item.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    // getCurrentIndex is -1 when nothing is selected. With a selection and no
                    // track from the service, buildTrackText builds the text from the selected
                    // item.
                    text = buildTrackText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // Reached when no source produced text: for example with no service and no
                    // selection, or a service track whose now-playing text is the placeholder and
                    // which is not a stream.
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                // Send share intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so refreshAdapter scrolls back to it when the
                // expanded playlist arrives.
                saveListState();
                // expandPlaylist rebuilds the base list, asks the manager to expand it and starts
                // the refresh animation. PLAYLIST_EXPANDED, or an ERROR broadcast carrying
                // ERROR_EXPANDING, stops the animation again.
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (null != audioService) {
                    // Without a service the stop item does nothing, but it still counts as
                    // handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a toast; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                absorbed = false;
                break;
            }
        }

        // If the event hasn't been handled call the base class
        superAbsorbed = absorbed;
        if (!absorbed) {
            // Unabsorbed items, including both shuffle items, go to the base class, and its result
            // is returned.
            superAbsorbed = super.onOptionsItemSelected(pMenuItem);
        }
        return superAbsorbed;
    }

    /**
     * Save current state.
     */
    @Override
    protected void onPause() {
        // saveListState writes the list position, the player state and the current track to
        // preferences on every pause, so refreshAdapter can restore the position later.
        super.onPause();

        // Save the current list state
        saveListState();

        // Turn off retaining flag which should only be set while we're in our custom
        // onRetainCustomNonConfigurationInstance.
        retaining = false;
    }

    /**
     * Prepare a dialog for display.
     *
     * @param pId     Dialog ID
     * @param pDialog Dialog
     */
    @Override
    protected void onPrepareDialog(int pId, Dialog pDialog) {
        super.onPrepareDialog(pId, pDialog);

        // This runs each time a managed dialog is shown, including when the activity restores one
        // after recreation. So PREFETCH restarts the fetch for a pendingItem restored from the
        // saved state.
        if (pId == TRACK_INFO) {
            // The fields come from saved strings, so the dialog refills after recreation. An empty
            // field hides its heading, divider line and text.
            if (showingTrackInfo && null != trackInfoView) {
                // Title
                {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != text) {
                        // An empty title shows the placeholder string instead of being hidden.
                        text.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                {
                    // Artist, album, year, shoutcast and description each have a heading, a
                    // divider line and a text view, which are shown or hidden together.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Album
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Year
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Shoutcast
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // The shoutcast text is the multi-line statistics block from fillTrackInfo. It
                    // is empty when no stream metadata was found, which hides the section.
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Description
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // The scroll restore sits inside this branch, so a dialog with no description
                    // never scrolls to trackInfoScrollY.
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The scroll is posted so it runs after the new text is laid out.
                                // An immediate scroll would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }

            return;
        } else if (pId == PREFETCH) {
            // Copied to a final local so the callbacks below keep this item even after pendingItem
            // is cleared.
            final AudioItem item = pendingItem;

            // A null pendingItem, as after a cancelled fetch, skips past the fetches to the error
            // toast below.
            if (null != item) {
                // Live streams get stream statistics from StreamInfoTask. Other tracks get tag
                // metadata from an asset or URL task.
                if (item.type.isLiveStream()) {
                    // Fetch stream metadata unless this address failed before
                    if (isNewHtml(item.uri)) {
                        // Remember the item
                        pendingItem = item;

                        MetadataFetchTask.DownloadListener streamCallback = new Audio106984DownloadListener(this, item);

                        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                        pendingTask = streamTask;
                        // pendingTask is stored before execute so the PREFETCH cancel listener and
                        // onDestroy can cancel it.
                        streamTask.execute(new String[]{item.uri});
                        // Returning here leaves the PREFETCH dialog up until showTrackInfo removes
                        // it or the user cancels it.
                        return;
                    }

                    // Show the default metadata
                    showTrackInfo(item, TrackInfo2.empty());
                    // An address held in lastBadHtml is not fetched again. The empty info makes
                    // fillTrackInfo use the item's own title and description and hide the
                    // statistics.
                    return;
                }

                // Remember the item
                pendingItem = item;

                // Prepare to handle the result
                TrackInfoListener metadataCallback = new Audio106984TrackInfoListener(this, item);

                // Check if the file is an asset
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    pendingTask = assetTask;
                    try {
                        String name = item.uri;
                        // Assets of a playlist with a folder are opened under it: folder "audio"
                        // and uri "a.mp3" give "audio/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (null != folder && !"".equals(folder)) {
                            name = folder + "/" + name;
                        }

                        // openFd runs before execute and throws IOException for an asset that does
                        // not exist or is stored compressed. The catch below handles that.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // On failure the fetch is dropped and the item's own title and
                        // description are shown.
                        pendingTask = null;
                        pendingItem = null;
                        if (null != mainHandler) {
                            // The fallback is posted to mainHandler, so it runs after
                            // onPrepareDialog returns rather than while the dialog is still being
                            // prepared.
                            mainHandler.post(new Audio106984FallbackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Tracks that are neither live streams nor assets are fetched from item.uri by
                // UrlMetadataTask, with the same listener the asset path uses.
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataCallback);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // instead of spinning, and a toast says so.
            if (null != mainHandler) {
                mainHandler.post(new Audio106984ErrorToast(this));
            }
        }
    }

    // The track-info helpers (DownloadListener, TrackInfoListener, FallbackInfoRunnable) call these
    // with the activity.
    static void showTrackInfo(Audio106984 activity, AudioItem item, TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    static void clearPendingTask(Audio106984 activity) {
        activity.pendingTask = null;
    }

    static void resetTrackInfoScroll(Audio106984 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingItem(Audio106984 activity) {
        activity.pendingItem = null;
    }

    /**
     * Show the track info dialog for an item.
     *
     * @param item The track
     * @param info Stream metadata, if any
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing these first stops the PREFETCH cancel listener and onSaveInstanceState from
        // treating the fetch as still running.
        pendingTask = null;
        pendingItem = null;
        if (null != mainHandler) {
            // The dialog work is posted to mainHandler, so it always runs on the main thread,
            // whichever thread calls showTrackInfo.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters here. The progress dialog goes first, and the fields are
                    // filled before showDialog so that onPrepareDialog shows the new values. The
                    // scroll offset is reset so the new text starts at the top.
                    removeDialog(PREFETCH);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fill the track info dialog fields.
     *
     * @param item The track
     * @param info Stream metadata, if any
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (null != info && info != TrackInfo2.empty()) {
            // line.separator is the platform line break, so each statistic lands on its own line.
            String separator = System.getProperty("line.separator");
            // With a stream title, the dialog title is the track title, a blank line, then the
            // stream title. For example, "Radio One" and "Morning Show" become three lines with an
            // empty middle one.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online. Each statistic takes
            // one line, joined by the platform line separator.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // Without metadata the title is the item's own, and the statistics get an empty
            // string, which hides that section.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream items show no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both branches. An empty one hides the description
        // section along with its scroll restore.
        trackInfoDescription = item.description;
    }

    /**
     * Check if an address is not the one that last failed to give metadata.
     */
    private boolean isNewHtml(String address) {
        // Returns false for null and for the address in lastBadHtml, which is also saved across
        // recreation.
        return null != address && !address.equals(lastBadHtml);
    }

    /**
     * Prepare the menu.
     *
     * @param menu Menu target
     * @return True if the menu was created.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle menu
        MenuItem shuffleBase = menu.findItem(R.id.shuffle_mode);
        // This runs before each display of the menu, so the checked shuffle and repeat items
        // follow the modes read from the shared preferences rather than the playlist fields.
        if (null != shuffleBase) {
            SubMenu shuffleMenu = shuffleBase.getSubMenu();
            if (null != shuffleMenu) {
                // Checks the item matching the stored mode; any shuffle mode other than SEQUENTIAL
                // checks shuffle on.
                MenuItem selectedShuffle = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != selectedShuffle) {
                    selectedShuffle.setChecked(true);
                }
            }
        }

        // Set repeat menu
        MenuItem repeatBase = menu.findItem(R.id.repeat_mode);
        if (null != repeatBase) {
            SubMenu repeatMenu = repeatBase.getSubMenu();
            if (null != repeatMenu) {
                // getRepeatMode reads the preference first, so after a mode change the menu shows
                // the new mode the next time it opens.
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                // Modes other than ALL_TRACKS and ONE_TRACK check the off item.
                switch (mode) {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem selectedRepeat = repeatMenu.findItem(selectedId);
                if (null != selectedRepeat) {
                    selectedRepeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle a permissions request response.
     *
     * @param pRequestCode The request code passed in {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * @param pPermissions The requested permissions. Never null.
     * @param pGrantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(
            int pRequestCode,
            String[] pPermissions,
            int[] pGrantResults) {
        // The track index is read first because both permission fields are reset to -1 at the end
        // of this method, whatever the outcome.
        int track = permissionTrackIndex;

        // Check the request code
        switch (pRequestCode) {
            // Request codes 1, 2 and 3 are the function codes saveWithPermission passes to
            // requestPermissions. They must stay apart from any request code the base class
            // handles in the default branch.
            case 1: { // 1 = Ringtone
                // If the request is denied, the results array will be empty
                if (pGrantResults.length > 0
                        && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted -- retry
                    setSoundAsTrack(track, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // 2 = Notification
                // If the request is denied the results array will be empty
                if (pGrantResults.length > 0
                        && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted -- retry
                    setSoundAsTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // 3 = Alarm
                // If the request is denied the results array will be empty
                if (pGrantResults.length > 0
                        && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted -- retry
                    setSoundAsTrack(track, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Any other request code goes to the base class, and the stored fields are still
                // cleared below.
                super.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
                break;
            }
        }

        // Clear the function and track.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Restart the activity.
     */
    @Override
    protected void onRestart() {
        // Runs when the stopped activity comes back, before onStart. Only expandable playlists are
        // reloaded here.
        super.onRestart();

        // Reload or re-expand the playlist if it has remote items
        if (playlistExpandable) {
            AdHelper.refresh();
            // The status the manager stored picks the action. EXPANDED re-expands from the
            // resources, SAVED reloads the JSON file with the 24-hour limit, and any other status
            // reloads nothing.
            PlaylistStatus status = Audio106984_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Restore state.
     *
     * @param pToolbar Previously-saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle pToolbar) {
        super.onRestoreInstanceState(pToolbar);

    }

    /**
     * Resume the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Calls our custom non configuration instance handler.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state.
     *
     * @param pToolbar The state destination.
     */
    @Override
    public void onSaveInstanceState(Bundle pToolbar) {
        // onCreate reads back every key written here under the same name, so a key must be changed
        // in both places together.
        super.onSaveInstanceState(pToolbar);

        // Remember if we are getting metadata
        if (null != pendingItem) {
            pToolbar.putParcelable("GettingTrackInfo", pendingItem);
        }
        pToolbar.putString("LastBad7Html", lastBadHtml);

        // Track Info
        pToolbar.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the dialog shows and its view exists. Otherwise
        // onCreate restores 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                // The live scroll offset is also copied into the field, so a later onPrepareDialog
                // in this same instance scrolls to it.
                trackInfoScrollY = scrollView.getScrollY();
                pToolbar.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        pToolbar.putString("TrackInfoTitle", trackInfoTitle);
        pToolbar.putString("TrackInfoAlbum", trackInfoAlbum);
        pToolbar.putString("TrackInfoArtist", trackInfoArtist);
        pToolbar.putString("TrackInfoYear", trackInfoYear);
        pToolbar.putString("TrackInfoShoutcast", trackInfoShoutcast);
        pToolbar.putString("TrackInfoDescription", trackInfoDescription);

        // Remember the state of our options menu
        pToolbar.putBoolean("StartProgressWhenActionReady", progressActive);
        pToolbar.putBoolean("NeedRefreshAction", refreshNeeded);
        pToolbar.putBoolean("PlaylistIsExpandable", playlistExpandable);
        pToolbar.putString("StatusText", statusText);
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBindRequested) {
            // BIND_AUTO_CREATE creates the service if needed. onServiceConnected runs later and
            // sets serviceBound, and until then serviceBindRequested keeps this method from
            // binding again.
            serviceBindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for broadcasts
        if (null == audioReceiver) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and sets the field to null, so each onStart adds exactly one
            // registration.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI
        updatePlayerUi();
    }

    /**
     * Suspend the activity.
     */
    @Override
    protected void onStop() {
        // The reverse of onStart: an expandable playlist is saved, the cache sync is cancelled,
        // the service is unbound, the receivers are unregistered and the view references are
        // dropped.
        super.onStop();

        // Save playlist to disk
        if (playlistExpandable && !Audio106984_PlaylistManager.isSaving(this)) {
            // isSaving keeps a second save from being queued while one is still in progress.
            savePlaylist();
        }

        // Terminate tasks
        if (null != syncTask) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // Only a completed binding is undone. A bind that was requested but has not yet
            // connected leaves serviceBindRequested set, so the next onStart does not bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Turn off broadcasts
        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references
        trackTitleView = null;
        // With seekBar null, any pending progressUpdater chain ends after its next tick.
        // updatePlayerUi finds the bar again on the next start.
        seekBar = null;
        stopTitleBlink();

        // Stop last refresh animation
        stopRefreshAnimation();
    }

    /**
     * Apply a toolbar color.
     *
     * @param pToolbarSwatch Toolbar swatch color.
     * @param pViewSwatch    View swatch color.
     */
    @Override
    protected void onToolbarSwatchReady(int pToolbarSwatch, int pViewSwatch) {
        // Apply the toolbar color.
        if (-1 != pToolbarSwatch) {
            // A -1 toolbar swatch leaves the controller background as it was, while the view
            // swatch still goes to applyToolbarTheme.
            toolbarColor = pToolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the theme.
        applyToolbarTheme(pViewSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set the content view.
     */
    @Override
    protected void setContentView() {
        // audio_main supplies every id that onCreate looks up. recycler is required; the
        // controller ids are optional.
        setContentView(R.layout.audio_main);
    }

    // ////////////////////////////////////////////////
    // Event handlers
    // ////////////////////////////////////////////////

    /**
     * Handle click events
     */
    @Override
    public void onItemClick(int position) {
        // Be sure we have a valid position
        if (position < 0) {
            // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
            return;
        }

        // Play the selected track
        playTrack(position);

        // Track the action
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Build context menu for an item
     */
    @Override
    public void onCreateContextMenu(ContextMenu pMenu, int position) {
        // Nothing is added for an invalid position or a missing playlist, so the menu stays empty.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                pMenu.setHeaderTitle(item.title);

                // The item id is the position, which onContextItemSelected reads back as the track
                // index.
                pMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                pMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add available sound options
            if (ringtoneAllowed && hasTelephony()) {
                // The ringtone entry also needs telephony, and setSoundAsTrack checks telephony
                // again before acting.
                pMenu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                pMenu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                pMenu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add sharing options
            if (shareAllowed) {
                pMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Handle clicks on the controller buttons.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (null != audioService) {
                // Unlike playTrack, this neither binds nor resets the auto-play flag. It acts only
                // on an existing connection and resumes at the playlist's stored index.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes at the playlist's current index, or 0 with no playlist.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the other track. Otherwise only the
            // selection moves and the list is redrawn, with nothing played.
            if (isPlayingThisPlaylist()) {
                // isPlayingThisPlaylist has already checked audioService for null, so the service
                // is used directly here.
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap always switches between
            // SEQUENTIAL and SHUFFLE and shows the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                // For example, a tap while OFF applies ONE_TRACK and shows repeating_current_song,
                // the next tap gives ALL_TRACKS, and a third tap returns to OFF. The new mode is
                // stored in preferences each time.
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle context menu selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items are added with the track position as their item id and the action as their
        // group id. Here the item id is read back as a zero-based track index, and the group picks
        // the action.
        final int groupIndex = item.getItemId();
        int groupId = item.getGroupId();

        // Check for unhandled items
        if (-1 == groupIndex) {
            // An item id of -1 goes straight to the base class without looking at the group.
            return super.onContextItemSelected(item);
        }

        // Handle the option selected by the user.
        switch (groupId) {
            case GROUP_TRACK_INFO: {
                if (null != playlist) {
                    // A position with no track shows no dialog, but the event still counts as
                    // handled.
                    AudioItem audioItem = playlist.getItem(groupIndex);
                    if (null != audioItem) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // Showing PREFETCH starts the metadata fetch for pendingItem from
                        // onPrepareDialog.
                        showDialog(PREFETCH);
                    }
                }
                return true;
            }
            case GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    // From Android 6.0, setting a system sound first needs the write-settings
                    // grant. The storage permission is checked afterwards in saveWithPermission.
                    if (canWriteSettings()) {
                        // Code 1 and the track index are stored, so the permission callbacks can
                        // replay the request later.
                        saveWithPermission(1, groupIndex);
                    } else {
                        // Without write-settings access, the request waits in the permission
                        // fields until onActivityResult sees the settings screen close.
                        requestWriteSettingsPermission(1, groupIndex);
                    }
                }
                return true;
            }
            case GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, groupIndex);
                    } else {
                        requestWriteSettingsPermission(2, groupIndex);
                    }
                }
                return true;
            }
            case GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, groupIndex);
                    } else {
                        requestWriteSettingsPermission(3, groupIndex);
                    }
                }
                return true;
            }
            case GROUP_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (null != playlist) {
                        // The track is read from this activity's playlist at the menu's position,
                        // not from the service, so the share names the row the menu was opened on.
                        AudioItem track = playlist.getItem(groupIndex);
                        // A track that cannot be read shows a toast, and no share activity starts.
                        if (null != track) {
                            String text = buildTrackText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(Audio106984.this, appNameResId));
                            }

                            // Send the text for sharing
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Share the text
                    if (null != sendIntent) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                return true;
            }
            // Group 11 downloads the track and then plays it, through a PendingIntent that starts
            // AudioService with the PLAY action and this track index.
            case 11: {
                if (null != playlist) {
                    AudioItem track = playlist.getItem(groupIndex);

                    // Only downloadable tracks that are not live streams are downloaded. Any other
                    // track ends at return true with no action.
                    if (null != track && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Build the intent that plays the track once it is downloaded
                        int autoplayId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent autoPlayIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", groupIndex);
                        autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

                        // Provide information to the UI
                        if (null != currentPlaylist) {
                            // Besides the index and player type, the intent carries the playlist
                            // id, the manager's action prefix, the title when it is non-empty, and
                            // a PendingIntent that loads the playlist JSON file.
                            autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio106984_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
                        }

                        // Provide a means of reloading the playlist
                        Intent loadIntent = Audio106984_PlaylistManager.createLoadIntent(this, "Audio106984_playlist.json");
                        autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, autoplayId, autoPlayIntent, 0);
                        if (null != pendingIntent) {
                            // A bound cache service takes the request directly. Otherwise the same
                            // download with autoplay is requested through a DOWNLOAD intent.
                            if (null != cacheService) {
                                cacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", track.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        break;
                    }
                }
                return true;
            }
            // Group 12 queues a plain download for the same kinds of track that group 11 accepts.
            case 12: {
                if (null != playlist) {
                    AudioItem track = playlist.getItem(groupIndex);

                    if (null != track && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Queues the download without autoplay, through the bound service or else
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (null != cacheService) {
                            cacheService.download(track.uri);
                        } else {
                            // Notify the audio cache service
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", track.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Clearing the cache needs a bound cache service. There is no intent fallback, so
                // an unbound service makes this a no-op.
                if (null != playlist && null != cacheService) {
                    AudioItem track = playlist.getItem(groupIndex);
                    if (null != track) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            }
            // Cases 14 and 15, and a download started by case 11, break out to the analytics calls
            // after the switch. Every other handled case returns directly.
            case 14:
            case 15:
                // Both groups play the chosen track through playTrack, which also binds the
                // service if needed.
                playTrack(groupIndex);
                break;
            case 16: {
                // Pause applies only when the service plays this playlist and the chosen row is
                // its current track. Any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(groupIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17: {
                // Stop has the same condition as pause: only the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(groupIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean proceed = false;
                    // For the current track, playback is rewound to 0 and the stored progress is
                    // reset. For any other track only the stored progress is reset, and that needs
                    // a bound cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(groupIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(groupIndex), 0);
                        }
                        proceed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(groupIndex), 0);
                        proceed = true;
                    }

                    // Redisplay the list
                    if (proceed) {
                        // The list is redrawn only when a progress value was actually reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (null != playlist) {
                    AudioItem track = playlist.getItem(groupIndex);
                    if (null != track) {
                        // Deletion goes straight to a bound cache service, otherwise through a
                        // DELETE intent.
                        if (null != cacheService) {
                            // Deletion has no downloadable or live-stream check; any track at a
                            // valid position is passed on by its URI.
                            cacheService.deleteCache(track.uri);
                        } else {
                            // Notify the audio cache service
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Track the action
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Handle the result of an intent.
     */
    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        // This is the result of the write-settings screen opened by
        // requestWriteSettingsPermission. The result code is not used; canWriteSettings is checked
        // again instead.
        if (pRequestCode == REQUEST_ENABLE_PERMISSIONS) {
            if (canWriteSettings()) {
                // Both fields are -1 once a request has been cleared, for example by a cancelled
                // dialog, and then nothing is retried.
                if (-1 != permissionRequestCode && -1 != permissionTrackIndex) {
                    // Execute the request
                    int function = permissionRequestCode;
                    // This may go on to ask for the storage permission, in which case the sound is
                    // set from onRequestPermissionsResult.
                    saveWithPermission(function, permissionTrackIndex);
                }
            } else {
                // Clear the function and track
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        // The base class always receives the result as well, including REQUEST_ENABLE_PERMISSIONS.
        super.onActivityResult(pRequestCode, pResultCode, pData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Listen for cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listen for ringtone broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            if (!"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Listen for playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // Handle loading and reloading
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restart is decided before the playlist field is replaced, because it compares
                // the service's list with the old one. It is true when the service has no list or
                // plays this one.
                boolean restart = false;
                if (null != audioService) {
                    restart = null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist);
                }
                // Keep the repeat and shuffle modes of the current settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // getCurrentPlaylist returns the list the manager holds in its static field. A
                // null result leaves the current playlist and the UI untouched.
                Playlist fileList = Audio106984_PlaylistManager.getCurrentPlaylist();
                if (null != fileList) {
                    // From here the field holds the manager's list. The adapter still shows the
                    // old one until refreshAdapter runs below.
                    playlist = fileList;
                    // The loaded file's modes are overwritten with the current settings, so a
                    // reload never changes shuffle or repeat.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Must run after the field is replaced, since syncServicePlaylist compares the
                    // service's list with the field.
                    syncServicePlaylist(playlist);

                    // Update the list immediately and save the new playlist
                    refreshAdapter();
                    // updateModeIcons reads the preferences, which hold the same modes that were
                    // just copied onto the list.
                    updateModeIcons();
                    // The loaded list is written back through the manager, now carrying the
                    // current modes.
                    savePlaylist();

                    // When restart is true the service is given this list even if
                    // syncServicePlaylist returned early.
                    if (restart) {
                        // restart can only be true when audioService was non-null above, so the
                        // service is used here without a check.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the UI
                    updatePlayerUi();
                    // A paused service playing this list starts the blinking time at once.
                    if (null != audioService && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable file, the playlist is built again from the resource arrays and
                // its remote items are expanded.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same replacement as PLAYLIST_LOADED, but with no save, no updatePlayerUi and
                // no blink check, and the refresh animation always stops afterwards.
                boolean restart = false;
                if (null != audioService) {
                    restart = null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist fileList = Audio106984_PlaylistManager.getCurrentPlaylist();
                if (null != fileList) {
                    playlist = fileList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist is saved
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check if we need to cancel an animation
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            // Stop the refresh animation
                            stopRefreshAnimation();
                            break;
                        }
                        // Only an expansion error ends the refresh animation. Saving and loading
                        // errors are ignored here.
                        default:
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track.
     *
     * @param newPlaylist The loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is connected.
        if (null != audioService && null != newPlaylist) {
            Playlist oldList = audioService.getPlaylist();
            if (null != oldList) {
                Playlist.prepare();
                // The check uses the playlist field, which callers set to newPlaylist first. When
                // the service already holds that list, only the player state is copied before the
                // swap.
                if (!oldList.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it, and newPlaylist is not
                    // handed over.
                    if (!oldList.matches(newPlaylist)) {
                        return;
                    }

                    // Restore the selection
                    int playlistIndex = oldList.getCurrentIndex();

                    // Try the track currently playing
                    if (-1 == playlistIndex || !AudioItem.areSame(oldList.getItem(playlistIndex), audioService.getCurrentItem())) {
                        // Reached when the old index is -1 or no longer points at the item the
                        // service is playing. The playing item is then searched in the new list
                        // with indexOf, falling back to its URI; with nothing playing, the index
                        // becomes -1.
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (null != nowPlaying) {
                            // For example, if the service plays the item at index 2 of the old
                            // list and the reload put it at index 5, this search or the URI search
                            // finds 5, and the new list selects it.
                            playlistIndex = newPlaylist.indexOf(nowPlaying);
                            if (-1 == playlistIndex) {
                                playlistIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // Select the matching track
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        // An index that is not valid in the new list, such as -1, leaves the new
                        // list's selection as it was.
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes the service's player state, which saveListState later stores
                // by name.
                newPlaylist.playerState = audioService.getState();
            }

            // Swap the playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Instance fields
     */
    private int initialRotationValue = -1;
    /**
     * -1 means the launch intent requested no track.
     */
    private int autoPlayTrack = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created when the activity is constructed, so its posts run on the main thread.
     */
    private final Handler mainHandler = new Handler();
    private String statusText;
    /**
     * The visibility the blinker applies on its next tick. It flips each time, so the current time
     * alternates between visible and invisible while paused.
     */
    private boolean titleBlinkOn;

    /**
     * Define a service connection that receives callbacks during connect / disconnect events
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * How the activity connects to the service.
         *
         * @param className Internal class name.
         * @param service   Internal binder
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service object from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // audioService is null-checked below before any use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update UI state immediately, even if the service is initializing
            updatePlayerUi();

            // Start blinking if paused
            if (null != audioService) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            // Autoplay if required
            if (null != playlist && null != audioService) {
                Playlist playing = audioService.getPlaylist();
                // A non-empty service list that matches this playlist is adopted, so the activity
                // and the service share one instance and its current index. An empty or absent
                // list is replaced by ours. A different non-empty list is left playing.
                if (null != playing && 0 != playing.size()) {
                    if (playlist.matches(playing)) {
                        playlist = playing;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter with the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(playing);
                        }
                    }
                } else {
                    // Pass the stored playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent wins over first-track autoplay. Both
                // flags are cleared, so this happens once per connection. As in refreshAdapter,
                // it plays only when the service is stopped, or paused on another playlist.
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    // Autoplay a specified track number
                    if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                        // serviceBound was set above, so playTrack sends the play intent and only
                        // refreshes the controller instead of binding again.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autoplay the first track
                    int index = 0;
                    if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                        playTrack(index);
                    }
                    autoPlayPending = false;
                }
            }

            // Handle the shuffle and repeat mode buttons
            updateModeIcons();
        }

        /**
         * How the activity disconnects from the service.
         *
         * @param arg0 Internal class name.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service used by the cache context actions and by CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * How a connection to the cache service is made
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Get the service object from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Select the cache file and merge in this playlist's cache file
            cacheService.selectCache("audio_cache.dat");
            // selectCache runs first, so mergeAndDeleteCache is called with audio_cache.dat
            // already selected.
            cacheService.mergeAndDeleteCache("Audio106984_cache.dat");
        }

        /**
         * How the activity disconnects from the cache service.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheState is dropped with the connection, while cacheService keeps its last
            // reference.
            cacheState = null;
        }
    };

    /**
     * Blink the current time of a paused track.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Check if we are still attached to the TextView
            if (null != timeCurrentView) {
                // Set the next state
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Listen for audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handle updates in service state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // Ignore broadcasts while not displaying the current playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlayerState name. Local broadcasts arrive on the
                // main thread, so the views can be changed directly.
                String playerState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                switch (state) {
                    case Preparing: {
                        if (null != audioService) {
                            // Preparing shows the new title and the pause button before audio
                            // starts, and sets the position back to zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    case Stopped: {
                        // Clear UI
                        if (null == seekBar) {
                            // The seek bar is looked up again here, since onStop may have cleared
                            // the field.
                            seekBar = (SeekBar) (findViewById(R.id.seekbar));
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it shows something other than the 'no
                        // track' text, which is left in place.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing runs a full updatePlayerUi, which also starts the once-a-second
                        // progressUpdater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and blinks the current time until a later
                        // state stops the blinking.
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Update the list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    // After every state change the list is redrawn, so the rows can show the new
                    // state.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (null != seekBar) {
                    // The position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update UI
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While stopped, any other text is blanked
                // unless the title already shows the placeholder.
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (null != audioService) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (null != message) {
                    // An error message replaces the title; an error without a message leaves the
                    // title as it was.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Sync the cache states of the tracks in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute use it without a null
         * check.
         */
        Audio106984 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Handle task result
         */
        @Override
        protected final void onPostExecute(Object arg) {
            // doInBackground always returns a Boolean, so the cast and the unboxing hold.
            Boolean modified = (Boolean) arg;
            // A cancelled task never redraws the list. onStop cancels it.
            if (!isCancelled() && modified && null != activity.recyclerView) {
                // Redisplay the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Check the cache state of every track.
         *
         * @param arg Unused.
         * @return True if the state of at least one track changed.
         */
        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean changed = false;

            // Verify that the task can be run
            if (null != activity.playlist && null != activity.cacheService) {
                // Both checks are read once per run, so a setting changed during the run takes
                // effect at the next sync.
                boolean cacheAllowed = NetworkUtils.isCacheEnabled();
                boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();
                if (null != activity.audioService) {
                    // Get the current track if the service plays this playlist
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // current only matters when the service plays this playlist; every use of
                    // isCurrentTrack also checks isActivePlaylist.
                    AudioItem current = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop stops early once the task is cancelled. Changes already made stay
                    // in the cache service.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (null == track) {
                            continue;
                        }
                        final String uri = track.uri;
                        boolean isCurrentTrack = track.matches(current);
                        // Tracks the cache service does not hold skip the file checks, but the
                        // current track is still marked below.
                        if (activity.cacheService.hasItem(uri)) {
                            // Get the current status of the track and verify the file if downloaded
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A track flagged as cached loses the flag when caching is unavailable
                            // or its file is gone. A DOWNLOADED track without the flag gains it if
                            // the file exists, otherwise it goes back to NONE.
                            if (cacheItem.cached) {
                                // For example, a cached track whose file has been deleted loses
                                // the cached flag, and changed makes onPostExecute redraw the
                                // list.
                                if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Resume a queued download or reset a stale playing state
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are re-queued only when downloading is allowed now.
                            // PLAYING and STREAMING states left on a track that is not the current
                            // one become STOPPED.
                            if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                // Only downloadable tracks that are not live streams are queued
                                // again; other queued tracks keep their state.
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.download(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrentTrack)) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Set the state of the current track from the player
                        if (isActivePlaylist && isCurrentTrack) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // cache state.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            // The current track's state is written on every run, so changed is
                            // true whenever this list is being played or paused.
                            activity.cacheService.setItemState(uri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playing states are left as
                    // they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (null == track) {
                            continue;
                        }
                        final String uri = track.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            // Get the current status of the track and verify the file if downloaded
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // This loop repeats the file checks of the branch above and uses
                            // continue to skip the shared changed = true when nothing changed.
                            if (cacheItem.cached) {
                                if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService cache = activity.cacheService;
            }

            // Report back any changes
            return new Boolean(changed);
        }
    }

    /**
     * Check if the cached file of a track exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Returns false when the cache service is unbound or the name is null or empty, so such
        // tracks count as not cached.
        return null != cacheService && null != fileName && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /** Context menu groups */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM have the same values as the function
     * codes 1 to 3 that onContextItemSelected passes to saveWithPermission.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;

    /**
     * Get the shared preferences
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, separate from the per-activity file
        // used by saveListState.
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the repeat mode from the most recent available source.
     * 
     * @return Repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Try to get the mode from preferences
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // The default is OFF, so mode is null only when getPrefs returns null, and only then
            // do the fallbacks below apply. valueOf throws on a stored name that is not a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If it wasn't stored, attempt to get it from the
        // current playlist.
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                // Get the current playlist mode
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Get the shuffle mode from the most recent available source.
     * 
     * @return Shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Try to get the mode from preferences
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // Stored under PLAYLIST_MODE with SEQUENTIAL as the default, so the fallbacks apply
            // only without preferences. An unknown stored name throws.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If it wasn't stored, attempt to get it from the
        // current playlist.
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                // Get the current playlist mode
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Set the playlist in the adapter and handle pending autoplay requests
     */
    void refreshAdapter() {
        // Try to get the adapter
        if (null == recyclerView) {
            // Called from onCreate and from the playlist broadcasts. Without a recycler, neither
            // the adapter nor the autoplay checks run.
            return;
        }
        // The adapter is created once, with this activity as its item click and context menu
        // listener. Later calls only swap the playlist.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106984));
        } else {
            // Refresh the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The scroll position saved by saveListState is restored, 0 when none was saved.
        if (null != prefs) {
            int selectedIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }

        // Check for autoplay requests
        if (null != playlist && null != audioService) {
            // Autoplay waits here for both a playlist and a connected service. When either is
            // missing, the flags are kept for onServiceConnected.
            if (autoPlayTrack >= 0) {
                // Autoplay a specified track number
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                // This reads as stopped, or paused on another playlist. A service that is playing
                // anything, or paused on this playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    // For example, with track 3 requested, a stopped service or one paused on
                    // another playlist plays track 3. A service paused on this playlist keeps its
                    // place, and the request is dropped.
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when nothing was played.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With no request pending the method returns early, since the flag is already
                    // false.
                    return;
                }

                // Autoplay the first track
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a specific-track request also cancels first-track
            // autoplay.
            autoPlayPending = false;
        }
    }

    /**
     * Expand the playlist based on local data.
     */
    private void expandPlaylist() {
        // Tell the playlist manager to expand the list
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106984_PlaylistManager.class);
        // Unlike the onCreate path, this expander gets no withResources call; the resource ids go
        // to the manager in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The key, source, modes and class name are the same values onCreate uses for a playlist
        // without remote items.
        expander.key = "Audio106984/playlist_520699_57219_106984";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        // Provide the shuffle and repeat modes
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // Provide an origin
        expander.className = getClass().getName();

        // Keep the playlist in the static member
        Audio106984_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the resources from which the expanded list is built
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106984_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106984_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106984_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106984_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106984_playlist.json");
        // The expanded list is also written to the JSON file that loadPlaylistFile reads.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // startService comes after setCurrentPlaylist, so the manager finds the base playlist
        // already stored.
        startService(intent);

        // Handle refresh animation
        startRefreshAnimation();
    }

    /**
     * Get the analytics event name.
     */
    private static String getAnalyticsEvent() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the activity title.
     * <p/>
     * This string is used for Analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio106984_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Save the list state.
     */
    private void saveListState() {
        // Nothing is saved before onCreate creates the layout manager.
        if (null != layoutManager) {
            // The first fully visible row is stored. NO_POSITION, for an empty or unlaid list,
            // becomes 0.
            int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedIndex == RecyclerView.NO_POSITION) {
                selectedIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", selectedIndex);

                    // Save the player state and current track
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        // currentTrack is stored as -1 when nothing is selected.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Save the preferences
                    editor.commit();
                }
            }
        }
    }

    /**
     * Check if a service is currently playing this playlist
     */
    private boolean isPlayingThisPlaylist() {
        // False until the service connects and a playlist exists. Matching uses Playlist.matches,
        // not identity.
        return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Before that the write-settings permission
        // is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Check if the device supports telephony.
     * 
     * @return True if the device supports telephony.
     */
    private boolean hasTelephony() {
        // A TelephonyManager that cannot be obtained counts as telephony; only PHONE_TYPE_NONE
        // means no phone.
        boolean result = true;

        // Try to get the telephony manager
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != manager) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Start a toolbar refresh animation.
     */
    private void startRefreshAnimation() {
        // Without the menu item, progressActive records the request and onCreateOptionsMenu
        // replays it. The flag is cleared once the animation starts.
        if (null != refreshMenuItem) {
            // Play the animation
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Stop a toolbar refresh animation.
     */
    void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            // Cancel the animation
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a pending start is dropped.
        progressActive = false;
    }

    /**
     * Update the player UI.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the field. Without a seek bar the controls
        // are absent and nothing is updated.
        seekBar = (SeekBar) (findViewById(R.id.seekbar));
        if (null == seekBar) {
            // Controls are not present
            return;
        }

        // Only a connected service that is playing this playlist fills the controller. Otherwise
        // the controller is reset to the empty no_track state.
        if (null != audioService && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // Set the max and current track and position in the controller
            if (audioService.hasTrack()) {
                // Set the maximum
                seekBar.setMax(audioService.getDuration());

                // Restore the track name
                if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                    // The title is refreshed only when its view is unknown, no text is stored, or
                    // the placeholder is showing, so other text, such as an error message, stays.
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }

                // Get the current position
                int currentPosition = audioService.getCurrentPosition();
                String currentString = "0:00";
                // -1 from the service means no position and is shown as 0:00.
                if (-1 != currentPosition) {
                    seekBar.setProgress(currentPosition);
                    currentString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setTimeCurrent(currentString);

                // Get the track length
                int trackLength = audioService.getDuration();
                String trackLengthString = "0:00";
                if (-1 != trackLength) {
                    trackLengthString = TimeFormatter.format(trackLength);
                }
                setTimeTotal(trackLengthString);

                // Start monitoring the track progress
                if (audioService.isPlaying()) {
                    // progressUpdater reposts itself every 1000 ms while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Handle seek bar updates
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. The setProgress calls from the updater and the
                    // broadcasts arrive with fromUser false.
                    if (fromUser) {
                        if (null != audioService) {
                            // Update the audio service position if we are the current playlist
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the current time
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // Set play / pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Reset progress bar and buttons
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            // The placeholder also becomes statusText, which the Stopped and NOW_PLAYING handlers
            // compare against.
            setTrackTitle(getString(R.string.no_track));

            // Stop title blinking
            stopTitleBlink();

            // Reset the list to clear any status / progress indicators
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {
        // Tell the playlist manager to save the list
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106984.PlaylistManager.action.SAVE", null, this, Audio106984_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106984_playlist.json");

        // Save a reference to the playlist in the static member
        Audio106984_PlaylistManager.setCurrentPlaylist(playlist);
        // The list is published to the manager's static field before startService, because the
        // SAVE intent carries only the file name.
        startService(intent);
    }

    /**
     * Start the blinking of the current time
     */
    private void startTitleBlink() {
        if (null != blinker) {
            blinker.start();
        }
    }

    /**
     * Stop the blinking of the current time
     */
    void stopTitleBlink() {
        if (null != blinker && null != timeCurrentView) {
            // The time is forced visible after stopping, since the last tick may have hidden it.
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the play and pause buttons
     *
     * @param playing True if the player is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and the service plays this playlist; otherwise play
        // shows. One of the two is always visible when both exist.
        boolean start = playing && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) (findViewById(R.id.play));
        }
        if (null != playButton) {
            if (start) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) (findViewById(R.id.pause));
        }
        if (null != pauseButton) {
            if (start) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the controller track title
     *
     * @param title Title
     */
    private void setTrackTitle(String title) {
        // statusText is kept even when the view is absent. It is saved in onSaveInstanceState and
        // compared with the placeholder elsewhere.
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) (findViewById(R.id.track_title));
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Set the current time text
     *
     * @param title Time text
     */
    private void setTimeCurrent(String title) {
        // The view is found on first use and kept; a layout without it simply leaves the text
        // unset.
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) (findViewById(R.id.time_current));
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(title);
        }
    }

    /**
     * Set the total time text
     *
     * @param title Time text
     */
    private void setTimeTotal(String title) {
        if (null == timeTotalView) {
            timeTotalView = (TextView) (findViewById(R.id.time_total));
        }
        if (null != timeTotalView) {
            timeTotalView.setText(title);
        }
    }

    /**
     * Task to update the seek bar and current time
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Check if the service is connected
            if (null != audioService) {
                // If we are still attached to the UI
                if (null != seekBar) {
                    // Get the current position
                    int position = audioService.getCurrentPosition();
                    if (-1 != position) {
                        // Update the UI
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        // Clear the UI
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    // Repeat every second while playing
                    if (audioService.isPlaying()) {
                        // The updater reposts itself only while the service is playing. A pause or
                        // stop ends the chain, and updatePlayerUi starts a new one.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // ////////////////////////////////////////////////
    // Repeat / Shuffle button control
    // ////////////////////////////////////////////////

    /**
     * Update the shuffle and repeat icons from the current modes.
     */
    private void updateModeIcons() {
        // Both modes come from the getters, so the icons follow the stored preferences first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Update the shuffle icon.
     *
     * @param shuffleMode Shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) (findViewById(R.id.indicator_shuffle));

        if (null != shuffleButton) {
            // SEQUENTIAL and unknown modes reset the drawable and use secondaryTint. SHUFFLE only
            // recolours with primaryTint and keeps the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Apply a shuffle mode.
     *
     * @param shuffleMode Shuffle mode
     * @param message     Notification message (null must be passed silently)
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the shuffle mode of our playlist
        if (null != playlist) {
            // After onServiceConnected adopts the service's list, this field and the service's
            // list are the same object.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle() runs every time SHUFFLE is applied, including when it was already on.
                playlist.shuffle();
            }
        }

        // Set the shuffle mode of the service's playlist
        Playlist currentPlaylist = null;
        if (null != audioService) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (null != currentPlaylist) {
            currentPlaylist.shuffleMode = shuffleMode;

            // Shuffle it unless it already shares the shuffle of our playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (null == playlist || !currentPlaylist.hasSameOrder(playlist))) {
                // The service's list is shuffled separately only when there is no playlist here or
                // its order differs from this playlist's order.
                currentPlaylist.shuffle();
            }
        }

        // Update the button
        updateShuffleIcon(shuffleMode);

        // Store the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // The mode is stored where getShuffleMode reads it first, so the preference
                // decides the mode after a restart.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast shows.
                editor.commit();
            }
        }

        // Notify the user
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat mode icons.
     *
     * @param repeatMode Repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) (findViewById(R.id.indicator_repeat));

        if (null != repeatIcon) {
            // OFF and unknown modes use secondaryTint. ALL_TRACKS and ONE_TRACK use primaryTint,
            // and ONE_TRACK gets its own drawable.
            switch (repeatMode) {

                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Apply a repeat mode.
     *
     * @param repeatMode Repeat mode
     * @param message    Notification message (null must be passed silently)
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Notify the service
        if (null != audioService) {
            // The service gets the repeat mode through setRepeatMode rather than by changing its
            // playlist directly.
            audioService.setRepeatMode(repeatMode);
        }

        // Store updated mode
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        // Update the button
        updateRepeatIcon(repeatMode);

        // Update preferences
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Stored where getRepeatMode reads it first.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    // ////////////////////////////////////////////////
    // Sound settings
    // ////////////////////////////////////////////////

    /**
     * Ask the user to grant the write settings permission, then retry
     * in the event of a grant.
     *
     * @param function The function.
     * @param track    The track to which a sound should be assigned.
     */
    private void requestWriteSettingsPermission(int function, int track) {
        // Remember the function and track for the permission request
        permissionRequestCode = function;
        // Kept until onActivityResult retries with them, or a refusal in the dialog clears them.
        permissionTrackIndex = track;

        // Explain that the permission is required to set the sound
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        // OK opens the system write-settings screen; the negative button drops the
                        // stored request.
                        switch (pWhich) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the settings screen; the result is handled in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app's
                                // package.
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                                // REQUEST_ENABLE_PERMISSIONS is 50, apart from the permission
                                // request codes 1 to 3.
                                startActivityForResult(intent, REQUEST_ENABLE_PERMISSIONS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface pDialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Ask the ringtone service to set a track as a sound.
     *
     * @param track Track index
     * @param type  Ringtone type
     */
    private void setSoundAsTrack(int track, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state only shows
        // a message.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem item = null;
                // An invalid index leaves item null, and the method ends in the could-not-get
                // toast.
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (null != item) {
                    // Live streams cannot become a sound, and ringtones need telephony. Both
                    // refusals show a message.
                    if (item.type.isLiveStream()) {
                        // The toast names the sound type through getSoundTypeName, which accepts
                        // the three types the callers here pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", type);
                    // The outcome arrives as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Get the display name of a ringtone type.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        // Only the alarm, ringtone and notification types have names; any other type throws
        // IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            // For example, TYPE_NOTIFICATION gives the notification_sound string, which
            // setSoundAsTrack puts into its messages.
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Show a message in a reused toast.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the text of the
            // one showing instead of queuing behind it.
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Created lazily by showToast and reused for every shuffle and repeat message.
     */
    private Toast toast = null;

}
