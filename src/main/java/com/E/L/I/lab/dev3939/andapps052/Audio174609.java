/*
 * Shows one playlist of audio tracks in a RecyclerView above a bar of player controls, and drives
 * a bound AudioService that does the actual playback. The list is either built at once from
 * resource arrays or obtained from Audio174609_PlaylistManager, a service that answers load,
 * expand and save requests through local broadcasts handled by PlaylistManagerReceiver; each list
 * that arrives is handed to the audio service and to the adapter. Player state reaches the screen
 * through AudioServiceReceiver broadcasts plus a one-second progressUpdater poll, while shuffle
 * and repeat modes are kept in shared preferences and mirrored into both the local and the service
 * playlist. Row context menus set ringtones through a two-step permission flow, share, download or
 * clear cached tracks, or open a track info dialog filled by background metadata tasks. Binding
 * and receivers are set up in onStart and torn down in onStop, so most handlers expect to run
 * between those two calls.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the rows: refreshList passes this for all three roles when it creates
 * the PlaylistAdapter.
 */
public class Audio174609 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them, so the two values must stay distinct.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING = 3;

    private static boolean enabled = true;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether the title may be replaced, and it is
     * saved across recreation.
     */
    private String statusText;

    /**
     * Filled in onServiceConnected from the binder and set to null in onDestroy; onStop only
     * clears serviceBound, so this reference outlives the binding and nearly every use checks it
     * for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection; the context menu cache actions fall back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so a background reconciliation never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog and read by onPrepareDialog to fill the rows and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields are filled by showTrackInfo, displayed by onPrepareDialog and
     * round-tripped through the instance state bundle so the dialog can be rebuilt after a
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; set before the waiting dialog is shown, cleared by
     * showTrackInfo or by cancelling, and saved as a parcelable so the fetch restarts after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the waiting dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Declared volatile because it may be read and written on different threads; a live stream
     * whose uri equals this value gets an empty info dialog instead of a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; refreshList or
     * onServiceConnected consumes it once and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it; also saved across recreation.
     */
    private boolean progressWanted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it with the
     * "material" key.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    boolean showingTrackInfo;
    /**
     * -1 means the app name string id has not been looked up yet; onCreate resolves it once for
     * the share fallback text.
     */
    int appNameResId = -1;
    /**
     * The pending permission pair: the request kind (1 ringtone, 2 notification sound, 3 alarm)
     * and the track index. -1 in either means nothing is pending. The kind doubles as the runtime
     * permission request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * The list shown by the adapter; after onServiceConnected it may be the very same object the
     * service plays, so changes to its index or order then reach the service too.
     */
    private Playlist playlist;
    private PlaylistLoader pendingPlaylistTask;

    /**
     * Views cached by lazy lookups; onStop nulls seekBar and trackTitleView so they are found
     * again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is reused so rapid mode toggles replace the shown text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint values, kept until applyToolbarTheme replaces them with colors from the
     * toolbar theme or swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindRequested stops a second bindService while a first connection is still pending; onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * While these feature flags are false, onCreateContextMenu adds no ringtone, notification,
     * alarm or share rows and onCreateOptionsMenu removes the share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Phase of the blinking current time: timeBlinker applies it and then flips it on each tick.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so runnables posted from metadata callbacks run on the thread
     * that created it before they touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no specific track, and
     * it is reset to -1 once the auto-play check has run.
     */
    private int autoPlayTrack = -1;

    /**
     * Maps a RingtoneManager type to its localized label for the setRingtone error toasts; any
     * other value throws IllegalArgumentException, so callers must pass TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Applies the mode to the service and to the local list, redraws the indicator and persists
     * the choice in the file read by getRepeatMode. The indicator button passes a message and so
     * shows a toast; the options menu passes null, which stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Persist state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored because getRepeatMode parses it back with valueOf;
                // renaming a RepeatMode constant would make an old stored value throw there.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call straight afterwards already
                // sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reorders the local list first and then the service's list; switching to
     * SEQUENTIAL only sets the mode field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        AudioService engine;
        Playlist engineList = null;
        if (audioService != null) {
            engine = audioService;
            engineList = engine.getPlaylist();
        }
        if (engineList != null) {
            engineList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled again only when there is no local list or
                // hasSameOrder reports a different order; when both names refer to one shared
                // object, the shuffle above already reordered it and a second one is skipped.
                if ((playlist == null) || !engineList.hasSameOrder(playlist)) {
                    engineList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Persist state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Storage permission step of the set-sound flow. The pending pair is stored first because the
     * rationale dialog and onRequestPermissionsResult read it later. With the permission already
     * granted the sound is set at once and the pair is cleared; otherwise the request code equals
     * the kind, 1 to 3.
     */
    private void requestRingtonePermission(int which, int trackIndex) {
        pendingPermissionRequest = which;
        pendingPermissionArg = trackIndex;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Inside this listener which is the pressed dialog button,
                                // shadowing the outer parameter; the request kind is taken from
                                // pendingPermissionRequest instead.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio174609.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        // Cancel or any button but OK drops the pending request,
                                        // so a later permission result cannot act on a stale track
                                        // index.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // A kind outside 1 to 3 sets nothing and only clears the pending pair.
            switch (which) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Tints the control bar. -1 asks for the primary color of the toolbar theme attribute; if that
     * attribute is missing, primaryColor keeps its earlier value. The secondary color is derived
     * from the themed context and the primary color and is used for the shuffle and repeat
     * indicators, which resets them to their inactive look, so indicator updates made later
     * reapply the active color.
     */
    private void applyToolbarTheme(int widgetColor) {
        // -1 means the color is taken from the toolbar theme
        if (widgetColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                widgetColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = widgetColor;
            }
        } else {
            primaryColor = widgetColor;
        }
        // Secondary starts equal to primary and stays so when no toolbar theme attribute exists.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme),
                    primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both left at the primary color. The SRC_IN filter set last,
     * after the switch, is the one that stays on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int indicatorColor = primaryColor;
            switch (repeatMode) {
                case OFF:
                    indicatorColor = secondaryColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(accentColor);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = secondaryColor;
                    break;
            }
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The list travels through the manager's static setCurrentPlaylist slot, while the SAVE intent
     * carries only the file name, so the slot must be filled before startService. The
     * PLAYLIST_SAVED reply needs no action in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.action.SAVE",
                null, this, Audio174609_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
                "Audio174609_playlist.json");
        Audio174609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Records the first fully visible row, or 0 when none is, in the activity-private preferences,
     * apart from the getPrefs file; refreshList scrolls back to it. Player state and current index
     * are stored only when a playlist exists. Runs from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save current position and state
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Collapsing the action view ends the spinner; clearing progressWanted keeps a later
     * onCreateOptionsMenu from starting it again.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    /**
     * Pause shows only when the service is playing this activity's own list; in every other case
     * play shows. For example, with the service playing another screen's list, play stays visible
     * here even though audio is heard.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldEnable = isPlaying && isServiceOnCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldEnable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldEnable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-finds the seek bar each time. When the service is bound and on this list, the bar gets
     * the track duration as its maximum and the current position, and the progress poll starts
     * while playing; otherwise everything resets to the empty no-track look.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServiceOnCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view has been cached yet or the
                    // current text is missing or still reads no_track, so an error or now-playing
                    // text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, shown as 0 with a 0:00
                    // label.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");
                    // progressUpdater reposts itself about once a second for as long as the
                    // service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; a drag
                        // on another list just moves the bar and label locally.
                        if (fromUser && (audioService != null)) {
                            if (isServiceOnCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                // recyclerView is assigned in onCreate, so this branch expects onCreate to have
                // run; the rows are redrawn so no track is marked as active.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the base class with the toolbar swatch; -1 means no swatch color, in which case
     * the control bar background is left as is and only the text and icon tints are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int widgetColor, int toolbarTextColor) {
        if (widgetColor != -1) {
            toolbarColor = widgetColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            applyToolbarTheme(toolbarTextColor);
        } else {
            applyToolbarTheme(toolbarTextColor);
        }
    }

    /**
     * SHUFFLE keeps the present drawable and tints it primary; SEQUENTIAL and any other value set
     * the shuffle icon and tint it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = secondaryColor;
                    break;
                case SHUFFLE:
                    indicatorColor = primaryColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = secondaryColor;
                    break;
            }
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text survives until the view is
     * found or the state is saved.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only when the service is bound, a local list exists and playlist.matches accepts the
     * service's list; most UI updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isServiceOnCurrentPlaylist() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.matches(serviceList)) {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

    /**
     * Empty or null messages are ignored, which lets setRepeatMode and setShuffleMode pass null
     * for silent changes.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager is counted as having telephony; only PHONE_TYPE_NONE returns
     * false, which hides the ringtone row and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /*
     * Builds the "listening to" text for an item: title, album/artist/year in braces and the URL
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", album "Hits", no artist, year "1999" gives "Song (Hits, 1999)"; a
        // stream then adds a space and its uri. With no title the uri alone is used, and with
        // neither the text stays empty. The result is always wrapped in the listening_to format
        // string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && !album.isEmpty();
                boolean hasArtist = (artist != null) && !artist.isEmpty();
                boolean hasYear = (year != null) && !year.isEmpty();
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isStream()) {
                    // The title is non-empty on this branch, so a space always separates it from
                    // the uri.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A descriptor with the
     * playlist key, current modes and this class name goes into the static slot first, then the
     * EXPAND intent names the four arrays and asks for a save afterwards. The spinner started here
     * stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio174609_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio174609/playlist_520699_57219_174609";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio174609_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio174609_track_files);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio174609_track_titles);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio174609_track_descriptions);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio174609_track_types);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
                "Audio174609_playlist.json");
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshMenuItem();
    }

    /**
     * Below Android M there is no runtime write-settings check, so the answer is true and the flow
     * goes straight to the storage step.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * First step of the set-sound flow on Android M and later: explains the need, then opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * rechecks the permission and, if granted, continues with requestRingtonePermission using the
     * stored pair.
     */
    private void requestWriteSettingsPermission(final int which, final int trackIndex) {
        pendingPermissionRequest = which;
        pendingPermissionArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * The manager loads the saved JSON file with the given maximum age and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand instead.
     * onCreate passes one day, or 0 while track info is shown or pending, and onRestart passes one
     * day.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.action.LOAD",
                null, this, Audio174609_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
                "Audio174609_playlist.json");
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Because getString falls back to OFF's name, the result is non-null whenever the preferences
     * file is available; the fallback chain below runs only when getPrefs returns null. An unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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

    /**
     * Mirrors getRepeatMode: SEQUENTIAL is the default stored name, so the fallbacks run only
     * without a preferences file, and an unknown name throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

    /**
     * False for a null uri; otherwise true unless the uri equals lastBadHtml, so with lastBadHtml
     * null every non-null uri counts as different.
     */
    private boolean isDifferentFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Named file holding the shuffle and repeat modes; it is separate from
     * getPreferences(MODE_PRIVATE), which keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With the menu item present the spinner shows now; otherwise the request is kept in
     * progressWanted until onCreateOptionsMenu has the item.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    /**
     * Creates the adapter on the first call and only swaps in the new list later, then scrolls
     * back to the saved row. After that, if both list and service exist, any auto-play request is
     * served once.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio174609));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Without both a list and a service the auto-play flags stay set, so onServiceConnected or
        // a later refresh can still serve them.
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        boolean onSameList;
        if (autoPlayTrack >= 0) {
            onSameList = playlist.matches(audioService.getPlaylist());
            // Auto-play runs only when the service is stopped, or paused on a different list, so
            // playback in progress is not interrupted. Example: autoPlayTrack 3 while the service
            // is paused on this same list plays nothing, yet both flags are still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !onSameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            onSameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !onSameList)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the local cursor, then asks the service to play the row. The item is looked up through
     * the adapter, so before refreshList has set one up nothing starts. The service gets the list
     * and a zero start position before the play intent carrying TRACK_INDEX is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Dropping the cached title view makes the next updateControls find it again and so
            // replace the title.
            trackTitleView = null;
            // When not bound yet, binding with the same intent makes onServiceConnected run
            // updateControls; otherwise the controls are updated here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Usually called from metadata callbacks, so the UI work is posted to the handler. Clearing
     * pendingItem and currentTask first keeps onPrepareDialog from starting a new fetch. Artist,
     * album and year are reset to empty, so those rows are hidden; only the title, the metadata
     * status block and the description can appear.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingItem = null;
        currentTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_WAITING);
                    String shoutcastInfo;
                    // TrackInfo2.empty() is compared by reference, so only that exact instance or
                    // null selects the plain title.
                    if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is added below the item title after a blank line,
                        // using the platform line separator.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; listener counts and bitrate follow,
                        // one per line.
                        shoutcastInfo = getString((trackInfo.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastInfo += (eol + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners));
                        shoutcastInfo += (eol + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners));
                        shoutcastInfo += (eol + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners));
                        shoutcastInfo += (eol + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Refreshes the seek bar and current time, then reschedules itself after 1000 ms while the
     * service plays. The loop ends once playback stops or onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 is passed on to the bar unchanged, while the label shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Hands a freshly loaded playlist to the service, keeping the service's current track
     * when it plays the same list
     */
    private void syncServicePlaylist(Playlist pl) {
        // The early return below leaves the service alone when it plays a different list;
        // otherwise the service ends with pl, its player state and, when found, the index of the
        // service's current item.
        if ((audioService != null) && (pl != null)) {
            Playlist engineList = audioService.getPlaylist();
            if (engineList != null) {
                Playlist.prepare();
                // The callers have already stored pl in playlist, so this branch runs when the
                // service holds a list object other than the new one.
                if (!engineList.isEqualTo((Object) playlist)) {
                    if (!engineList.matches(pl)) {
                        return;
                    }
                    // Same list = maybe different shuffle
                    int itemIndex = engineList.getCurrentIndex();
                    // If the service list's own index no longer points at the item the service
                    // plays, the index is searched in pl, first by item and then by uri; -1 when
                    // nothing matches.
                    if ((itemIndex == -1) || !AudioItem.areSame(
                            engineList.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            itemIndex = pl.indexOf(item);
                            if (itemIndex == -1) {
                                itemIndex = pl.indexOfUri(item.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index that is not valid for pl leaves pl's own current index unchanged.
                    if (pl.isValidIndex(itemIndex)) {
                        pl.setCurrentIndex(itemIndex);
                    }
                }
                pl.playerState = audioService.getState();
            }
            // The service receives pl even when it had no list before.
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED adopt the manager's list, apply
     * the stored modes and hand it to the service; NOT_LOADED falls back to expanding the arrays;
     * only an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service had no
                // list or one matching the old local list; it is false with no service bound.
                boolean isSameList = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio174609_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Got a loaded list
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync service and local
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once; the expanded branch skips this step
                    // because its expand request already asked for a save.
                    savePlaylist();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused service on this list makes the current time blink, as in the
                    // STATE_CHANGED handler.
                    if ((audioService != null) && isServiceOnCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSameList = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio174609_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Got an expanded list
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync service and local
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk for each playlist item and
     * returns whether any record changed, so onPostExecute can redraw the rows. The loops stop
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        /**
         * The activity being checked; it must be assigned before execute, since doInBackground
         * dereferences it at once.
         */
        Audio174609 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyDeleted = false;
            if ((audio.playlist != null) && (audio.audioCacheService != null)) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                boolean cacheFileExists;
                if (audio.audioService != null) {
                    boolean isCurrent = audio.playlist.matches(audio.audioService.getPlaylist());
                    // For a list other than the service's, the empty item stands in, and isCurrent
                    // is also required below, so no row is treated as the playing one.
                    AudioItem currentItem = (isCurrent ? audio.audioService.getCurrentItem() : AudioItem.empty());
                    boolean isCurrentItem;
                    int size = audio.playlist.size();
                    String itemUrl;
                    AudioItem item;
                    CacheItem cItem;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        item = audio.playlist.getItem(i);
                        if (item != null) {
                            itemUrl = item.uri;
                            isCurrentItem = item.matches(currentItem);
                            // First pass checks the cache entries
                            if (audio.audioCacheService.hasItem(itemUrl)) {
                                cItem = audio.audioCacheService.getCacheItem(itemUrl);
                                if (cItem.cached) {
                                    // A file counts as present only with caching enabled and a
                                    // non-empty file name, so turning caching off clears every
                                    // cached flag on the next pass.
                                    cacheFileExists = (cacheEnabled && (audio.audioCacheService != null)
                                            && (cItem.fileName != null) && (cItem.fileName.length() > 0)
                                            && new File(audio.audioCacheService.getFilePath(
                                            cItem.fileName)).exists());
                                    if (!cacheFileExists) {
                                        audio.audioCacheService.setItemFlag(itemUrl, false);
                                        anyDeleted = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheFileExists = (cacheEnabled && (audio.audioCacheService != null)
                                            && (cItem.fileName != null) && (cItem.fileName.length() > 0)
                                            && new File(audio.audioCacheService.getFilePath(
                                            cItem.fileName)).exists());
                                    if (cacheFileExists) {
                                        audio.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        audio.audioCacheService.setItemState(
                                                itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    anyDeleted = true;
                                }
                                // Queued items are downloaded when auto-download is on
                                if ((cItem.state == CacheItem.CacheState.QUEUED) && autoDownload) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if ((cItem.state == CacheItem.CacheState.PLAYING)
                                        || (cItem.state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one is stale and becomes STOPPED.
                                    if (!isCurrent || !isCurrentItem) {
                                        audio.audioCacheService.setItemState(itemUrl,
                                                CacheItem.CacheState.STOPPED);
                                        anyDeleted = true;
                                    }
                                }
                            }
                            // Second pass sets the state of the current item
                            if (isCurrent && isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setItemState(itemUrl,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setItemState(itemUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    anyDeleted = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setItemState(itemUrl,
                                            CacheItem.CacheState.PAUSED);
                                    anyDeleted = true;
                                }
                            }
                        }
                    }
                } else {
                    String itemUrl;
                    AudioItem item;
                    CacheItem cItem;
                    int size = audio.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        item = audio.playlist.getItem(i);
                        if (item != null) {
                            itemUrl = item.uri;
                            if (audio.audioCacheService.hasItem(itemUrl)) {
                                cItem = audio.audioCacheService.getCacheItem(itemUrl);
                                if (cItem.cached) {
                                    cacheFileExists = (cacheEnabled && (audio.audioCacheService != null)
                                            && (cItem.fileName != null) && (cItem.fileName.length() > 0)
                                            && new File(audio.audioCacheService.getFilePath(
                                            cItem.fileName)).exists());
                                    if (!cacheFileExists) {
                                        audio.audioCacheService.setItemFlag(itemUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheFileExists = (cacheEnabled && (audio.audioCacheService != null)
                                            && (cItem.fileName != null) && (cItem.fileName.length() > 0)
                                            && new File(audio.audioCacheService.getFilePath(
                                            cItem.fileName)).exists());
                                    if (cacheFileExists) {
                                        audio.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        audio.audioCacheService.setItemState(
                                                itemUrl, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                anyDeleted = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            return new Boolean(anyDeleted);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean result = (Boolean) param;
            // A cancelled task or a destroyed list view causes no redraw.
            if (!isCancelled() && result && (audio.recyclerView != null)) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to the control bar; every action is ignored unless
     * the service is on this activity's list, so another screen's playback leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnCurrentPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {
                String stateMsg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                // The sender must include a STATE extra naming a PlayerState constant; valueOf
                // throws for a null or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateMsg);
                switch (state) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // While paused the current time blinks; Playing, Stopped and Preparing stop
                    // the blink and keep the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // A stopped player clears the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // The rows are redrawn after each state change so their play, pause and cache
                // marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes no_track, while a text arriving when the service
                // is stopped and the title is not no_track becomes an empty title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // A stopped player clears the title
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Each tick applies timeVisible to the current time view and flips it, so the label blinks
     * between start and stop; ticks before the view has been looked up do nothing.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Does nothing until currentTimeView has been looked up; otherwise stops blinking and leaves
     * the label visible.
     */
    void resetTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Completes the binding started in onStart or playTrack. The service reference is taken from
     * the binder, the controls are refreshed, and the local and service lists are reconciled
     * before any pending auto-play request is served.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isServiceOnCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlayerState.Paused)) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist engineList = audioService.getPlaylist();
                if ((engineList != null) && (engineList.size() != 0)) {
                    // A matching service list replaces the local object, so both sides share one
                    // instance and later index or shuffle changes made here reach the service
                    // directly.
                    if (playlist.matches(engineList)) {
                        playlist = engineList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(engineList);
                        }
                    }
                } else {
                    // Service's playlist is empty: give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // As in refreshList(), auto-play starts only if the service is stopped or paused
                // on another list. The flags are cleared so the request runs only once.
                boolean onSameList = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !onSameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !onSameList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn last, after applyToolbarTheme's inactive tint and after the
            // lists are reconciled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file and merges this screen's own cache file into it before
            // any cache action uses the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio174609_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    /**
     * Each row's actions are encoded as menu group ids (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the row position; onContextItemSelected decodes
     * both. Invalid positions get no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position and the group id the action. An id of -1 belongs to no row
     * here and goes to the superclass, as does any group this switch does not know.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info; the lookup starts in onPrepareDialog()
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_WAITING);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case 1:
                // Each set-sound group runs the two-step flow: write-settings permission first
                // when it is missing, then the storage permission in requestRingtonePermission.
                if (ringtoneEnabled) {
                    // This is set ringtone
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    // This is set notification sound
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    // This is set alarm sound
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    // This is share
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String text = describeItem(item1);
                            // Falls back to a listening_to text built from the app name when the
                            // description is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // The play intent is wrapped in a PendingIntent that the cache service can fire once
            // the download ends, and the play intent itself carries a second PendingIntent that
            // reloads this playlist file. Separate IdGenerator request codes keep the system from
            // merging them, since PendingIntents that differ only in extras are treated as the
            // same.
            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int autoplayReqCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY",
                                null, Audio174609.this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio174609_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", itemTitle);
                        }
                        // Add intent for loading playlist after playing
                        Intent loadIntent = Audio174609_PlaylistManager.createLoadIntent(Audio174609.this,
                                "Audio174609_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio174609.this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(Audio174609.this, autoplayReqCode,
                                playIntent, 0);
                        // Without a PendingIntent nothing is queued and an error toast is shown.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri,
                                    false, true, autoplayIntent);
                        } else {
                            // With the cache service not bound, the download is requested by
                            // starting the service with the same uri and autoplay data as extras.
                            Intent queueIntent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                            queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(queueIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12: // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent queueIntent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it this does nothing.
            case 13: // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15: // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; other rows are ignored.
            case 16: // Pause
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17: // Stop
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // On the current track the player seeks to 0 and the stored progress is reset; on any
            // other row only the cache service's stored progress is reset, which needs that
            // service bound.
            case 18: // Reset progress
                if ((audioService != null) && (playlist != null)) {
                    boolean updateControls = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String url = playlist.getUri(position);
                            audioCacheService.updateProgress(url, 0);
                        }
                        updateControls = true;
                    } else if ((audioCacheService != null)) {
                        String url = playlist.getUri(position);
                        audioCacheService.updateProgress(url, 0);
                        updateControls = true;
                    }
                    if (updateControls) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent queueIntent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                            startService(queueIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device has telephony, each failure ending
     * in a toast. Then SetRingtoneService receives the item, the playlist folder and the type; its
     * results come back as the local broadcasts registered in onStart.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent it = new Intent(this, SetRingtoneService.class);
                        it.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                        it.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        it.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(it);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * OK and Cancel share one click handler, which tells them apart by the button argument; back
     * or an outside touch goes to the cancel handler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   final DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio174609_activity_title);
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
        boolean isReachable = activityHelper.isReachable(this, "material");
        return isReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. That
     * screen's result code is not used; the permission is checked again instead, and when granted
     * the flow continues with the stored pair, otherwise the pair is dropped.
     */
    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        switch (request) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionArg != -1)) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionArg);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }
        super.onActivityResult(request, response, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the local list to the service and asks for its current index, or 0 when no
        // list exists.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            // When the service plays this list it moves to the next track itself; otherwise only
            // the local cursor moves and the rows are redrawn, with no playback started.
            if (isServiceOnCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.prev) {
            if (isServiceOnCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between the two shuffle modes based on the stored mode, not on
            // the list's own field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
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
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio174609_activity_title);

        // setInflatedId(-1), the same value as View.NO_ID, lets the inflated root keep the id from
        // its own layout, which onToolbarSwatchReady later looks up as the music_controls
        // LinearLayout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        // The list view must exist in the layout: it is used without a null check here and later
        // in refreshList, playTrack and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name's string id as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean isFromNotification = false;
        boolean trackInfoPending = false;
        // Restores the track info fields, flags and title saved in onSaveInstanceState; a pending
        // item or a visible dialog marks track info as pending, which changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh start that did not come from a notification; a
        // restored or notification launch keeps whatever is playing.
        autoPlayPending = (savedInstanceState == null) && !isFromNotification;

        // Load or build the playlist unless the playlist manager is already busy with it
        if (!Audio174609_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio174609_track_types,
                    R.array.Audio174609_track_files);
            // An expandable list is loaded from the saved file and arrives later through
            // PlaylistManagerReceiver; a plain list is built now from the four arrays and shown at
            // once, while its auto-play waits for the service to bind.
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio174609/playlist_520699_57219_174609";
                builder = builder.withResources(this, R.array.Audio174609_track_files,
                        R.array.Audio174609_track_titles, R.array.Audio174609_track_descriptions,
                        R.array.Audio174609_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its reply will reach the receiver registered in
            // onStart; only the flags and, while expanding, the spinner are set here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio174609_track_types, R.array.Audio174609_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio174609_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme; onToolbarSwatchReady may apply another one
        // later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Object builder;
        switch (id) {
            // The track info view is kept in a field for onPrepareDialog; OK and cancel both clear
            // showingTrackInfo so the dialog is not rebuilt after recreation.
            case DIALOG_TRACK_INFO: // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return (Dialog) builder;
            case DIALOG_WAITING: // waiting dialog
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and drops the dialog only while a task is running;
                // removeDialog discards the managed instance so the next showDialog builds a new
                // one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry survives only for expandable lists, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task keeps AsyncTask from calling its completion handler on a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        if (pendingItem != null) {
            pendingItem = null;
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The current scroll position is saved before the list is rebuilt, so refreshList can
        // scroll back to it.
        if (id == R.id.refresh) { //"Refresh" option
            savePlaylistState();
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) { //"Stop" option
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) { //"Go to current track" option
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) { //"Share" option
            // The share text comes from the service's now-playing text plus a stream uri when a
            // track is loaded, otherwise from the local current item, and falls back to the app
            // name when still empty.
            String description = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0)
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if ((item1 != null) && item1.isStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item1.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                description = describeItem(playlist.getCurrentItem());
            }
            // An empty description falls back to a text built from the app name.
            if (description.length() == 0) {
                description = getString(R.string.listening_to,
                        AppUtils.getAppName(this, appNameResId));
            }
            Intent it = new Intent(android.content.Intent.ACTION_SEND);
            it.setType("text/plain");
            it.putExtra(android.content.Intent.EXTRA_TEXT, description);
            startActivity(it);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) { //"Turn shuffle mode off" option
            // The shuffle entries leave handled false, so the selection is also passed to the
            // superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) { //"Turn shuffle mode on" option
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) { //"Turn repeat mode off" option
            // Repeat changes from the menu need a local list and are silent.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) { //"Turn repeat one song mode on" option
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) { //"Turn repeat all mode on" option
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and player state each time the activity leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            String text;
            // The track info view is filled from the fields each time the dialog is shown; each
            // optional section is hidden together with its heading and separator when its text is
            // empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                View view;
                TextView textView;
                text = trackInfoTitle;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                text = trackInfoArtist;
                view = trackInfoView.findViewById(R.id.artist_heading);
                View linebreak = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((text != null) && (text.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (linebreak != null) {
                        linebreak.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (linebreak != null) {
                        linebreak.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                text = trackInfoAlbum;
                view = trackInfoView.findViewById(R.id.album_heading);
                linebreak = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((text != null) && (text.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (linebreak != null) {
                        linebreak.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (linebreak != null) {
                        linebreak.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                text = trackInfoYear;
                view = trackInfoView.findViewById(R.id.year_heading);
                linebreak = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((text != null) && (text.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (linebreak != null) {
                        linebreak.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (linebreak != null) {
                        linebreak.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                text = trackInfoShoutcast;
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                linebreak = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((text != null) && (text.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (linebreak != null) {
                        linebreak.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (linebreak != null) {
                        linebreak.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                text = trackInfoDescription;
                view = trackInfoView.findViewById(R.id.description_heading);
                linebreak = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((text != null) && (text.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (linebreak != null) {
                        linebreak.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            // Scrolling is posted so it runs after the new text is laid out;
                            // trackInfoScrollY restores the offset saved before recreation.
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (linebreak != null) {
                        linebreak.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAITING) {
            // Showing the waiting dialog starts the fetch that will later call showTrackInfo: live
            // streams use MetadataFetchTask, assets AssetInfoTask and other items UrlMetadataTask.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows an
                    // empty info dialog straight away.
                    if (isDifferentFromLastBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    AudioItemCallback callback = new AudioItemCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are read under the playlist folder: folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                filePath = (folder + "/" + filePath);
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioItemRunnable(this, item));
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, for example after recreation, the waiting dialog is
                // removed; posting runs the removal after the current showDialog call has
                // returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_WAITING);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int optionId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the kind, 1 to 3, set by requestRingtonePermission; the track index
        // comes from pendingPermissionArg. The pair is cleared afterwards for every code,
        // including ones passed to the superclass.
        switch (requestCode) {
            case 1: //Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: //Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: //Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an expanded list is expanded again,
        // while a saved one is reloaded if no more than a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio174609_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The dialog's scroll offset is taken
     * from the live view only while it is showing; otherwise no offset is stored and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; bindRequested keeps a
        // second call from binding again before onServiceConnected runs.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and nulls the field so
        // the next onStart registers it again.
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
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the new binding completes, using the audioService reference kept from a
        // previous binding, or none on the first start.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio174609_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Nulling the seek bar ends the progressUpdater loop, and both views are looked up again
        // after a restart.
        seekBar = null;
        resetTimeBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        // The base class is expected to call this to set audio_main, which holds the list, the
        // control stub and the ad container.
        setContentView(R.layout.audio_main);
    }
}
