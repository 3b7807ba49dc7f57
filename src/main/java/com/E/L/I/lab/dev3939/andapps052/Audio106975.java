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
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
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

import com.E.L.I.lab.dev3939.andapps052.Playlist.AdvanceReason;
import com.E.L.I.lab.dev3939.andapps052.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps052.Playlist.PlaylistSource;
import com.E.L.I.lab.dev3939.andapps052.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps052.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Audio106975
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
    // ----------------------------------------------------------------------
    // Private Constants
    // ----------------------------------------------------------------------
    private static boolean debugEnabled = true;
    /**
     * The REQUEST_SET_* values do three jobs: they are the request types kept in
     * pendingRequestType, the request codes passed to requestPermissions, and the cases matched in
     * onRequestPermissionsResult. All three uses must stay in step.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry the
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs shown through showDialog and built in onCreateDialog and
     * onPrepareDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts
     * the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id, and the item id
     * carries the row position. The group ids 11 to 19 handled there are separate literals, so new
     * constants must not reuse those numbers.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    // ----------------------------------------------------------------------
    // Private Static Variables
    // ----------------------------------------------------------------------
    private static ParentChecker parentChecker = new ParentChecker();

    // ----------------------------------------------------------------------
    // Private Variables
    // ----------------------------------------------------------------------
    private int toolbarColor;
    /**
     * Holds the text last written by setTrackTitle, even when the title view is missing. Several
     * paths compare it against the no_track string to decide whether a real title may be replaced,
     * and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set from the binder's weak reference in onServiceConnected and set back to null only in
     * onDestroy, so code that needs the service checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheService change only in cacheServiceConnection. Every use of cacheService
     * checks it for null, and the context menu falls back to startService intents when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; onPostExecute checks isCancelled, so a cancelled run never
     * refreshes the list.
     */
    private CacheSyncTask syncTask;

    private View trackInfoView; // The view of the "Track Info" dialog
    /**
     * Taken from the dialog's scroll view in onSaveInstanceState and reapplied in onPrepareDialog.
     * showTrackInfo resets it to 0, so a newly fetched track starts at the top.
     */
    int trackInfoScrollY; // Y scroll position of "Track Info" dialog

    String trackInfoTitle; // Title shown in the "Track Info" dialog
    String trackInfoAlbum; // Album shown in the "Track Info" dialog
    String trackInfoArtist; // Artist shown in the "Track Info" dialog
    String trackInfoYear; // Year shown in the "Track Info" dialog
    String trackInfoShoutcast; // SHOUTcast info shown in the "Track Info" dialog
    String trackInfoDescription; // Description shown in the "Track Info" dialog

    /**
     * Set when the context menu asks for Track Info and read by onPrepareDialog to start the
     * fetch. It is cleared when the info is shown or the fetch is cancelled, and it is parcelled
     * in onSaveInstanceState so the fetch can start again after recreation.
     */
    AudioItem pendingItem; // The item for the background task
    TrackInfoTask currentTask; // The background task currently in process
    /**
     * URI of the last live stream whose metadata came back empty; isNewHtml compares against it so
     * the same stream is not fetched again. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the array resources describe a playlist that must go through the playlist manager.
     * It selects the load or expand path over the direct build in onCreate, and it gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start (no saved state) that did not come from a notification. Whichever
     * of onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner should run but the refresh menu item did not exist yet;
     * onCreateOptionsMenu replays it once the menu is built. The value is saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept in onCreateOptionsMenu; true only for
     * expandable playlists.
     */
    private boolean needRefresh;
    boolean showingTrackInfo; // true if "Track Info" dialog is visible; otherwise false
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it; the share actions use it to name the app when there is no
     * track text.
     */
    int appNameResId = -1;
    /**
     * pendingRequestType and pendingTrackIndex hold a ringtone request across the permission
     * dialogs and the settings screen. A value of -1 means nothing is pending, and every
     * completion or cancel path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart. The intents built here always send 0 as
     * PLAYER_TYPE.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so quick mode changes replace the visible message instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start the same and are overwritten by applyTheme, which runs from onCreate and
     * again when the toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStart binds only when both are false, which prevents a second bind, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareOption = false;
    /**
     * Flipped on every blinker tick; stopBlink forces the label visible regardless of its value.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * Captured in onCreate from the default display; -1 when no display was found.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. When set it
     * takes precedence over autoPlayPending, and both are cleared once consumed.
     */
    private int autoPlayTrack = -1;

    // ----------------------------------------------------------------------
    // Private Service Connections
    // ----------------------------------------------------------------------
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on the main thread after bindService succeeds. Its job is to reconcile this
        // activity's playlist with the one the service already holds, then to honour any pending
        // auto-play request.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds the service only by weak reference, so get() can return null;
            // serviceBound is still set, and every step below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes first so the seek bar and buttons reflect the service even when no
            // playlist has been built yet.
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                // Show that we are paused
                startBlink();
            }

            // When the service holds a non-empty playlist that matches ours, its instance is
            // adopted so its current index and shuffle order carry over. When the service has no
            // playlist or an empty one, ours is handed over. A non-empty playlist that does not
            // match is left alone, so a list from another screen keeps playing.
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.matches(svcPlaylist))
                    {
                        // Use the latest version from the existing service
                        playlist = svcPlaylist;
                        // A zero start position and auto-play off mean that handing the list over
                        // does not start or resume playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(svcPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this list, so isThisPlaylist is true
                // and doPlay is false; reopening the screen then does not restart the paused
                // track.
                boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist);
                // Both flags are cleared even when doPlay is false, so refreshList does not try
                // the same auto-play a second time.
                if (autoPlayTrack >= 0)
                {
                    if (doPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (doPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators read the stored modes, so they are correct even when the playlist or
            // the service is missing.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Every use of the cache service expects the shared "audio_cache.dat" store, so it is
            // selected before anything else. The service is then asked to merge and delete the
            // per-activity cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio106975_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Any loader waiting on the cache service is dropped once the service is gone.
            pendingLoader = null;
        }
    };

    // ----------------------------------------------------------------------
    // Private Blinker
    // ----------------------------------------------------------------------
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick alternates the current-time label between visible and invisible to show
            // the paused state. The label may not have been looked up yet, hence the null check;
            // stopBlink leaves it visible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so the loop ends by itself on pause or stop, and refreshPlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    String text = "0:00";
                    // getCurrentPosition returns -1 when there is no position. The seek bar still
                    // receives -1, which ProgressBar clamps to its minimum, and the label stays
                    // "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                    }
                    setCurrentTimeText(text);
                    // Posting on the seek bar ties the callback to the view; onStop drops the
                    // seekBar field but does not remove posted callbacks.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // ----------------------------------------------------------------------
    // Private Classes: Broadcast Receivers
    // ----------------------------------------------------------------------
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered with LocalBroadcastManager from onStart to onStop, so it receives only in-process
     * broadcasts from the audio service while the activity is visible.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The service broadcasts for whatever playlist it is playing. Events for another list
            // are ignored, so this screen keeps the idle state that refreshPlayerUi gave it.
            if (!isPlayingThisPlaylist())
            {
                // We are currently playing from another playlist
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not the name of a
                // PlayerState.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState)
                {
                // A new track is starting: show its title, show the pause button, stop any
                // blinking and reset progress to zero before the first position arrives.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // The track title is blanked on stop, but the no_track placeholder is kept so
                    // the player never ends up with an empty label after showing it.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // refreshPlayerUi reads duration and position again and restarts the one-second
                // progress loop.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }

                // Rows are redrawn after any state change so their per-row play indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action))
            {
                 // The SEEK_POSITION extra defaults to 0, so a broadcast without it resets both
                 // bar and label to the start.
                 if (seekBar != null)
                 {
                     int pos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                     seekBar.setProgress(pos);
                     setCurrentTimeText(TimeFormatter.format(pos));
                 }
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the placeholder. Otherwise, while the service is
                // stopped and a real title is on screen, the title is blanked instead, the same
                // rule the Stopped case uses, so the last track name does not come back after a
                // stop.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    AudioService svc = audioService;
                    if (svc != null)
                    {
                        AudioService.PlayerState playerState = svc.getState();
                        if (playerState == AudioService.PlayerState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The playlist manager loaded the saved JSON file. The flag is computed before the
            // playlist field is replaced: it is false when there is no service, or when the
            // service holds a different playlist, and true when the service has no playlist yet.
            // Example: service bound with a null playlist, so the second clause is false and the
            // flag stays true.
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wereWePlayingThisPlaylist = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    wereWePlayingThisPlaylist = false;
                }

                // The stored shuffle and repeat choices override whatever modes the loaded file
                // carried, so the user's latest choice wins.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist arrives through a static holder on the manager class, not in
                // the broadcast intent; a null holder leaves everything as it was.
                Playlist savedPlaylist = Audio106975_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the list refresh so the service keeps its current track.
                    // savePlaylist then writes the playlist back with the overridden modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    // audioService is non-null inside this branch, because a null service already
                    // made the flag false.
                    if (wereWePlayingThisPlaylist)
                    {
                        // Make sure the service also has the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        // Show that we are paused
                        startBlink();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager found no usable saved file, so the playlist is rebuilt from
                // resources; the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption rules as PLAYLIST_LOADED. No save is requested here because
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner is stopped at the end whether or not a playlist arrived.
                boolean wereWePlayingThisPlaylist = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    wereWePlayingThisPlaylist = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Audio106975_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (wereWePlayingThisPlaylist)
                    {
                        // Make sure the service also has the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshIndicator();
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is the name of a PlaylistStatus; valueOf throws if it is not.
                // Only an expansion failure needs the spinner stopped, because load and save
                // failures never start it.
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshIndicator();
                        break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Private Classes: Cache Synchronization
    // ----------------------------------------------------------------------
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute: doInBackground and onPostExecute dereference it without
         * a null check, and the loop reads the activity's fields from the background thread.
         */
        Audio106975 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Check each file to see if it has been cached or not
                boolean useCache = NetworkUtils.isCacheEnabled();
                boolean queuingEnabled = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, an empty AudioItem stands in for
                    // its current item, so no row of this list matches it.
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isPlaying = item.matches(serviceItem);
                            // A record flagged as cached loses the flag when caching is off or its
                            // file is missing. A DOWNLOADED record without the flag gets the flag
                            // when the file exists, or goes back to NONE when it does not. Both
                            // cases ask for a list refresh.
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean validFile = useCache && activity.isCachedFileValid(cacheItem.fileName);
                                    if (!validFile)
                                    {
                                        // Remove from cache
                                        activity.cacheService.setItemFlag(url, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean validFile = useCache && activity.isCachedFileValid(cacheItem.fileName);
                                    if (validFile)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (queuingEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isPlaying))
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays it, and PAUSED while it is paused. A stopped service leaves
                            // the mark alone.
                            if (isPlayingThisPlaylist && isPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a running service only the cached files can be checked
                    int length = activity.playlist.size();

                    for (int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean validFile = useCache && activity.isCachedFileValid(cacheItem.fileName);
                                    if (!validFile)
                                    {
                                        // Remove from cache
                                        activity.cacheService.setItemFlag(url, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean validFile = useCache && activity.isCachedFileValid(cacheItem.fileName);
                                    if (validFile)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean needRefresh)
        {
            // The list is redrawn only for a run that finished uncancelled and changed something,
            // and only while the view still exists.
            if (!isCancelled() && needRefresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Private Methods
    // ----------------------------------------------------------------------
    private String getRingtoneTypeLabel(int type)
    {
        // Maps a RingtoneManager type to its label for toasts; any other type throws
        // IllegalArgumentException.
        int resid;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resid = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_ALARM:
            resid = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resid = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resid);
    }

    /**
     * Builds share text from the item. With a title, album, artist and year follow in brackets in
     * that order, skipping empty ones. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)". For streams, a space and the URI are appended. Without a title
     * the URI alone is used, and the result is always formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist) title = title + ", " + artist;
                        if (hasYear) title = title + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasYear) title = title + ", " + year;
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isStream())
                {
                    if (title.length() > 0) title = title + " ";
                    title = title + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void setAsRingtone(int position, int type)
    {
        // External storage must be mounted before any other check; otherwise the toast names the
        // type that could not be set.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    // Live streams are refused with a toast naming the sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean hasPhoneService = hasPhoneService();
                        // Setting a ringtone needs telephony, but notification and alarm sounds
                        // are allowed on devices without a phone radio.
                        if (hasPhoneService || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // SetRingtoneService does the work. It receives the item, the
                            // playlist's asset folder and the RingtoneManager type; its broadcasts
                            // go to SetRingtoneReceiver.
                            Intent svcIntent = new Intent(this, SetRingtoneService.class);
                            svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                            svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(svcIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            return true;
        }
    }

    private void expandPlaylist()
    {
        // The application context is used so the manager service does not hold a reference to this
        // activity.
        Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106975_PlaylistManager.class);

        // The playlist is built without resources, so it carries only the key, modes and class
        // name. It is placed in the manager's static holder for the service to fill from the four
        // arrays passed below. The service then saves the result to the JSON file and answers with
        // PLAYLIST_EXPANDED or ERROR, either of which stops the spinner.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio106975/playlist_520699_57219_106975";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist plist = expander.build();
        Audio106975_PlaylistManager.setCurrentPlaylist(plist);

        svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106975_track_files);
        svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106975_track_titles);
        svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106975_track_descriptions);
        svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106975_track_types);
        svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106975_playlist.json");
        svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        showRefreshIndicator();
    }

    /**
     * Asks the manager to read the JSON file with a maximum age in milliseconds; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Example: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.action.LOAD", null, this, Audio106975_PlaylistManager.class);
        svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106975_playlist.json");
        svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);
    }

    private void savePlaylist()
    {
        // The static holder is set before the service starts, so the service writes this
        // activity's current playlist object.
        Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.action.SAVE", null, this, Audio106975_PlaylistManager.class);
        svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106975_playlist.json");
        Audio106975_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * A fixed, named preference file holds the shuffle and repeat modes, whereas list position and
     * player state go to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION),
     * together with the playlist's player state and current index. commit writes synchronously, so
     * the values are on disk before onPause returns.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Enum.valueOf never returns null and throws on an unknown name, so the fallbacks below run
     * only if getSharedPreferences returns null. In that case the playlist's mode is used, then
     * the service's mode, then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode locMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            locMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (locMode == null)
        {
            if (playlist != null)
            {
                locMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                locMode = audioService.getShuffleMode();
            }
            else
            {
                locMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return locMode;
    }

    private RepeatMode getRepeatMode()
    {
        // Same lookup order as getPlaylistMode: stored value, then playlist, then service, then
        // OFF. valueOf throws if the stored name is not a RepeatMode.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the saved row and, when both playlist and service exist, consumes pending
     * auto-play with the same doPlay rule as onServiceConnected.
     */
    void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106975);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist existingPlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.matches(existingPlaylist);
                boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist);
                if (doPlay)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist existingPlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.matches(existingPlaylist);
                boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist);
                if (doPlay)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are live only while the service plays this playlist; otherwise the else
            // branch resets everything to the idle state.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached yet, nothing has
                    // been shown, or the placeholder is showing, so error text and other messages
                    // stay visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String text = "0:00";
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                    duration = audioService.getDuration();
                    text = "0:00";
                    // A duration of -1 leaves the total label at "0:00".
                    if (duration != -1)
                    {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(text);
                    // Starts the one-second progress loop. Each call while playing posts another
                    // copy of the runnable.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count. The service seeks only while this playlist is
                        // active, but the label always follows the thumb.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist() == true)
                            {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recyclerView is set in onCreate before any call can reach here, so it is not
                // null-checked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button is shown only when the service is playing this playlist; a true
        // isPlaying for another list still shows play.
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
     * the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up on first use and cached. onStop clears trackTitleView and seekBar,
        // but this field keeps its reference.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Resets bar and label only; the maximum and total time are left as they were.
     */
    private void resetProgress()
    {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * False when either the service or the playlist is missing; otherwise Playlist.matches
     * decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCachedFileValid(String filename)
    {
        // A record counts as valid only with a bound cache service, a non-empty file name and an
        // existing file at the service's path.
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getFilePath(filename)).exists();
    }

    // Hands the given playlist to the service, keeping the track that the service is currently on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no existing service playlist, the new one is handed over as is. Otherwise
        // Playlist.prepare runs first. When the service's list equals the playlist field, the
        // index work is skipped. When the service's list does not match the new one, the method
        // returns without touching the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null)
            {
                Playlist.prepare();
                if (!existingPlaylist.isEqualTo((Object) playlist))
                {
                    if (!existingPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Preserve the current index
                    int currIndex = existingPlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the item is searched for in the new list, first as an
                    // item and then by URI. The index is applied only when the new list accepts it
                    // as valid.
                    if (currIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currIndex), audioService.getCurrentItem()))
                    {
                        // The indexes have probably changed, so we need to check
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null)
                        {
                            currIndex = newPlaylist.indexOf(currItem);
                            if (currIndex == -1)
                            {
                                // Try finding it by URL
                                currIndex = newPlaylist.indexOfUri(currItem.uri);
                            }
                        }
                        else
                        {
                            currIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currIndex))
                    {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }
                // The service's player state is copied onto the new playlist whenever the service
                // already had one.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // A zero start position means the handover does not seek within the current track.
            audioService.startPosition = 0;
        }
    }

    /**
     * Both indicators come from the stored modes, not from the playlist, so they match what the
     * option menu shows.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio106975_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // ----------------------------------------------------------------------
    // Protected Methods: Event Handlers
    // ----------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if the permission is now granted, the saved
        // ringtone request is retried; otherwise the pending request is dropped. Other request
        // codes go straight to the base class.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestRingtoneSet(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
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

    /**
     * Handler for the player buttons and the two mode indicators, all registered in onCreate.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index, or 0 when there is no playlist. If the service is not connected
                // yet, the click does nothing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                startService(svcIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // While this playlist is not the one playing, previous and next only move the local
            // selection and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist() == true)
            {
                Intent svcIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist() == true)
            {
                Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            boolean isSequential = getPlaylistMode() == ShuffleMode.SEQUENTIAL;
            ShuffleMode newShuffleMode = (isSequential) ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
            setPlaylistMode(newShuffleMode, (isSequential) ?
                getString(R.string.audio_shuffle_is_on) :
                getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            RepeatMode repeatMode = this.getRepeatMode();

            switch (repeatMode)
            {
            case OFF:
                repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;

            case ALL_TRACKS:
                repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;

            case ONE_TRACK:
                repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as NO_POSITION are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the controls and list and restores saved state. It then chooses how the playlist is
     * obtained: direct build, manager load, or wait for a manager that is already busy. Binding
     * and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio106975_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The music controls are inflated into the stub. NO_ID keeps the id declared in the
            // inflated layout instead of giving the view a new one.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Later code uses recyclerView without null checks, so the layout must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending = false;
        // Restores the Track Info state so a dialog that was open or loading reappears with the
        // same content and scroll position.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the current pending item if applicable
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was running, which also counts as Track Info
            // pending.
            if (pendingItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 applies only to a fresh launch; a relaunch from the playback
        // notification must not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is started. Its result
        // arrives by broadcast once onStart registers the receiver.
        if (Audio106975_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio106975_track_types, R.array.Audio106975_track_files);
            if (playlistExpandable)
            {
                // The normal maximum age is 24 hours. When a Track Info dialog is showing or
                // pending, 0 is passed instead.
                long expirationTime = (!showingTrackInfo && !trackInfoPending) ?
                    (24 * 60 * 60 * 1000L) : 0L; // 24 hours in milliseconds
                needRefresh = true;
                loadPlaylist(expirationTime);
            }
            else
            {
                // Resources that need no expansion are turned into the playlist synchronously, and
                // the list is filled at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio106975/playlist_520699_57219_106975";
                PlaylistExpander resources = expander.withResources(this,
                    R.array.Audio106975_track_files,
                    R.array.Audio106975_track_titles,
                    R.array.Audio106975_track_descriptions,
                    R.array.Audio106975_track_types);
                resources.source = PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = getRepeatMode();
                resources.className = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        }
        else
        {
            // needRefresh and playlistExpandable are computed only on a fresh create; after
            // recreation the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio106975_track_types, R.array.Audio106975_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio106975_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive the colours from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The scroll position is read only while the dialog is visible. Otherwise the last stored
        // trackInfoScrollY is not written to the bundle, and the restore reads its default of 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Persist whether or not the "Track Info" dialog is visible
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the "Track Info" dialog is visible, then remember the scroll position
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Persist the track information
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed by the manager's
     * last status: EXPANDED triggers a new expansion, SAVED a load with the 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio106975_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L); // 24 hours in milliseconds
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The visible row and playlist state are saved here so refreshList can restore them after
        // recreation.
        savePreferences();
        retainedInstance = false;
    }

    /**
     * Binds to the audio service and registers the three receivers. Each step is guarded so that a
     * second onStart without an onStop in between does not bind or register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Determine the player type that we will use
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if required
        if (serviceBound == false && serviceBinding == false)
        {
            serviceBinding = true;
            // Binding with START and BIND_AUTO_CREATE creates the service if needed;
            // onServiceConnected finishes the setup.
            Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(
                audioServiceReceiver,
                filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(
                setRingtoneReceiver,
                filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106975.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(
                playlistManagerReceiver,
                filter);
        }

        // Shows the idle state until the service connects and refreshes it again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio106975_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound == true)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; stopping the blink
        // and spinner leaves the label visible and the menu item collapsed.
        trackTitleView = null;
        seekBar = null;
        stopBlink();
        hideRefreshIndicator();
    }

    /**
     * A current colour of -1 leaves the controls' background unchanged; the secondary colour
     * always becomes the theme colour for the icons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int currentColor, int secondaryColor)
    {
        if (currentColor != -1)
        {
            toolbarColor = currentColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyTheme(secondaryColor);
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
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array resource.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return (parentChecker.isReachable(this, "material"));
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

    // ----------------------------------------------------------------------
    // Private Classes: Task Completed Event Handlers
    // ----------------------------------------------------------------------
    private class AssetFailureRunnable
    implements Runnable
    {
        /**
         * Holds the activity only weakly, so a runnable posted on the handler does not keep a
         * destroyed activity alive. It closes the progress dialog and shows the dialog with empty
         * info after an asset could not be opened.
         */
        WeakReference<Audio106975> contextRef;
        AudioItem item;

        AssetFailureRunnable(Audio106975 context, AudioItem mediaItem)
        {
            contextRef = new WeakReference<Audio106975>(context);
            item = mediaItem;
        }

        @Override
        public void run()
        {
            Audio106975 context = contextRef.get();
            if (context != null)
            {
                context.removeDialog(DIALOG_GETTING_TRACK_INFO);
                context.showTrackInfo(item, TrackInfo2.empty());
            }
        }
    }

    /**
     * Closes the progress dialog when onPrepareDialog found no pending item to fetch; the activity
     * is held weakly as above.
     */
    private class NoPendingItemRunnable
    implements Runnable
    {
        WeakReference<Audio106975> contextRef;

        NoPendingItemRunnable(Audio106975 context)
        {
            contextRef = new WeakReference<Audio106975>(context);
        }

        @Override
        public void run()
        {
            Audio106975 context = contextRef.get();
            if (context != null)
            {
                context.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * Receives the result of MetadataFetchTask for a live stream. An error callback does nothing;
     * a result callback always ends in showTrackInfo.
     */
    private class TrackInfoCallback
    implements MetadataFetchTask.DownloadListener
    {
        WeakReference<Audio106975> contextRef;
        AudioItem item;

        TrackInfoCallback(Audio106975 context, AudioItem mediaItem)
        {
            contextRef = new WeakReference<Audio106975>(context);
            item = mediaItem;
        }

        @Override
        public void onError(String badUrl, int code)
        {
        }

        @Override
        public void onTrackInfo(TrackInfo2 trackInfo)
        {
            Audio106975 context = contextRef.get();
            if (context != null)
            {
                // Remember the stream that had no track information
                if (trackInfo == null || trackInfo == TrackInfo2.empty())
                {
                    // A null or empty result records the stream's URI, so the next request for it
                    // skips the network and shows empty info at once.
                    context.lastBadHtml = item.uri;
                }
                context.showTrackInfo(item, trackInfo);
            }
        }
    }

    // ----------------------------------------------------------------------
    // Private Methods
    // ----------------------------------------------------------------------
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Task state is cleared immediately, and the dialog work is posted to the handler so it
        // runs on the main thread even when the caller is a background callback.
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // With stream metadata, the song title is added under the item title after a blank line.
        // Example: "Station" and "Song" give "Station", two line separators, then "Song". The
        // statistics block lists status, current and unique listeners, peak, maximum and bitrate.
        // Artist, album and year are always blanked here, so those dialog sections stay hidden.
        String newShoutcast;
        if (info != null && info != TrackInfo2.empty())
        {
            String lineFeed = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder(getString((info.status != 0) ?
                R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineFeed);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(lineFeed);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(lineFeed);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(lineFeed);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            newShoutcast = sb.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            newShoutcast = "";
        }

        trackInfoShoutcast = newShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void cancelTasks()
    {
        // Cancels the fetch in progress, if any, and forgets the pending item; onDestroy calls it.
        TrackInfoTask lastTask = currentTask;
        if (lastTask != null)
        {
            lastTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
    }

    private boolean isNewHtml(String newHtml)
    {
        // False for null, or for the URI that last returned empty metadata.
        return newHtml != null && newHtml.equals(lastBadHtml) == false;
    }

    private void showRefreshIndicator()
    {
        // Without a refresh menu item, only the wish is recorded; onCreateOptionsMenu starts the
        // spinner when it builds the item.
        boolean pending = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    void hideRefreshIndicator()
    {
        // Always clears the pending wish, even when the menu item does not exist.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, stores the
     * mode and shows the message when one is given. The menu paths pass null and get no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setPlaylistMode(ShuffleMode locMode, String message)
    {
        // Choosing SHUFFLE reshuffles the local playlist every time, even if it was already
        // shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = locMode;
            if (locMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = locMode;
            if (locMode == ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled separately only when its order differs from the
                // local one. When it is the same playlist object or already in the same order, it
                // is not shuffled a second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(locMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", locMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // ----------------------------------------------------------------------
    // Private Methods: Context Menu Methods
    // ----------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, int viewId)
    {
        // The row position is used as the menu item id so onContextItemSelected gets it back from
        // getItemId. Invalid positions give an empty menu.
        if (playlist != null && playlist.isValidIndex(viewId))
        {
            AudioItem item = playlist.getItem(viewId);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, viewId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone, notification, alarm and share entries depend on their enabled flags; the
            // ringtone entry also needs telephony.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(CONTEXT_MENU_RINGTONE, viewId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION, viewId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_ALARM, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_SHARE, viewId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Positions arrive as item ids and actions as group ids; NO_POSITION passes the item to
        // the base class.
        int viewId = menuItem.getItemId();
        if (viewId != RecyclerView.NO_POSITION)
        {
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
            case CONTEXT_MENU_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null)
                        {
                            // The fetch is not started here: showing the progress dialog calls
                            // onPrepareDialog, which reads pendingItem and picks the task.
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE:
                // Each sound type first needs write-settings access. Without it the request is
                // parked and the user is asked; with it the storage-permission step follows.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSet(REQUEST_SET_RINGTONE, viewId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, viewId);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSet(REQUEST_SET_NOTIFICATION_SOUND, viewId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, viewId);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSet(REQUEST_SET_ALARM_SOUND, viewId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, viewId);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled)
                {
                    // Share the audio item
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null)
                        {
                            // Share text is built from the selected row, falling back to the app
                            // name when the text is empty.
                            String msgText = buildNowPlayingText(item);
                            if (msgText.length() == 0)
                            {
                                String shareName = AppUtils.getAppName(this, appNameResId);
                                msgText = getString(R.string.listening_to, shareName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msgText);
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
                    }
                }
                break;

            // Downloads the track and plays it when the download finishes. The cache service
            // receives a PendingIntent for the audio service's PLAY action that carries the row
            // index, playlist id, manager prefix, title and a nested PendingIntent that reloads
            // the playlist JSON.
            case 11: // play item
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents that differ only in extras would otherwise be
                            // matched and reused by the system.
                            int autoPlayRequestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title = item.title;

                            Intent autoPlayIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", viewId);
                            autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                            if (list != null) autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", list.id);
                            autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio106975_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);

                            Intent loadPlaylistIntent = Audio106975_PlaylistManager.createLoadIntent(this, "Audio106975_playlist.json");
                            autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                loadPlaylistIntent,
                                0));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                autoPlayRequestCode,
                                autoPlayIntent,
                                0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise an
                                // equivalent DOWNLOAD intent with AUTOPLAY true is sent.
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
                                    svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(svcIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Plain download without auto-play, again only for downloadable items that are not
            // live streams.
            case 12: // download item
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri);
                            }
                            else
                            {
                                Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
                                svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection is ignored.
            case 13: // cancel download
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15: // item list play
                playTrack(viewId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: // pause
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;

            // Restart seeks to 0 and stores zero progress when the row is the current track. For
            // any other row, only the stored progress is reset, and only when the cache service is
            // bound.
            case 18: // restart
                {
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.updateProgress(playlist.getUri(viewId), 0);
                            }
                            needRefresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(viewId), 0);
                            needRefresh = true;
                        }
                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: // delete downloaded file
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(item.uri);
                            }
                            else
                            {
                                Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
                                startService(svcIntent);
                            }
                        }
                    }
                }
                break;

            // Returning true below marks every handled group as consumed; unknown groups go to the
            // base class.
            default:
                return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    private void requestWriteSettingsPermission(final int requestType, final int position)
    {
        // The request is parked before the dialog opens so onActivityResult can resume it after
        // the settings screen.
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // showConfirmDialog uses this one listener for both buttons, so only
                // BUTTON_POSITIVE opens the settings page; negative or back clears the pending
                // request.
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        boolean result;

        // Write-settings access needs a runtime check only from API 23 on; earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Second step: storage permission. Without it, either a rationale dialog or the system request
     * follows, using the request type as request code so onRequestPermissionsResult can pick the
     * sound type. With it, the sound is set at once and the pending request is cleared.
     */
    private void requestRingtoneSet(final int requestType, final int position)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio106975.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestType);
            return;
        }

        // We already have permission, so set the ringtone/notification sound/alarm sound now
        switch (requestType)
        {
        case REQUEST_SET_RINGTONE:
            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_SET_ALARM_SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        // The request code is the sound type; the row comes from pendingTrackIndex. Both pending
        // fields are cleared afterwards in every case.
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    // ----------------------------------------------------------------------
    // Private Methods: Private Utility Methods
    // ----------------------------------------------------------------------
    private void updateShuffleIndicator(ShuffleMode locMode)
    {
        // SHUFFLE only recolours the current drawable. SEQUENTIAL and any other mode reset the
        // drawable and use the inactive colour.
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            switch (locMode)
            {
            case SHUFFLE:
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                view.setImageDrawable(drawable);
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                view.setImageDrawable(drawable);
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        // ONE_TRACK uses its own drawable. ALL_TRACKS ends with the active SRC_IN filter, which
        // replaces the colorPrimary filter set on the line before it.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void applyTheme(int themeColor)
    {
        // With -1, the active colour is the toolbar theme's primary colour. When that theme
        // attribute is missing (0), activeColor keeps its previous value.
        if (themeColor == -1)
        {
            int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0)
            {
                Context styleColor = ThemeUtils.getThemedContext(this, attrId);
                themeColor = ThemeUtils.getPrimaryColor(styleColor);
                activeColor = themeColor;
            }
        }
        else
        {
            activeColor = themeColor;
        }

        // Set inactive color
        inactiveColor = activeColor;
        int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0)
        {
            Context styleColor = ThemeUtils.getThemedContext(this, attrId);
            inactiveColor = ThemeUtils.getSecondaryColor(styleColor, activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // These locals shadow the cached view fields, which are neither read nor changed here.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Empty or null messages are skipped; the single toast's text is replaced and it is shown
     * again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Selects the row in the playlist and, when the adapter has an item there and the service is
     * connected, asks the service to play that index. trackTitleView is cleared so the next title
     * update looks the view up again.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", position);
            startService(svcIntent);
            trackTitleView = null;
            // When not yet bound, the play intent is reused for binding, and onServiceConnected
            // then refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    void stopBlink()
    {
        // The blinker is stopped only once currentTimeView has been looked up, and the label is
        // then forced visible.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ----------------------------------------------------------------------
    // Protected Methods
    // ----------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is kept only when showShareOption is true. The refresh item is kept only
        // for playlists that need refresh, and any spinner requested before the menu existed is
        // started here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption)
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
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshIndicator();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = true;

        switch (menuItem.getItemId())
        {
        case R.id.share:
            {
                // When the service has a track, its now-playing text is used, unless it is the
                // no_track placeholder, followed by the URI for streams. Otherwise the playlist's
                // current item is used; the app name is the last fallback.
                String statusText = "";
                String prefix = "";
                AudioItem item = null;
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0)
                    {
                        if (nowPlaying.equals(getString(R.string.no_track)) == false)
                        {
                            statusText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    item = audioService.getCurrentItem();
                    if (item != null && item.isStream())
                    {
                        if (statusText.length() > 0) prefix = " ";
                        statusText = statusText + prefix + item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    item = playlist.getCurrentItem();
                    statusText = buildNowPlayingText(item);
                }
                if (statusText.length() == 0)
                {
                    String shareName = AppUtils.getAppName(this, appNameResId);
                    statusText = getString(R.string.listening_to, shareName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) setRepeatMode(RepeatMode.OFF, null);
            else handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) setRepeatMode(RepeatMode.ONE_TRACK, null);
            else handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) setRepeatMode(RepeatMode.ALL_TRACKS, null);
            else handled = false;
            break;

        // The shuffle items change the mode but leave handled false, so the base class also
        // receives them.
        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio106975.this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        // Saves the visible row first so refreshList can scroll back after the expanded list
        // arrives.
        case R.id.refresh:
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
            break;
        }

        if (handled == false)
        {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch (dialogId)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both closing paths clear showingTrackInfo so a recreated activity does
                        // not reopen the dialog.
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
                }).create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog cancels the running fetch and removes the
                    // dialog so it is created fresh next time.
                    if (currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        Audio106975.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        // Pending fetches are cancelled before the service reference is dropped.
        cancelTasks();
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
        case DIALOG_TRACK_INFO:
            // Fills the dialog from the trackInfo fields on every show. Each section's heading,
            // rule and text are hidden when its value is empty, and an empty title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }

                View headingText = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingText != null) headingText.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingText != null) headingText.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                headingText = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingText != null) headingText.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingText != null) headingText.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                headingText = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingText != null) headingText.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingText != null) headingText.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingText != null) headingText.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingText != null) headingText.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                headingText = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingText != null) headingText.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only in the description branch, and
                        // after layout via post, because scrollTo before layout has no content to
                        // scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (headingText != null) headingText.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            {
                // Showing the progress dialog starts the fetch. Live streams use MetadataFetchTask
                // unless the URI last returned nothing, in which case empty info is shown at once.
                // Assets are opened through AssetManager with the playlist folder prefixed, and
                // other items use UrlMetadataTask.
                AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            MetadataFetchTask.DownloadListener callback = new TrackInfoCallback(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingItem = item;

                    TrackInfoListener callback = new Audio106975TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try
                        {
                            String assetFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                assetFile = folder + "/" + assetFile;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the task state and posts the failure
                            // runnable, which shows the dialog with empty info.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new AssetFailureRunnable(Audio106975.this, item));
                        }
                    }
                    else
                    {
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    // With no pending item, for example after the fetch finished or was cancelled,
                    // the progress dialog is removed on the next handler turn.
                    if (handler != null) handler.post(new NoPendingItemRunnable(Audio106975.this));
                }
            }
            break;

        default:
            break;
        }
    }

    // ----------------------------------------------------------------------
    // Public Methods: Event Handlers
    // ----------------------------------------------------------------------
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad into the same container as in onCreate.
        AdHelper.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens; unknown repeat modes check OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode locMode = getPlaylistMode();
                int menuId = locMode == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuId);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                int menuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
