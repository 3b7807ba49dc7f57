/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloaded copies, and mirrors the player in a control
 * bar with play/pause, a seek bar, times, a title and shuffle/repeat indicators. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded and expanded by
 * Audio106968_PlaylistManager, which answers through local broadcasts. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so live UI updates
 * arrive only between those two calls. Service broadcasts are acted on only while the service
 * plays a playlist that matches this one. Row context menus open track info, set ringtones after
 * permission checks, share, and manage cached downloads, while shuffle and repeat modes persist in
 * a named preference file.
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
 * Serves as the click listener for the control-bar buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows; refreshList passes this activity in all three roles when it
 * creates the adapter.
 */
public class Audio106968 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;

    /**
     * Static, so one checker is shared by every instance; it is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once, and
     * the share paths use it for the fallback "listening to" text.
     */
    int appLabelRes = -1;

    // The track we are waiting for info on
    AudioItem pendingItem;

    // Broadcast receiver to receive broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * LocalBroadcastManager delivers on the main thread, so the views can be touched directly.
         * The intent's action selects one branch; a TRACK_CHANGED broadcast, which onStart also
         * registers, matches none of them and changes nothing here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Ignore broadcasts if we aren't playing the current playlist
            if (!isPlayingCurrent())
                return;

            // The service reports a player-state change; the branch refreshes the controls and
            // then redraws the list so row indicators follow the new state.
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlayerState constant, because
                // Enum.valueOf throws when the name is missing or unknown.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // A new track is loading, so the title takes the service's now-playing text
                    // and the time display restarts at 0:00. updatePlayPauseButtons(true) shows
                    // the pause button, because the isPlayingCurrent guard above has already
                    // passed.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // The seek bar field is nulled in onStop, so it is looked up again before it
                    // is reset to zero.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Only a real title or message is blanked; a "no track" text stays. For
                        // example, "Song A" becomes "" while the "no track" string is left as it
                        // is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updateMusicControls re-reads the duration and position and starts the
                    // one-second progress loop, and resetBlink keeps the time label steadily
                    // visible.
                    case Playing:
                        playingRefreshEnabled();
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // While paused the pause button is hidden and the current-time label blinks
                    // until resetBlink stops the timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so every state change redraws the whole list.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // POSITION_CHANGED carries the new playback position in the SEEK_POSITION extra, which
            // defaults to 0 when absent; both the bar and the time label take it.
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                    return;
                }
                // This branch runs only when onStop has cleared the seek bar, and nothing visible
                // changes then.
                seekTraceEnabled();
                return;
            }

            // Updates the title from the service's now-playing text, and substitutes the "no
            // track" string when that text is null or empty.
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                nowPlayingEnabled();
                String title = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    // While the service is stopped, a real title that is currently shown is
                    // replaced by an empty string rather than by the new text.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
                return;
            }


            // An error message replaces the title. Because it is stored in statusText,
            // updateMusicControls keeps showing it instead of the now-playing text.
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
                return;
            }
        }
    }

    // Broadcast receiver to receive broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            cacheStatusEnabled();
        }
    }

    // Broadcast receiver to receive broadcasts from the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                //noinspection ResultOfMethodCallIgnored
                "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Track to play once the service is bound
    private int autoPlayTrack = -1;

    // Spinning progress icon
    private MenuItem refreshItem;

    // When true, start progress animation when action ready
    private boolean progressPending;

    // When true, need option to refresh the list
    private boolean needRefreshAction;

    // Cached files service
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection's callbacks and mirrors whether cacheService is usable.
     */
    private boolean cacheBound;

    // When true, play track as soon as the list is refreshed
    private boolean autoPlayPending;

    // The request code of the pending ringtone request
    private int pendingRequestCode = -1;

    // The index of the item in the list when updating the ringtone
    private int pendingRequestIndex = -1;

    // True while the activity is retained for a configuration change
    private boolean retainedForConfigChange;
    /**
     * True when the track resources must be expanded by the playlist manager. It is saved across
     * recreation and decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Cancelled and released in onStop, so any background cache pass ends with the visible
     * lifetime.
     */
    private CacheSyncTask cacheTask;

    // The items currently being displayed
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the track info dialog (id 2) is meant to be shown; the OK and cancel handlers
     * clear it, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and filled on each onPrepareDialog(2); it stays null until
     * that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings feed the dialog's sections; a null or empty value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Volatile because it may be read away from the main thread. When an item's URI equals it, the
     * live-stream info fetch is skipped and empty info is shown; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // The text of the current track that is playing
    private String statusText;

    /**
     * These views are looked up lazily and cached; onStop nulls trackTitleView and seekBar so they
     * are found again on the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Obtained in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A single Toast is reused, so rapid mode toggles replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    private int toolbarColor;     // This theme's toolbar background color
    /**
     * Replaced by applyThemeColors during onCreate, and again whenever onToolbarSwatchReady
     * supplies a body color.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from accentColor.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not bind a second time while a bind is
     * still pending; onStop resets it after unbinding.
     */
    private boolean bindRequested = false;

    // Managed flags to set or clear MenuItem visible value.
    private boolean ringtoneEnabled = false;
    /**
     * Each flag gates its context-menu entry in onCreateContextMenu and the matching action in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    // Managed flag indicating whether MenuItem "Share ..." is currently visible.
    private boolean shareVisible = false;

    // When true, toggle visibility of the current time
    private boolean blinkVisible = false;

    // Used to blink the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {

        // Each tick flips the current-time label between visible and invisible, then inverts
        // blinkVisible so the next tick does the opposite.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Used for notifying the main thread
    private final Handler handler = new Handler();

    // Used for detecting rotation
    private int lastRotation = -1;

    // "Get track info" task
    TrackInfoTask currentTask;

    // Updates the seek bar every second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Runs on the main thread through seekBar.postDelayed. It reschedules itself only while
        // the service reports playing, so the loop ends by itself after a pause or stop.
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
            {
                seekTraceEnabled();
                return;
            }

            int position = audioService.getCurrentPosition();
            // -1 means the service has no position yet; the label then shows 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Posts the next update one second (1000 ms) later.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    // Audio service
    private AudioService audioService;

    // Broadcast receiver to receive broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver to receive broadcasts from the set ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast receiver to receive broadcasts from the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Connection object used to bind to the audio service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Binding completes here. The playlist is reconciled with the service, any pending
        // auto-play is run, and the shuffle and repeat indicators are redrawn from the stored
        // preferences.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service object out of the binder's serviceRef; it may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateMusicControls();
            seekTraceEnabled();

            // When the service is already paused on this playlist, the time label starts blinking
            // at once.
            if (audioService != null)
            {
                if (isPlayingCurrent())
                    if (audioService.getState() == AudioService.PlayerState.Paused)
                        if (blinkTimer != null)
                            blinkTimer.start();
            }

            // Reconciles the two playlists, and only when both the service and a local playlist
            // exist.
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(cacheStatusEnabled());
                }
                else
                {
                    // When both describe the same tracks, the activity adopts the service's copy,
                    // so the current index and shuffle order are shared and the adapter shows that
                    // copy.
                    if (playlist.matches(svcPlaylist))
                    {
                        // Use the service's copy of this playlist
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(cacheStatusEnabled());
                        cacheStatusEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }
                cacheStatusEnabled();

                // Start playing the track
                boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist());
                // An explicit track from the launching intent wins over autoPlayPending. Playback
                // starts only if the service is stopped, or is paused on another playlist, so
                // ongoing listening is never interrupted. Example: with autoPlayTrack=3 and the
                // service paused on this playlist, nothing plays, yet both flags are cleared.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && isPlayingCurrent == false))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && isPlayingCurrent == false))
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Modes come from the preference file, so the indicators match what the menu and the
            // toggles last stored.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // Connections object used to bind to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the cache service at the shared cache file, then has it merge in and delete the
        // per-activity cache file.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio106968_cache.dat");
            cacheStatusEnabled();
        }

        // Drops the loader along with the connection, since both depend on the cache service.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistLoader = null;
            cacheStatusEnabled();
        }
    };

    /**
     * Set up once in onCreate; many methods read its adapter to redraw rows after state changes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Fixed switches; most callers ignore the result
    private static boolean seekTraceEnabled()
    {
        return false;
    }

    private static boolean cacheStatusEnabled()
    {
        return false;
    }

    private static boolean playingRefreshEnabled()
    {
        return true;
    }

    private static boolean nowPlayingEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The share action is kept only when shareVisible is true, and refresh only when
     * needRefreshAction is true. The refresh item is kept in refreshItem so that
     * startRefreshAnimation can expand it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shows share as an always-visible toolbar icon.
        if (shareVisible)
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

        // A spinner requested before the menu existed (progressPending) starts now that the
        // refresh item is available.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked radio items always follow the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Example: a stored SHUFFLE mode checks shuffle_mode_on, and SEQUENTIAL checks
                // shuffle_mode_off.
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // repeat_mode_off.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that are not handled go to the superclass; handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Always shows a toast, whatever the player state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list scroll position first, then asks the playlist manager to expand
            // again, which also starts the refresh spinner.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices need a loaded playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Builds the share text. With a track loaded in the service it is "listening to
            // <title>", plus the URI for streams; otherwise the playlist's current item is used,
            // and finally the app name.
            case R.id.share:
            {
                String text = "";
                // hasTrack guards getNowPlayingText and getCurrentItem; the "no track" placeholder
                // is never shared as a title.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isStream())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service has no track and this playlist has a current
                    // index.
                    text = buildTitle(playlist.getCurrentItem());
                }
                // Fallback so that the shared text is never empty.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelRes));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes to the service as an intent carrying its own stop action.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Lets the base activity handle items such as home navigation.
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * If the menu has not been built yet, the request is remembered in progressPending;
     * onCreateOptionsMenu runs it later, and onSaveInstanceState keeps it across recreation.
     */
    void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending too, so a deferred spinner does not appear once the menu is built.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * bg == -1 means no toolbar color is known, so the control bar keeps its own background. body
     * is passed on, and -1 there makes applyThemeColors read the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int body)
    {
        // The color is kept in toolbarColor and painted behind the music controls.
        if (bg != -1)
        {
            // Store toolbar background color for later reference
            toolbarColor = bg;
            LinearLayout buttons = (LinearLayout)findViewById(R.id.music_controls);
            if (buttons != null)
                buttons.setBackgroundColor(toolbarColor);
        }
        // Re-tints the control bar with the body color whenever the swatch arrives.
        applyThemeColors(body);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Builds the controls, restores the saved state, and then either loads the playlist through
     * the manager or builds it from resources. Playback itself waits for the service binding made
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio106968_activity_title);

        // The controls are inflated into the stub's place; if inflation yields nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID); // So that toolbar ID doesn't
            // collide.
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is wired to onClick only when it exists in the layout.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null)
            buttonPrev.setOnClickListener(this);
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null)
            buttonNext.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The adapter is attached later, in refreshList, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource is resolved once and reused by both share paths.
        if (appLabelRes == -1)
        {
            appLabelRes = AppUtils.getAppNameResId(this);
        }

        boolean autoPlayList = false;

        // Restores the dialog, spinner and playlist flags saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was open or still loading marks the restore as needing the
            // already-saved playlist file.
            autoPlayList = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                autoPlayList = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-displays the last title or error message before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no specific track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only on a fresh launch that did not come from a notification, so
        // recreation and notification taps do not restart playback.
        autoPlayPending = (savedInstanceState == null) &&  (fromNotification == false); // Play current

        // Starts a load only when the manager is not already loading or expanding; otherwise a
        // later broadcast delivers the result.
        if (!Audio106968_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decides whether the four track resource arrays need expansion by the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio106968_track_types,
                    R.array.Audio106968_track_files);

            if (playlistExpandable)
            {
                // Enable the refresh action
                needRefreshAction = true;

                // preferFile chooses the maximum file age: 0 when restoring an open or pending
                // dialog, otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
                boolean preferFile = showingTrackInfo || autoPlayList;
                // The list is filled later, when PlaylistManagerReceiver gets PLAYLIST_LOADED, or
                // PLAYLIST_EXPANDED after a failed load.
                loadPlaylist(preferFile?(0):(24 * 60 * 60 * 1000L));   // Refresh files every day
            }
            else
            {
                // Create the playlist
                final String PLAYLIST_DOWNLOADS_KEY = "Audio106968/" + "playlist_520699_57219_106968";

                // Builds the playlist at once from the file, title, description and type arrays,
                // keyed the same way expandPlaylist keys its empty playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_DOWNLOADS_KEY;
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio106968_track_files,
                        R.array.Audio106968_track_titles,
                        R.array.Audio106968_track_descriptions,
                        R.array.Audio106968_track_types);
                // The stored shuffle and repeat modes are applied before build().
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();

                // With no service bound yet, refreshList stops before its auto-play step;
                // onServiceConnected performs that step instead.
                refreshList(); // The service is not running yet...
            }
        }
        else
        {
            // Load instance data
            if (savedInstanceState == null)
            {
                // Without a saved state the expandable flag is worked out afresh; with one, the
                // restored value stays.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio106968_track_types, R.array.Audio106968_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Detect when the service is expanding the downloads folder
            if (Audio106968_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set the stream to play on the media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure the ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Detect rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is stored in lastRotation; getDefaultDisplay may return null, in which case
        // it stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors take the icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A null name gives false. Example: when lastBadHtml equals "x", "x" gives false and "y" gives
     * true.
     */
    private boolean isDifferentFromLastHtml(String fileName)
    {
        return (fileName == null) ?
                false : (!fileName.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * cache service's path.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Dialog 2 has its views filled from the trackInfo fields; preparing dialog 3 starts the
     * background fetch that will feed dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Returns when the info is no longer meant to be shown or the view was never
                // inflated.
                if (showingTrackInfo == false || trackInfoView == null)
                    return;

                // Falls back to a "no title" string when the title is empty.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                // The artist, album, year, shoutcast and description sections follow one pattern:
                // heading, divider and text become visible when the string is non-empty, and all
                // three become GONE otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is present, since only
                        // that section is long enough to need it.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // Posting runs scrollTo after the pending layout pass, so the saved
                            // offset applies to text that has been measured.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;

            case 3:
                // Copied to a final local so that the branches and the anonymous runnables share
                // one item.
                final AudioItem item = pendingItem;

                // With nothing to fetch, the progress dialog is dismissed through the handler,
                // after this prepare call has returned.
                if (item == null)
                {
                    if (handler != null)
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        dismissDialog(3);
                                    }
                                });

                    return;
                }

                // A live stream is queried with MetadataFetchTask unless its URI equals
                // lastBadHtml; in that case empty info is shown at once.
                if (item.type.isLiveStream())
                {
                    // currentTask is stored so that cancelling the dialog, or onDestroy, can stop
                    // the fetch.
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        // Get info on this stream
                        pendingItem = item;

                        MetadataFetchTask.DownloadListener listener = new Audio106968DownloadListener(this, item);

                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        currentTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }

                    // showTrackInfo with empty info shows just the item's title and description.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;

                // The listener is tied to this activity and item.
                TrackInfoListener listener = new Audio106968TrackInfoListener(this, item);

                // Asset tracks are read through a file descriptor from the APK's assets; other
                // tracks go to UrlMetadataTask.
                if (item.isAsset()) // Android asset
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;

                    try {
                        String assetPath = item.uri;
                        // The playlist folder, when set, is a prefix inside the assets. Example:
                        // folder "music" and URI "a.mp3" open "music/a.mp3".
                        String assetPrefix = playlist != null ? playlist.folder : null;

                        if (assetPrefix != null && !"".equals(assetPrefix))
                            assetPath = assetPrefix + "/" + assetPath;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the pending state is cleared and the
                        // progress dialog is removed on a later handler turn.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                    }
                    return;
                }

                // The remaining case is a URL-based item, whose metadata is read from its URI.
                UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                currentTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                break;
        }
    }

    /**
     * Dialog 2 shows the track info view; dialog 3 is an indeterminate progress dialog whose
     * cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // Create a placeholder view to be filled in after creating dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // The OK button and back-cancel both clear showingTrackInfo, so the dialog is not
                // re-shown after recreation.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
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

            // Cancelling the progress dialog interrupts any running task and removes the dialog so
            // it is rebuilt fresh next time.
            case 3:
                ProgressDialog wait = new ProgressDialog(this);
                wait.setMessage(getString(R.string.getting_track_info));
                wait.setIndeterminate(true);
                // Cancel acts only while a task is recorded; with no task the dialog closes
                // without clearing pendingItem.
                wait.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // cancel(true) may interrupt the task's thread; the references are dropped
                        // at once.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return wait;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * May be called from any thread: the handler was created on the main thread while the activity
     * was being constructed, so the posted block runs there. It fills the trackInfo fields and
     * then shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        currentTask = null;
        this.pendingItem = null;

        // The task and pending item are cleared at once, so a cancel arriving in the meantime
        // finds nothing to stop.
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // Store the info for later
                    if (info != null && info != TrackInfo2.empty()) {
                        // Lines are joined with the platform line separator.
                        String newLine = System.getProperty("line.separator");

                        // Example: item "Radio X" and song "Track Y" give "Radio X", a blank line,
                        // then "Track Y"; an empty song title leaves just "Radio X".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                (item.title + newLine + newLine + info.getSongTitle()) : item.title;

                        // A status of 0 shows the offline string, and any other value shows the
                        // online string.
                        int status = info.status;
                        if (status == 0)
                            status = R.string.metadata_status_offline;
                        else
                            status = R.string.metadata_status_online;
                        // The shoutcast section is built as five lines: status, current and unique
                        // listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = getString(status) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year sections are blanked, so only title, shoutcast and
                    // description sections can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, so onPrepareDialog(2) fills the views
                    // rather than returning early.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
    }

    /**
     * Reloads the ad into the same container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch so that it cannot call back into a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        // Dropping the service reference stops later callbacks from driving it.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettings. If access was
     * granted, the stored request continues through the storage permission check; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // The result code is not used; canWriteSettings re-checks the actual grant.
            if (canWriteSettings() == true)
            {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1)
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestIndex);
            }
            else
            {
                // Denial clears the pending pair so that a later grant cannot replay an old
                // request.
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission requests 1, 2 and 3 correspond to ringtone, notification sound and alarm sound; a
     * grant applies that type to the stored row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        // The pending request is cleared after every result, whether granted or not.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * The request code and row are stored first, because both the permission result and the
     * rationale dialog finish asynchronously. With storage permission already held, the sound is
     * set at once.
     */
    private void checkPermissionAndSetRingtone(final int requestCode, final int index)
    {
        // Code 1 means ringtone, 2 notification sound, and 3 alarm sound; the same numbers serve
        // as permission request codes.
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        // Setting the sound needs external-storage write access.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Without a rationale to show, the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            else
            {
                // With a rationale, the user must confirm before the prompt; a negative answer or
                // a cancel drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter, so it uses
                                        // the same code that onRequestPermissionsResult will
                                        // switch on.
                                        ActivityCompat.requestPermissions(Audio106968.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
            }
        }
        else
        {
            // An unknown code sets nothing, but the pending pair is cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Makes the control bar match the service. If no service is bound or it is playing another
     * playlist, everything resets to zero and "no track"; otherwise the bar, times and title
     * follow the current track, and the seek listener is reinstalled.
     */
    private void updateMusicControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Also runs when onStart has just bound and the service is not yet connected.
            if (audioService == null || !isPlayingCurrent())
            {
                // No track is playing...
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Reset blink
                resetBlink();

                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // Seeking is allowed only while this playlist is the one being played.
            seekBar.setEnabled(true);

            // The bar's maximum is the track duration, so progress values are positions in the
            // same units.
            if (audioService.hasTrack())
            {
                // Update the position
                seekBar.setMax(audioService.getDuration());

                // Update the track title
                if (trackTitleView != null
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    // Leave error messages
                }
                else
                {
                    // A real message already shown, such as an error, is kept; otherwise the
                    // service's now-playing text replaces it.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position yet, which is shown as 0:00.
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String current = TimeFormatter.format(position);
                    setCurrentTime(current);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of -1 also shows 0:00.
                int total = audioService.getDuration();
                String displayText = "0:00";
                if (total != -1)
                    displayText = TimeFormatter.format(total);
                setTotalTime(displayText);

                // Starts the one-second progress loop when the track is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Listen to seek updates
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                // Only user drags seek, and only when this playlist is playing. The time label
                // follows the drag in either case.
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser)
                {
                    if (audioService == null)
                        return;

                    // Programmatic setProgress calls arrive with fromUser false and are ignored
                    // here.
                    if (fromUser)
                    {
                        if (isPlayingCurrent())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            // Shows the pause button only while the service reports playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when the argument is true and this playlist is the one playing;
     * every other case shows the play button. Example: passing true while the service plays
     * another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean hidePauseButton)
    {
        // Playback of another playlist never shows the pause button here.
        boolean playing = ((hidePauseButton == true) && (isPlayingCurrent() == true));

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service is bound, a local playlist exists, and it matches the service's
     * playlist.
     */
    private boolean isPlayingCurrent()
    {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) == true);
    }

    /**
     * Stops the blink and forces the label visible, so a pause that ends mid-blink never leaves it
     * hidden.
     */
    void resetBlink()
    {
        if (blinkTimer == null || currentTimeView == null)
            return;

        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * statusText is updated even when the view is missing, because other methods compare against
     * it to decide whether to keep a message.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Caches the view after the first successful lookup.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Same lazy lookup and cache as setCurrentTime.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Selects the row locally and tells the service to play it. It needs an adapter item and a
     * bound service, otherwise only the local index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The adapter is the source of the item; an index it cannot resolve stops playback from
        // starting.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item == null || audioService == null)
        {
            return;
        }

        // The service gets this playlist with auto-play off and start position 0; the explicit
        // TRACK_INDEX in the intent picks the track.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // Start the service
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        playIntent
                .putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Clear stale view
        trackTitleView = null;

        // If the service is not bound yet, the same intent is used to bind; onServiceConnected
        // then refreshes the controls.
        if (!serviceBound)
        {
            bindRequested = true;
            // Wait for the service to create the player
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateMusicControls();
        }
    }

    /**
     * Shows the current playlist and restores the saved scroll row. With a bound service it then
     * runs the same one-shot auto-play rule as onServiceConnected, consuming autoPlayTrack and
     * autoPlayPending.
     */
    void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; after that only its playlist is swapped.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106968));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // "listIndex" is written by savePosition; 0 scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
        // Without both a playlist and a service, auto-play waits for the next call or for the
        // connection callback.
        if (playlist == null || audioService == null)
            return;

        // An explicit track plays only if the service is stopped, or is paused on another
        // playlist.
        if (autoPlayTrack >= 0)
        {
            boolean isPlayingCurrent = playlist.matches(
                    audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && isPlayingCurrent == false))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else
        {
            // Without a pending flag, neither auto-play path runs.
            if (!autoPlayPending)
                return;

            boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && isPlayingCurrent == false))
            {
                playTrack(0);
            }
        }
        // Clearing the flag here keeps auto-play from running twice.
        autoPlayPending = false;
    }

    /**
     * A named preference file, unlike getPreferences, which is private to this activity class. It
     * holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio106968_activity_title);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * and setRingtone passes only the three types handled here.
     */
    private String getTypeLabel(int type)
    {
        int format;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                format = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                format = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                format = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(format);
    }


    /**
     * Starts SetRingtoneService once external storage is mounted and the row holds a non-live
     * item; a ringtone also requires a phone. Results come back as local broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type)
    {
        // The external-storage check runs first, so an unmounted card rejects every type before
        // the playlist is even looked at.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {   // Cannot set ringtone without working external storage.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            // Retrieve the selected AudioItem.
            AudioItem item = null;

            // An invalid index leaves item null, which leads to the "could not get item" toast.
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);

            if (item != null)
            {
                // Disallow ringtone on live streams
                if (item.type.isLiveStream() == true)
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Disallow ringtone if no phone
                if (isPhoneAvailable() == false && type == RingtoneManager.TYPE_RINGTONE)
                {   // Cannot set ringtone on device without phone
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the service
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The item, its playlist folder and the sound type travel to the service as intent
                // extras.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                // No item
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelListener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as a phone.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Devices without telephony, such as Wi-Fi-only tablets, report PHONE_TYPE_NONE.
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * Before Android 6.0 (API 23) write access is granted at install time, so the result is always
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean canAccess = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canAccess = Settings.System.canWrite(this);
        return canAccess;
    }

    /**
     * Stores the pending request and asks for confirmation. On OK the system write-settings screen
     * for this package opens, and its result comes back to onActivityResult with code 50.
     */
    private void requestWriteSettings(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the string form of Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                // scoped to this package by the package: URI.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Saves what onCreate reads back: pending info fetch, dialog contents and scroll, spinner and
     * refresh flags, and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a non-null pending item is stored, so the restore finds null otherwise.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read only while the dialog is showing; otherwise the key is not written
        // and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                final View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null)
                {
                    trackInfoScrollY = scroll.getScrollY();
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

        // Keeps a spinner requested before the menu existed, so it starts after recreation.
        outState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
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
     * Runs when the activity becomes visible again after a stop, and only for an expandable
     * playlist. It expands again when the manager reports EXPANDED, or reloads within one day
     * (86,400,000 ms) when it reports SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            // Other statuses leave the current playlist in place.
            PlaylistStatus status = Audio106968_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // Same one-day limit as onCreate's default load.
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * The list position is saved on every pause, so onCreate's refreshList can scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list scroll row, and with a playlist also its player state and current track
     * index, in this activity's private preferences.
     */
    private void savePosition()
    {
        if (layoutManager == null)
            return;
        // The first fully visible row is stored, so the restore does not land on a partly hidden
        // row.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1, for an empty list or one with no fully visible row, is stored as 0.
        if (position == -1)
            position = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", position);

                // Store the current playing position
                if (playlist != null)
                {
                    editor.putString(
                            "playerState",
                            playlist.playerState.name());
                    // -1 is stored when the playlist has no current track.
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored; any other row starts
     * playing.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group ID selects the action and its item ID holds the row position;
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || playlist.isValidIndex(position) == false)
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // Group 6 opens track info and is added only for a resolvable item.
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone, matching setRingtone's own check.
        if (ringtoneEnabled == true && isPhoneAvailable() == true)
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);

        if (notificationEnabled == true)
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);

        if (alarmEnabled == true)
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);

        if (shareEnabled == true)
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
    }

    /**
     * The group ID picks the action and the item ID is the playlist row. Groups 14, 15 and
     * "Download and play" break out of the switch to the analytics calls at the end; the others
     * return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int clickedMenuId = item.getItemId();
        // -1 is not a row position, so such items go to the superclass.
        if (clickedMenuId == -1)
            return super.onContextItemSelected(item);

        // Groups 11 to 19 belong to row actions that are not built in onCreateContextMenu.
        int subMenuGroupId = item.getGroupId();
        switch (subMenuGroupId)
        {
            // Storing the entry in pendingItem before showDialog(3) lets onPrepareDialog(3) start
            // the fetch for it.
            case 6:        // "Track info"
                if (playlist != null)
                {
                    AudioItem entry = playlist.getItem(clickedMenuId);
                    if (entry != null)
                    {
                        entry.type.isLiveStream();
                        this.pendingItem = entry;
                        showDialog(3);
                    }
                }
                return true;

            // Write-settings access is checked first; with it, the storage permission check
            // follows, and without it, the system settings screen is requested.
            case 1:
                if (ringtoneEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {   // Ready to set ringtone
                        checkPermissionAndSetRingtone(1, clickedMenuId);
                    }
                    else
                    {   // Request permission to manage system settings and then set ringtone
                        requestWriteSettings(1, clickedMenuId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {   // Ready to set notification sound
                        checkPermissionAndSetRingtone(2, clickedMenuId);
                    }
                    else
                    {   // Request permission to manage system settings and then set notification sound
                        requestWriteSettings(2, clickedMenuId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {   // Ready to set alarm sound
                        checkPermissionAndSetRingtone(3, clickedMenuId);
                    }
                    else
                    {   // Request permission to manage system settings and then set alarm sound
                        requestWriteSettings(3, clickedMenuId);
                    }
                }
                return true;

            // Shares one row's buildTitle text as plain text, with toasts for a missing item or
            // playlist.
            case 4:
                if (shareEnabled == true)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem entry = playlist.getItem(clickedMenuId);
                        if (entry != null)
                        {
                            String title = buildTitle(entry);
                            // Falls back to the app name when the text is empty.
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Builds a play intent for the row and hands it, wrapped as a PendingIntent, to the
            // cache service, which is given it as the auto-play intent for the download. Live
            // streams and items that are not downloadable are skipped.
            case 11:       // Download and play
                if (playlist != null)
                {
                    AudioItem entry = playlist.getItem(clickedMenuId);
                    // Only a stored file can be downloaded, so streams are excluded.
                    if (entry != null && entry.isDownloadable() && !entry.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code, because PendingIntents
                        // with equal intents and equal codes would be merged into one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = entry.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", clickedMenuId);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio106968_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
                        // A PendingIntent for the playlist manager's load action is attached as
                        // PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio106968_PlaylistManager.createLoadIntent(this, "Audio106968_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent leaves nothing for the download to trigger, so an
                        // error toast is shown instead.
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service queues directly; otherwise a DOWNLOAD intent
                        // starts the service with the same auto-play data.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(entry.uri, false, true, playPending);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", entry.uri);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", playPending);
                            startService(downloadIntent);
                        }
                        // Leaves the switch so the analytics getters below run.
                        break;
                    }
                }
                return true;

            // Downloads without auto-play, through the bound service or else a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:       // Download
                if (playlist != null)
                {
                    AudioItem entry = playlist.getItem(clickedMenuId);
                    if (entry != null && entry.isDownloadable() && !entry.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(entry.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", entry.uri);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13:       // Cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem entry = playlist.getItem(clickedMenuId);
                    if (entry != null)
                    {
                        cacheService.cancelDownload(entry.uri);
                        return true;
                    }
                }
                return true;

            // Both groups start playing the row.
            case 14:
            case 15:
                playTrack(clickedMenuId);
                break;

            // Pauses only when the row is the current track of the playlist the service is
            // playing.
            case 16:       // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedMenuId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:       // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedMenuId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // For the playing row, seeks to 0 and resets its cached progress; for any other row,
            // only the cached progress is reset, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18:       // Rewind to start
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // Start position and auto-play are reset before seeking.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedMenuId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(clickedMenuId), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        // Non-current rows are reset only through the cache record.
                        cacheService.updateProgress(playlist.getUri(clickedMenuId), 0);
                        changed = true;
                    }
                    // changed stays false when the cache is unbound and the row is not current,
                    // and then no redraw happens.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletes the row's cached file, through the bound service or else a DELETE intent.
            case 19:       // Delete cached file
                if (playlist != null)
                {
                    AudioItem entry = playlist.getItem(clickedMenuId);
                    if (entry != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(entry.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", entry.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the groups that break out of the switch.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Formats an item for the "listening to" string as title, optional details in parentheses, and
     * the URI for streams; with no title, the URI alone. The format string wraps it even when the
     * text is empty.
     */
    private String buildTitle(AudioItem item)
    {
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

                // Examples: artist "A", album "B", year "Y" give "T (A, B, Y)"; album and year
                // give "T (B, Y)"; year alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A stream's URI is appended after a space, so shared stream titles carry their
                // address.
                text = item.isStream()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            }
            else
            {
                // An untitled item is named by its URI, and stays empty if that is empty too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // Returns the text wrapped in the "listening to" format.
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved playlist file; the result comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxFileAgeInMillis)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.action.LOAD",
                null, this, Audio106968_PlaylistManager.class);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps052." + "PlaylistManager.extra.FILENAME",
                "Audio106968" + "_playlist" + ".json");
        // maxFileAgeInMillis is passed through unchanged as the MAX_AGE_MILLISECS extra.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeInMillis);
        startService(intent);
    }

    /**
     * The manager saves the playlist it was handed through setLoadedPlaylist, which must run
     * before the SAVE intent.
     */
    private void savePlaylist()
    {
        // Save the playlist using the service.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.action.SAVE",
                null, this, Audio106968_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052." + "PlaylistManager.extra.FILENAME",
                "Audio106968" + "_playlist" + ".json");
        // Handed over statically instead of in the intent.
        Audio106968_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the manager an empty playlist with this activity's key and modes plus the four
     * resource array IDs, and asks it to expand and then save. Completion arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        // Expand the downloads folder using the service.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio106968_PlaylistManager.class);

        // Create empty playlist
        final String PLAYLIST_DOWNLOADS_KEY = "Audio106968/" +
                "playlist_520699_57219_106968";

        // Same key as the playlist onCreate builds directly.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_DOWNLOADS_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Pass in some parameters to the playlist expander
        Audio106968_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio106968_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio106968_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio106968_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio106968_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052." + "PlaylistManager.extra.FILENAME",
                "Audio106968" + "_playlist" + ".json");
        // Saving after expansion is why the PLAYLIST_EXPANDED branch does not call savePlaylist
        // itself.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the expanded or error broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Dispatches control-bar clicks by view ID; transport actions are sent to the service as
     * intents carrying its own action strings.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int viewId = view.getId();
        // Play gives the service this playlist and resumes at its current index, or 0 without a
        // playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: with the current index at 2, the service is asked to play track 2.
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }
        }
        else
        if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }
        }
        else
        if (viewId == R.id.prev)
        {
            // While this playlist plays, prev goes to the service; otherwise only the local
            // selection moves back.
            if (isPlayingCurrent())
            {
                Intent intent =
                        new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // The redraw shows the moved selection without starting playback.
                if (playlist != null)
                {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        if (viewId == R.id.next)
        {
            if (isPlayingCurrent())
            {
                Intent intent =
                        new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // MANUAL marks the move as a user skip rather than the end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the stored shuffle mode, with SEQUENTIAL as the default; the later fallbacks apply
     * only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPreferences2();
        // The stored value must be the name of a ShuffleMode constant for valueOf to accept it.
        Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        // Fallback order: local playlist, then service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default and the REPEAT_MODE key.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPreferences2();
        Playlist.RepeatMode repeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            else if (audioService != null)
                return audioService.getRepeatMode();
            else
                return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * SHUFFLE tints the indicator with the accent color; SEQUENTIAL, and any other value, uses the
     * inactive color with the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            // Only the non-shuffle cases set the drawable; SHUFFLE keeps whatever icon is already
            // shown.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color = accentColor;
            switch (repeatMode)
            {
                default:
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
            }
            // This final filter sets the color for every case.
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local and the service playlists, redraws the indicator, saves the
     * mode, and toasts the status when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reshuffles the playlist; SEQUENTIAL only changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcPlaylist = null;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service copy is shuffled unless hasSameOrder reports it matches the local
                // order; with no local playlist it is always shuffled.
                boolean shuffleCurrent = ((playlist != null) ? !svcPlaylist.hasSameOrder(playlist) : true);
                if (shuffleCurrent)
                    svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persists under PLAYLIST_MODE, the key getShuffleMode reads.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }


    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String status)
    {
        if (status != null && status.length() > 0)
        {
            // Created once with empty text, then reused by setting new text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, redraws the indicator, and persists it
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * Binds the audio service once, registers three local receivers, and syncs the controls.
     * onStop reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when bound, or while a bind from playTrack or an earlier start is still
        // pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            // Wait for the service to create the player
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }


        // The null checks keep any receiver from being registered twice; onStop nulls each one
        // after unregistering.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }


        // Resets or fills the controls at once, before the binding completes.
        updateMusicControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache pass, unbinds, unregisters the receivers, drops cached views and stops the
     * spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist (only if it was loaded)
        if (playlistExpandable && !Audio106968_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) makes isCancelled true, so the background loop and onPostExecute stop
        // touching the list.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only a completed binding and clears both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and nulled so onStart creates a fresh one.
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


        // Clear data
        trackTitleView = null;
        // Views are looked up again after restart, in case the layout changed.
        seekBar = null;
        resetBlink();

        // Also clears progressPending, so a deferred spinner does not appear after restart.
        stopRefreshAnimation();
    }

    /**
     * -1 means no color was supplied, so the accent comes from the toolbar theme's primary color
     * when that theme attribute exists. The inactive color is the theme's secondary color, falling
     * back to the accent, and every control is then tinted.
     */
    private void applyThemeColors(int iconColorUnknown)
    {
        // When the theme attribute is missing, accentColor keeps its previous value.
        if (iconColorUnknown == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0)
            {
                iconColorUnknown = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = iconColorUnknown;
            }
        }
        else
        {
            accentColor = iconColorUnknown;
        }

        // Starts equal to the accent, so without a toolbar theme both indicator states share one
        // color.
        inactiveColor = accentColor;
        // The theme is looked up again here, because the first lookup runs only in the -1 case.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView imageView;
        TextView textView;

        // Play, pause, prev and next and the texts take the accent; the shuffle and repeat
        // indicators take the inactive color.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The shared checker tests reachability for this activity with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Lists the class names of this activity's possible parent screens.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    // Hands a freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Needs both a service and a loaded playlist; otherwise it does nothing.
        if (audioService == null || loadedPlaylist == null)
            return;

        // If the service has no playlist yet, the loaded one is simply handed over below.
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null)
        {
            Playlist.prepare();

            // When the service holds a different playlist but one that matches the loaded one, the
            // service's current track is carried over to the loaded copy.
            if (svcPlaylist.isEqualTo((Object) playlist) == false)
            {
                // A service playing an unrelated playlist keeps it untouched.
                if (!svcPlaylist.matches(loadedPlaylist))
                    return;

                // The service's own index is trusted only when it still points at the service's
                // current item.
                int playIndex = svcPlaylist.getCurrentIndex();
                // Otherwise the current item is searched in the loaded playlist, first as an item
                // and then by URI. Example: an item at service index 4 that sits at loaded index 2
                // gives the loaded playlist index 2.
                if (playIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(playIndex), audioService.getCurrentItem()))
                {
                    AudioItem svcCurItem = audioService.getCurrentItem();
                    if (svcCurItem != null)
                    {
                        playIndex = loadedPlaylist.indexOf(svcCurItem);
                        if (playIndex == -1)
                            playIndex = loadedPlaylist.indexOfUri(svcCurItem.uri);
                    }
                    else
                    {
                        playIndex = -1;
                    }
                }

                // An index of -1, or one that is out of range, leaves the loaded playlist's index
                // alone.
                if (loadedPlaylist.isValidIndex(playIndex))
                    loadedPlaylist.setCurrentIndex(playIndex);
            }
            // The loaded copy takes on the service's current player state.
            loadedPlaylist.playerState = audioService.getState();
        }
        // The loaded playlist becomes the service's, starting at position 0.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
         * one and is synced to the service; a failed load triggers expansion; an expansion error
         * stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when a bound service has no
                // playlist or matches the old local one.
                boolean isPlayingCurrent = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService
                        .getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over statically; null leaves the current list in
                // place.
                Playlist svcLoadedPlaylist = Audio106968_PlaylistManager.getLoadedPlaylist();
                if (svcLoadedPlaylist != null)
                {
                    // Use the loaded playlist from now on
                    playlist = svcLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The stored repeat and shuffle modes are applied first, so the service
                    // receives a playlist with the user's modes.
                    syncServicePlaylist(playlist);

                    // Also runs any pending auto-play now that the real playlist exists.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the user's modes, is written back through
                    // the manager.
                    savePlaylist();

                    // When the old playlist was the one playing, the service switches to the new
                    // copy.
                    if (isPlayingCurrent) // Sync current item
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    playingRefreshEnabled();
                    updateMusicControls();
                    seekTraceEnabled();
                    if (audioService != null)
                        if (isPlayingCurrent())
                            if (audioService.getState() == AudioService.PlayerState.Paused)
                                if (blinkTimer != null)
                                    blinkTimer.start();

                    cacheStatusEnabled();
                }
                return;
            }

            // With no saved file to load, the playlist is rebuilt by expansion.
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }


            // Same adoption as PLAYLIST_LOADED without saving, since expandPlaylist asked the
            // manager to save after expanding. The spinner stops whether or not a playlist
            // arrived.
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingCurrent =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null) || (audioService
                                .getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist svcLoadedPlaylist = Audio106968_PlaylistManager.getLoadedPlaylist();
                if (svcLoadedPlaylist != null)
                {
                    playlist = svcLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrent) // Sync current item
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    cacheStatusEnabled();
                }

                // Ends the spinner that expandPlaylist started.
                stopRefreshAnimation();
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            // Only ERROR_EXPANDING has a visible effect: it stops the spinner. Load and save
            // errors are ignored.
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106968.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // STATUS must hold a PlaylistStatus name for valueOf to accept it.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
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
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the player's state, off the main thread, and redraws the list on completion when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The activity whose playlist and services the task reads and updates.
         */
        Audio106968 activity;

        /**
         * Returns true when any cache record changed; the loops check isCancelled on every item,
         * so a cancel from onStop ends them early.
         */
        @Override
        protected final Boolean doInBackground(Void... args)
        {
            boolean updateList = false;

            // Nothing is done without both a playlist and a bound cache service.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null)
            {
                // A cached mark stands only when isCacheEnabled is true and the file exists;
                // queued downloads restart only when isDownloadAllowed is true.
                final boolean WIFI = NetworkUtils.isCacheEnabled();
                final boolean auto = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in the place
                    // of its current item for the matches test.
                    AudioItem scIt = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // size is read once, before the loop.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Check if the URI is in the cached files database
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.matches(scIt);

                            // Items without a cache record are skipped, apart from the
                            // current-item update at the end of the loop body.
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // A cached mark is cleared when caching is off or its file is
                                // missing; a DOWNLOADED record either gains the mark or falls back
                                // to NONE.
                                if (cacheItem.cached)
                                {
                                    // Example: a cached item whose file was deleted has its flag
                                    // set to false.
                                    if (!(WIFI && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Either way the record changed, so the list is flagged for a
                                    // redraw.
                                    if (WIFI && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    else
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    updateList = true;
                                }

                                // Restart queued downloads, or stop items that are no longer playing
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded again only if it is a downloadable,
                                // non-live item.
                                if (auto && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrent || !isCurrentItem))
                                {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingCurrent && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // Check for streaming
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    updateList = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // Any other player state leaves the record as it is.
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached marks and DOWNLOADED records are
                    // reconciled; play states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Check the cache state
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // An item whose cached file is still valid needs no change and is
                                // skipped.
                                if (cacheItem.cached)
                                {
                                    if (WIFI && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(fromUri, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED records are checked here; other states are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (WIFI && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    else
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                // Reached only after a record was changed.
                                updateList = true;
                            }
                        }
                    }
                }
            }

            // Boxes the result for AsyncTask.
            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; a cancelled task, or one with no changes, leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(Boolean updateList)
        {
            // If the task was cancelled, ignore everything!
            if (!isCancelled() && updateList && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
