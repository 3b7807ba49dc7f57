/*
 * Shows one audio playlist with play, pause, previous, next, shuffle and repeat controls, while
 * playback runs in a bound AudioService that is commanded through explicit startService intents.
 * onCreate builds the list from resource arrays or, when it is expandable, asks
 * Audio106658_PlaylistManager to load or expand it. The manager's broadcasts then install the new
 * Playlist, sync it into the service and refresh the RecyclerView. onStart binds the service and
 * registers the receivers that onStop releases. Shuffle and repeat modes persist in shared
 * preferences. Context-menu actions show track info, share, manage cache downloads and set system
 * sounds after permission checks.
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
 * Implements View.OnClickListener for the control buttons and the two PlaylistAdapter callbacks.
 * The adapter gets this instance in refreshList, reports row taps to onItemClick with the row's
 * position, and asks onCreateContextMenu(ContextMenu, int) to build the menu for a row.
 */
public class Audio106658 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //------------
    // Constants
    //------------

    // Context menu groups
    protected static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids say which action a context-menu entry stands for. RINGTONE, NOTIFICATION and ALARM
     * are also passed as request codes to ActivityCompat.requestPermissions, and
     * onRequestPermissionsResult switches on them to pick the RingtoneManager sound type, so they
     * must not collide with any other request code this activity uses.
     */
    protected static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    protected static final int CONTEXT_MENU_GROUP_ALARM = 3;
    protected static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
    protected static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Download, cancel and cached-state groups. onContextItemSelected treats IS_DOWNLOADED and
     * IS_NOT_DOWNLOADED alike: both just play the track.
     */
    protected static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    protected static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    protected static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    protected static final int CONTEXT_MENU_GROUP_IS_DOWNLOADED = 14;
    protected static final int CONTEXT_MENU_GROUP_IS_NOT_DOWNLOADED = 15;

    /**
     * Pause, stop and rewind act on the chosen row only when it is the current track of the list
     * the service is playing, though rewind also resets stored cache progress for other rows.
     * Delete asks the cache service, or AudioCacheService through a DELETE intent, to delete the
     * cache for the track's uri.
     */
    protected static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    protected static final int CONTEXT_MENU_GROUP_STOP = 17;
    protected static final int CONTEXT_MENU_GROUP_REWIND = 18;
    protected static final int CONTEXT_MENU_GROUP_DELETE = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog mechanism. Showing 3 makes onPrepareDialog start the metadata
     * fetch; showTrackInfo later removes 3 and shows 2, whose content onPrepareDialog fills from
     * the trackInfo fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Add the view that will be our container for the audio UI.
        setContentView(R.layout.audio_main);
    }


    //------------
    // Settings
    //------------

    private static boolean enabled = true;  // not used

    // Resource used for the default name in the share text; -1 until resolved.
    int appNameResId = -1;

    // The toolbar color reported by the toolbar swatch.
    private int toolbarColor;

    //------------
    // Variables
    //------------

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Broadcast manager for audio intents
    private LocalBroadcastManager broadcastManager;

    // The audio receiver that receives broadcast intent actions.
    private AudioServiceReceiver audioReceiver;

    // The playlist manager receiver that receives broadcast intent actions.
    private PlaylistManagerReceiver playlistReceiver;

    // The SetRingtone receiver that receives broadcast intent actions.
    private SetRingtoneReceiver ringtoneReceiver;

    // The parent view for the track info dialog.
    private View trackInfoView;

    // The vertical scroll position of the scrollview used by the track info dialog.
    int trackInfoScrollY;

    // Values to show in the track info dialog.
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    // true if we're currently showing the track info dialog.
    boolean showingTrackInfo;

    // The item we are getting track info for, or null.
    AudioItem pendingInfoItem;
    // The current running fetch metadata task, or null if not currently running.
    TrackInfoTask pendingTask;

    /**
     * Compared by isNewHtml: a live-stream info request starts a MetadataFetchTask only when the
     * stream uri differs from this value, and a null value counts as different. It is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    volatile String lastHtml;

    //
    // Player
    //

    PlayerType playerType = PlayerType.STREAM;

    // List of tracks.
    protected Playlist playlist;

    private PlaylistLoader playlistLoader;

    // Service that plays the selected audio track.
    private AudioService audioService;

    // Cache service used to look up cached tracks.
    private AudioCacheService audioCacheService;

    // Task that validates the state of all items in the cache.
    private CacheSyncTask cacheSyncTask;

    // true if the playlist should auto-play its first track.
    private boolean shouldAutoPlay;

    // indicates if this activity should play a specific track, if not -1
    private int autoPlayTrack = -1;

    // service bound to this activity
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop together with
     * serviceBound, so onStart issues no second bind while the first is still outstanding.
     * serviceBound becomes true in onServiceConnected and false on disconnect or unbind.
     */
    private boolean serviceBinding = false;

    // Media player service connector
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Every use of audioService below tests it first, which covers a null result from
            // serviceRef.get().
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // If the service is paused on this list, the current-time view starts blinking, just
            // as a Paused state broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Reconciles the two lists. A non-empty service list that matches ours replaces
                // this activity's list, and an empty or missing service list receives ours. A
                // non-empty list that doesn't match stays in the service, so playback of the other
                // list carries on and isPlayingThisPlaylist stays false.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Use the service's playlist if it matches ours.
                    if (playlist.matches(audioPlaylist)) {
                        // From here on this activity and its adapter hold the playlist object
                        // returned by the service instead of the one built in onCreate.
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter audioAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Use the one from this activity
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // See if we need to auto-play a track from the list.
                boolean isThisList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different list.
                // A service paused on this very list therefore isn't restarted when the activity
                // comes back.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isThisList;
                // An explicit AutoPlayTrack from the launching intent wins over shouldAutoPlay.
                // Both are cleared after this single attempt even when canAutoPlay was false, so a
                // later reconnect won't start playback.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // The indicators show the modes read from preferences, which getShuffleMode and
            // getRepeatMode consult before the list or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes. audioService keeps its last reference until onDestroy, and
            // playTrack uses serviceBound to decide whether to bind again.
            serviceBound = false;
        }
    };

    // cache service connector
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio106658_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the visibility of the current time view while paused.
    private boolean timeBlinkVisible = false;

    /**
     * Each tick toggles the current-time view between visible and invisible. It starts when the
     * service is paused on this list and stops in hideTimeBlink, which also forces the view
     * visible so the time doesn't stay hidden after a pause ends.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    //===============
    // User Selection
    //===============

    private boolean ringtoneEnabled = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu and
     * the share action of the options menu. With false, onCreateContextMenu omits the entry, the
     * matching onContextItemSelected case breaks without acting, and onCreateOptionsMenu removes
     * the share item.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Tints for the player controls. normalColor is used for play, pause, prev, next and the time
     * and title texts, and activeColor for the shuffle and repeat indicators. applyToolbarColors
     * recomputes both in onCreate and again when the toolbar swatch is ready.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * The sound type (a CONTEXT_MENU_GROUP_* value) and track index of a set-as-sound request that
     * is waiting on a permission dialog or the settings screen; -1 means nothing is pending. Both
     * are reset to -1 when the request is granted, refused or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    //=================
    // User Interface
    //=================

    // This is the view where the items in the audio playlist are shown.
    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    // The refresh menu item.
    private MenuItem refreshItem;

    // true if the refresh animation should start once the refresh menu item exists.
    private boolean refreshAnimating;

    // true if the refresh menu item should be shown.
    private boolean needsRefresh;

    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView timeTotalView;

    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when no title view existed. It is saved
     * across recreation and compared with the no_track string to decide whether now-playing text
     * may overwrite the title.
     */
    private String statusText;

    /**
     * true when Playlist.isExpandable reports that the track resources must be expanded by
     * Audio106658_PlaylistManager. The list is then loaded, saved and refreshed through that
     * service instead of being built inline, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable = false;

    // The play button; never shown together with the pause button.
    private ImageButton playButton;

    // The pause button; never shown together with the play button.
    private ImageButton pauseButton;

    private boolean retainingInstance;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as showTrackInfo's dialog update and the dialog removals, run on the UI thread
     * whichever thread posts them.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Reused by showToast so that repeated mode changes replace the text of one toast instead of
     * queueing several.
     */
    private Toast toast = null;

    // Updates the seek bar and current time every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself one second later only while the service reports playing, so a
            // pause or stop ends the loop; updatePlayerUi posts it again when it finds playback
            // running. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L); // 1 second
                    }
                }
            }
        }
    };

    //===========
    // Listeners
    //===========

    @Override
    public void onClick(final View v) {
        // Dispatches on the view id. Play, pause and stop send explicit intents to the bound
        // service's class, so with no service reference these buttons do nothing, while prev and
        // next fall back to moving the local selection.
        if (v != null) {
            int clickID = v.getId();

            if (clickID == R.id.play) {
                if (audioService != null) {
                    // Before playing, the service receives this list and a start position of 0,
                    // and the track index extra is the list's current index. A row chosen with
                    // prev or next while idle is therefore the one that starts; a null list sends
                    // index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent mediaPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    mediaPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    mediaPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                    startService(mediaPlayIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (clickID == R.id.pause) {
                if (audioService != null) {
                    Intent mediaPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(mediaPauseIntent);
                }

            } else if (clickID == R.id.stop) {
                if (audioService != null) {
                    Intent mediaStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(mediaStopIntent);
                }

            } else if (clickID == R.id.prev) {
                // If the service is playing this list, it moves to the previous track itself.
                // Otherwise only the local selection moves and the adapter redraws, and nothing
                // starts playing; the next button follows the same rule.
                if (isPlayingThisPlaylist()) {
                    Intent mediaPrevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(mediaPrevIntent);
                } else {
                    // Move the selection back in the list without playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (clickID == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent mediaNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(mediaNextIntent);
                } else {
                    // Move the selection forward in the list without playing.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (clickID == R.id.indicator_shuffle) {
                // Two-state toggle. setShuffleMode applies the mode to both lists, stores it and
                // shows the string as a toast.
                Playlist.ShuffleMode curMode = getShuffleMode();
                if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (clickID == R.id.indicator_repeat) {
                // Toggle to the next mode: off -> one track -> all tracks -> off.
                Playlist.RepeatMode mRepeatMode = getRepeatMode();
                switch (mRepeatMode) {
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
    }

    //-------------------
    // Recycler Listener
    //-------------------

    @Override
    public final void onItemClick(final int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound to
        // an item, are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int pos) {
        AudioItem item;

        // Each entry uses the group id for the action and the item id for the track position,
        // which is how onContextItemSelected decodes the choice. An invalid position or a missing
        // list gives an empty menu; a null item gets the generic title and no info entry.
        if (playlist != null && playlist.isValidIndex(pos)) {
            item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // context menu item to show the track info
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; setAsSound repeats that check for
            // TYPE_RINGTONE.
            if (ringtoneEnabled && (hasTelephony())) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    //----------------
    // Content Reader
    //----------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio106658_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //---------------------
    // Overridden methods
    //---------------------

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used for the write settings screen.
        if (requestCode == 50) {
            // Back from the write-settings screen opened by requestSettingsPermission. If the
            // permission was granted and a request is still pending, the flow continues to the
            // storage-permission step with the saved type and track; if not, the pending request
            // is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestFilePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action, as set in
        // onCreateContextMenu; an id of -1 goes straight to the base class. Once the id isn't -1,
        // every group except the default case ends in true, even when its break skips the action,
        // because control falls through to the final return true.
        int trackIndex = item.getItemId();
        // Check if this is one of ours.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != CONTEXT_MENU_GROUP_TRACK_INFO) {
                switch (groupId) {
                    case CONTEXT_MENU_GROUP_RINGTONE: {
                        if (ringtoneEnabled) {
                            // From Android M on, setting a system sound needs the write-settings
                            // permission before the storage permission. Without it,
                            // requestSettingsPermission asks through a dialog and the system
                            // screen, and onActivityResult resumes with requestFilePermission.
                            if (canWriteSettings()) {
                                requestFilePermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                            } else {
                                requestSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                            }
                            return true;
                        }
                        break;
                    }
                    case CONTEXT_MENU_GROUP_NOTIFICATION: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestFilePermission(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex);
                            } else {
                                requestSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex);
                            }
                            return true;
                        }
                        break;
                    }
                    case CONTEXT_MENU_GROUP_ALARM: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestFilePermission(CONTEXT_MENU_GROUP_ALARM, trackIndex);
                            } else {
                                requestSettingsPermission(CONTEXT_MENU_GROUP_ALARM, trackIndex);
                            }
                            return true;
                        }
                        break;
                    }
                    case CONTEXT_MENU_GROUP_SHARE_TRACK: {
                        if (shareEnabled) {
                            Intent shareIntent = null;

                            // The shared text comes from getListeningToText; the app-name fallback
                            // applies only if that text is empty. A missing list or item shows an
                            // error toast and no share intent is started.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String shareTrackMessage = getListeningToText(audioItem);
                                    // Falls back to the app name when no text was built.
                                    if (shareTrackMessage.length() == 0) {
                                        shareTrackMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareTrackMessage);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                        // Queues a cache download whose completion fires a PendingIntent that
                        // starts AudioService playing this track. Live streams, items that can't
                        // be downloaded, and a missing list or item break out and return true
                        // without acting.
                        if (playlist == null) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null || !audioItem.isDownloadable() ||
                                audioItem.type.isLiveStream()) {
                            break;
                        }

                        // With flags 0, getService returns an existing PendingIntent, old extras
                        // included, when one exists for an equal intent (equality ignores extras)
                        // and the same request code. Codes from IdGenerator.next() that differ
                        // from earlier ones keep each request's extras apart.
                        int code = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio106658_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
                        }

                        // The play intent also carries a nested PendingIntent that sends a LOAD
                        // request for the saved playlist file to the manager, next to the track
                        // index, the playlist id, the manager's action prefix and, when present,
                        // the title.
                        Intent loadIntent = Audio106658_PlaylistManager.createLoadIntent(
                                this, "Audio106658_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                code,
                                playIntent, 0);

                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, the download is queued directly. Otherwise
                        // an explicit DOWNLOAD intent starts AudioCacheService with the uri, the
                        // autoplay flag and the play PendingIntent in its extras.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri,
                                    false,
                                    true,
                                    playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    case CONTEXT_MENU_GROUP_DOWNLOAD: {
                        // Plain download without playback, with the same bound-or-intent fallback
                        // and AUTOPLAY false; live streams and items that can't be downloaded are
                        // skipped.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                        // Cancelling needs the bound cache service; unlike download and delete,
                        // there is no intent fallback.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    }

                    case CONTEXT_MENU_GROUP_IS_DOWNLOADED:
                    case CONTEXT_MENU_GROUP_IS_NOT_DOWNLOADED:
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    case CONTEXT_MENU_GROUP_PAUSE:
                        // Pause acts only when the row is the current track of the list the
                        // service plays, and stop follows the same rule. startPosition and
                        // autoplay are reset before the command is sent.
                        if (audioService != null && playlist != null) {
                            // Only pause if this is the current track of the playing list.
                            boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                            if (isCurrent) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_STOP:
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                            if (isCurrent) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_REWIND:
                        // Rewinding the current track of the playing list seeks to 0 and resets
                        // the cache's stored progress for its uri. Any other row only has its
                        // stored progress reset, which needs the bound cache service. The adapter
                        // then redraws so the rows are rebound with the new state.
                        if (audioService != null && playlist != null) {
                            boolean rewound = false;
                            if (playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)) {
                                // The item that is being rewound is current.
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(
                                            playlist.getUri(trackIndex), 0);
                                }
                                rewound = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(
                                        playlist.getUri(trackIndex), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
                                if (audioAdapter != null) {
                                    audioAdapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_DELETE: {
                        // Delete goes to the bound cache service or, if it isn't bound, to
                        // AudioCacheService through a DELETE intent that carries the uri.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // The item is stored before showDialog because onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO reads pendingInfoItem to choose and start the fetch
                // task.
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio106658_activity_title);

        // Inflate the controls stub.
        ViewStub configStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub. With setInflatedId(View.NO_ID), the inflated root
        // keeps whatever id its own layout gives it.
        if (configStub != null) {
            configStub.setLayoutResource(R.layout.music_controls);
            configStub.setInflatedId(View.NO_ID);
            View inflated = configStub.inflate();
            if (inflated == null) {
                configStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change. All control buttons route to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that its own size doesn't depend on the
        // adapter's contents, which lets it skip some layout work when items change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once; both share paths pass it to AppUtils.getAppName for the fallback text.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean readyForUpdate = false;

        // Restores dialog, title and refresh-action state. readyForUpdate turns true when the info
        // dialog was showing or a fetch was pending, and it later forces a playlist load with a
        // max age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            readyForUpdate = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                readyForUpdate = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the list and the service are both ready,
            // and it applies even after recreation. A launch from the notification, or a
            // recreation, only prevents the automatic start of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        if (savedInstanceState != null || fromNotification) {
            shouldAutoPlay = false;
        } else {
            shouldAutoPlay = true;
        }

        // If the manager isn't already loading, an expandable list is requested asynchronously and
        // arrives through PlaylistManagerReceiver, while a fixed list is built right away from the
        // four resource arrays. If it is loading, this instance waits for that broadcast,
        // recomputing the expandable flags only on a fresh start and restarting the spinner if an
        // expansion is running.
        if (!Audio106658_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio106658_track_types,
                    R.array.Audio106658_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. 0 is used when the recreated
                // activity had the info dialog open or a fetch pending.
                long refreshRate = showingTrackInfo || readyForUpdate
                        ? 0L : 86400000L;
                loadPlaylist(refreshRate);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key, source and class name are set in expandPlaylist, so a list built
                // here and one expanded by the manager carry the same identifying fields; the
                // modes come from preferences.
                expander.key = "Audio106658/playlist_520699_57219_106658";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio106658_track_files,
                        R.array.Audio106658_track_titles,
                        R.array.Audio106658_track_descriptions,
                        R.array.Audio106658_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                // refreshList may run before the service connects. Its auto-play step is then
                // skipped, and onServiceConnected performs it instead.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio106658_track_types,
                        R.array.Audio106658_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio106658_PlaylistManager.isExpanding(this)) {
                // start the progress animation
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (mDisplay != null) {
            lastRotation = mDisplay.getRotation();
        }

        // -1 means there is no swatch text color yet, so the toolbar theme's primary color is used
        // until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset. OK and cancel both clear showingTrackInfo, so a later
                // save records the dialog as closed.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running fetch and drops
                        // the pending item. removeDialog discards the instance, so the next
                        // showDialog builds and prepares a new one. With no task running, the
                        // dialog just closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareMenuEnabled false, the share item is removed, so onOptionsItemSelected's share
        // case can't be reached through this menu.
        if (shareMenuEnabled) {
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

        // Start the refresh animation if it was requested before the menu existed.
        if (needsRefresh) {
            // refreshItem is kept only when the refresh action is shown, so startRefreshAnimation
            // and stopRefreshAnimation act on it. Otherwise the item is removed and both methods
            // only change refreshAnimating.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
        // Make sure we don't show the dialog.
        if (pendingTask != null) {
            // Stopping the fetch here means no metadata task outlives this instance. Clearing
            // audioService means later code run through this activity finds no service.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent mediaStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(mediaStopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position, then rebuilds the list through the manager.
                // PLAYLIST_EXPANDED later installs the list and stops the spinner that
                // expandPlaylist starts.
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The shuffle cases leave handled false, so after the mode changes the item is also
            // passed to super.onOptionsItemSelected and its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat cases count as handled only when a list exists. Without one, the mode
            // isn't changed and the base class gets the item.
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
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the stream uri for streams. With no service track it describes the
                // list's current item, and it falls back to the app name when nothing was built.
                String shareTrackMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareTrackMessage = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (shareTrackMessage.length() > 0) {
                            shareTrackMessage += " ";
                        }
                        shareTrackMessage += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareTrackMessage = getListeningToText(audioItem);
                }

                if (shareTrackMessage.length() == 0) {
                    shareTrackMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent newIntent = new Intent("android.intent.action.SEND");
                newIntent.setType("text/plain");
                newIntent.putExtra("android.intent.extra.TEXT", shareTrackMessage);
                startActivity(newIntent);
                handled = true;
                break;
            }
            default:
                break;
        }

        // If this item wasn't for us, call whoever else can handle it.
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
        super.onPause();
        // The list's scroll position and player state are written to preferences each time the
        // activity leaves the foreground; refreshList reads the scroll position back.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when its field is non-empty, and hides all three otherwise.
            // The title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // trackInfoScrollY is the offset saved before recreation, or 0 after
                        // showTrackInfo, so a newly shown dialog opens at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the scrollview has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch for the pending item: live streams use MetadataFetchTask, assets
            // use AssetInfoTask and anything else uses UrlMetadataTask. Each task gets a listener
            // built with this activity and the item, and pendingTask is set so the cancel listener
            // and onDestroy can stop it.
            final AudioItem item = pendingInfoItem;

            if (item != null) {
                // A live stream whose uri equals lastHtml is not fetched again; the dialog opens
                // at once with TrackInfo2.empty() instead of fetched data.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        MetadataFetchTask.DownloadListener streamCallback = new TrackInfoLoadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(streamCallback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Get the id3 info for the selected track.
                pendingInfoItem = item;
                TrackInfoListener callback = new TrackInfoReadyListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String link = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // When a folder is set, the asset path is the playlist folder plus the
                        // uri: folder "audio" and uri "a.mp3" open "audio/a.mp3". An empty or
                        // missing folder uses the uri alone.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + link : link;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset can't be opened, for example because no such asset exists,
                        // the pending state is cleared and TrackInfoFallback is posted with the
                        // item instead.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                UrlMetadataTask task = new UrlMetadataTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. The removal is posted because the
            // dialog is still being prepared at this moment.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu radio items that match the stored modes each time the menu is about
        // to show, so changes made with the indicator buttons appear here.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound group passed by requestFilePermission, and it maps back to
        // the RingtoneManager type. Only the first result is checked because a single permission
        // was requested.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every code, including those handed to super, whether or not
        // the permission was granted.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a stop, an expandable list is refreshed based on the manager's status. EXPANDED
        // starts a new expansion, SAVED reloads the saved file with a one-day max age, and other
        // states leave the list alone.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus state = Audio106658_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // Reload the list with a max age of a day
                loadPlaylist(86400000L);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read in onCreate. The scroll offset is taken from the live dialog
        // only while it is showing; otherwise the key is omitted and onCreate falls back to 0.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service; the UI is updated once it is connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent doubles as the bind intent, and BIND_AUTO_CREATE creates the
            // service if it isn't running.
            Intent mediaPlayIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
            mediaPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(mediaPlayIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is created and registered only when onStop has released the previous one, so
        // repeated starts never register the same kind twice with the LocalBroadcastManager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio106658.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // While no service reference exists yet, this shows the idle state (disabled seek bar,
        // 0:00, no_track); onServiceConnected updates it again.
        updatePlayerUi();
    }

    // Sets the track as ringtone, notification or alarm sound.
    private void setAsSound(int trackIndex, int type) {

        // Make sure we have external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio106658.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Guards run in order: storage mounted, valid index, not a live stream, and a phone radio
        // for ringtones. Each failure shows a toast naming the sound type. On success,
        // SetRingtoneService is started with the item, the playlist folder and the type, and its
        // result arrives in SetRingtoneReceiver.
        AudioItem audioItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Audio106658.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio106658.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(Audio106658.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio106658.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Only save the playlist if we're not saving it already.
            if (!Audio106658_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Everything onStart set up is released here and the background sync is cancelled, so the
        // next onStart binds and registers afresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updatePlayerUi look them up again;
        // with trackTitleView null, the next updatePlayerUi writes the now-playing text.
        trackTitleView = null;
        seekBar = null;
        hideTimeBlink();

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, int toolbarTextColor) {
        // -1 means the swatch has no toolbar color, and the controls background stays unchanged.
        // The text color is applied either way, with -1 again meaning the theme color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //========
    // Helpers
    //========

    // Applies the given color (or the toolbar theme color if -1) to the player controls.
    private void applyToolbarColors(int toolbarTextColor) {
        // normalColor is the given text color or, for -1, the toolbar theme's primary color; it
        // stays unchanged if the theme attribute is missing. activeColor is the theme's secondary
        // color derived from normalColor, or normalColor itself when there is no theme.
        if (toolbarTextColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                normalColor = toolbarTextColor;
            }
        } else {
            normalColor = toolbarTextColor;
        }
        activeColor = normalColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    // Helper function to expand the list
    private void expandPlaylist() {
        // Sets a list built from the key, source, modes and class name, without the resource
        // arrays, as the manager's current playlist. It then asks the manager to expand the track
        // resources named by the array ids and save the result to the playlist file.
        // PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, ends the spinner started here.
        Intent expandIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio106658_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio106658/playlist_520699_57219_106658";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio106658_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio106658_track_files);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio106658_track_titles);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio106658_track_descriptions);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio106658_track_types);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
                "Audio106658_playlist.json");
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // start the progress animation
        startRefreshAnimation();
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Audio");
        return builder.toString().toLowerCase() + "_event";
    }

    //--------------
    // SetRingtone
    //--------------

    private String getSoundTypeName(int type) {
        String soundType;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    private void playTrack(final int trackIndex) {
        // Makes the index current in this list, then asks the service to play it with this list.
        // The row's item comes from the adapter, so without an adapter, an item or a service,
        // nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent mediaPlayIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            mediaPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
            startService(mediaPlayIntent);

            // Clearing the cached title view makes the next updatePlayerUi take its first-time
            // branch and write the now-playing text.
            trackTitleView = null;

            // Bind to the player; the view is updated in the onServiceConnected callback.
            if (!serviceBound) {
                // When the service reference exists but is no longer bound, the same play intent
                // is used to bind again, and the controls update in onServiceConnected.
                serviceBinding = true;
                bindService(mediaPlayIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    // Sets the adapter for the current playlist and restores the list position.
    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
        // row saved as listIndex by savePlaybackPosition, or 0 if none was saved.
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio106658));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play follows the rules of onServiceConnected: an explicit track first, else
            // track 0 when shouldAutoPlay is set, each only if the service is stopped or paused on
            // another list. Without a service this step waits for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isThisList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean isThisList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisList) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    // Helper function to save the playlist
    private void savePlaylist() {
        // The list reaches the manager through its static current-playlist slot, not through the
        // intent. It is set before startService so it is in place when the manager handles SAVE.
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.action.SAVE", null,
                this, Audio106658_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
                "Audio106658_playlist.json");
        Audio106658_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when there is none, plus the list's player
            // state name and current index; commit writes synchronously.
            int topView = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topView == RecyclerView.NO_POSITION) {
                topView = 0;
            }

            // Now store these variables into preferences.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", topView);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(final String time) {
        // The time views are looked up lazily and cached; if the view is missing, the call does
        // nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    // Start the progress action (refresh) animation
    private void startRefreshAnimation() {
        // The refresh item's expanded action view serves as the spinner. Without a menu yet, the
        // request is held in refreshAnimating and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * refreshAnimating is cleared even when no item exists, which drops a request still waiting
     * for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    //
    // Updates the player controls with the most recent player information.
    //
    private void updatePlayerUi() {

        // The seek bar is looked up on every call. When the service is playing this list, the bar
        // is enabled and filled from the service; otherwise it is disabled, and the times, title
        // and buttons return to their idle state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title when the title view hasn't been
                    // looked up yet (first update, or after playTrack or onStop cleared it), or
                    // when the status is null or no_track. An error message set by a broadcast
                    // therefore stays.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    }

                    int pos = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeString);

                    // The progress loop starts only while playing; a paused track shows its
                    // position without ticking.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L); // 1 second
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every update. Only user drags seek, and only when
                // this list is the one playing; the time text follows the drag whenever a service
                // reference exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set the play or pause button's visibility as appropriate.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // When another list is playing or there is no service, the bar is disabled and
                // reset, and the rows are rebound with the current state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Set the track title to no track.
                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);

                // Make sure the current time field doesn't blink.
                hideTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Make sure the current time field doesn't blink.
    private void hideTimeBlink() {
        // Does nothing until the time view has been looked up.
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(final String description) {
        // statusText is kept even when no view exists yet, so the title survives recreation and
        // appears once the view is found.
        statusText = description;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }

    //
    // Checks if the player service is playing the list we are displaying.
    //
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Shows the pause button while playing this playlist, otherwise the play button.
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        // Exactly one of play and pause is visible: pause only when playing and the service holds
        // this list, play otherwise.
        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getListeningToText(AudioItem item) {
        // Builds the argument for the listening_to string: the title followed by the non-empty
        // artist, album and year in parentheses. For example, title "Song", artist "A", no album
        // and year "2001" give "Song (A, 2001)". Streams append a space and the uri. Without a
        // title only the uri is used, and with neither the argument is an empty string.
        String listeningTo = "";

        String trackTitle = null;

        if (item != null) {
            trackTitle = item.title;
        }

        if (trackTitle != null && trackTitle.length() > 0) {
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;

            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;

            if (trackArtist != null && trackArtist.length() > 0) {
                hasArtist = true;
            }
            if (trackAlbum != null && trackAlbum.length() > 0) {
                hasAlbum = true;
            }
            if (trackYear != null && trackYear.length() > 0) {
                hasYear = true;
            }

            if (hasArtist || hasAlbum || hasYear) {
                trackTitle = trackTitle + " (";
                if (hasArtist) {
                    trackTitle = trackTitle + trackArtist;
                    if (hasAlbum) {
                        trackTitle = trackTitle + ", " + trackAlbum;
                    }

                    if (hasYear) {
                        trackTitle = trackTitle + ", " + trackYear;
                    }
                } else if (hasAlbum) {
                    trackTitle = trackTitle + trackAlbum;
                    if (hasYear) {
                        trackTitle = trackTitle + ", " + trackYear;
                    }
                } else if (hasYear) {
                    trackTitle = trackTitle + trackYear;
                }
                trackTitle = trackTitle + ")";
            }
            if (item.isStream()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle = trackTitle + item.uri;
            }
            listeningTo = trackTitle;
        } else {
            String uri = null;
            if (item != null) {
                uri = item.uri;
            }
            if (uri != null && uri.length() > 0) {
                listeningTo = item.uri;
            }
        }

        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    // -------------------
    // Playlist Management
    // -------------------

    private void loadPlaylist(long refreshRate) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list instead.
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.action.LOAD", null,
                Audio106658.this, Audio106658_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME",
                "Audio106658_playlist.json");
        // Maximum age of the saved playlist before it is refreshed.
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshRate);
        startService(loadIntent);
    }

    // Hands the given playlist to the audio service, keeping the current track in sync.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new list while keeping it on the track it holds. With no service
        // list, the new one is set directly. If the service list equals this activity's list,
        // which callers have just set to newPlaylist, only the player state is copied. If it
        // neither equals nor matches, the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.prepare();
                if (!audioList.isEqualTo(playlist)) {
                    if (!audioList.matches(newPlaylist)) {
                        return;
                    }
                    // The current index comes from the service list unless it is -1 or no longer
                    // refers to the service's current item. In that case the item is looked up in
                    // the new list, first as an item and then by uri. Example: the service plays
                    // uri X, which sits at index 5 of the new list, so the new list's current
                    // index becomes 5.
                    int currentIndex = audioList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Look the item up in the new list, first by item, then by uri.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that isn't valid in the new list, such as -1 when the item was not
                    // found, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // true if the cached file with the given name exists.
    private boolean isCachedFilePresent(String filename) {
        // A null or empty name, or an unbound cache service, counts as absent; the full path comes
        // from the cache service.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Resolves the shared preferences used for the playlist mode and repeat mode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", Context.MODE_PRIVATE);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The pending fields are cleared before posting, so once a result has arrived the progress
        // dialog's cancel listener finds no task to stop.
        pendingTask = null;
        pendingInfoItem = null;

        // everything needs to happen in the UI thread
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // When info is null or is the object TrackInfo2.empty() returns, the title is
                    // the item title and the stream section is emptied, which hides it. Otherwise
                    // the song title is appended after a blank line, and the stream section lists
                    // online status, listener counts and bitrate, one per line.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {

                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online.
                        String infoText = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine;
                        String currentServerInfos = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxNumberOfListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String currentBitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = infoText + currentServerInfos + newLine + peakListeners + newLine + maxNumberOfListeners + newLine + currentBitrate;
                    }

                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden, and the description comes from the item. showDialog runs after the
                    // fields are set because onPrepareDialog reads them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Returns the stored shuffle mode.
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default, so the fallbacks to the list and the
        // service apply only when no preferences object is returned. Enum.valueOf throws
        // IllegalArgumentException for a stored name that isn't a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayMessage) {
        // Turning shuffle on shuffles this list as well as setting its mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist listing = audioService != null ? audioService.getPlaylist() : null;

        if (listing != null) {
            listing.shuffleMode = shuffleMode;

            // Shuffle the service's playlist unless it is equivalent to ours.
            boolean requireShuffle = true;
            // For instance, after onServiceConnected adopted the service's list, both fields can
            // refer to one object that was already shuffled just above, and hasSameOrder then
            // keeps it from being shuffled a second time.
            if (playlist != null) {
                requireShuffle = !listing.hasSameOrder(playlist);
            }
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && requireShuffle) {
                listing.shuffle();
            }
        }

        // The indicator, the stored preference and the toast are updated even when neither list
        // exists, so the choice carries over to the next list.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    // Returns the stored repeat mode.
    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, with REPEAT_MODE as the key and OFF as the default.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter and this list through its field; the stored
        // value is what getRepeatMode returns next time.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color;
            // SEQUENTIAL resets the drawable and tints it with activeColor; SHUFFLE keeps the
            // current drawable and tints it with normalColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;
            // OFF tints with activeColor, and ONE_TRACK and ALL_TRACKS with normalColor. The
            // filter set after the switch is the one left on the view, replacing the colorPrimary
            // filter set for ALL_TRACKS.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by its which argument.
        // Dismissal through back or an outside touch goes to cancelListener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private boolean isNewHtml(final String link) {
        // True only for a non-null link that differs from lastHtml; with lastHtml null, every
        // non-null link is new.
        if (link != null && !link.equals(lastHtml)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean canWriteSettings() {

        boolean permissionGranted = true;

        // Below Android M there is no runtime check, so this returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                permissionGranted = false;
            }
        }
        return permissionGranted;
    }


    private void requestFilePermission(final int type, final int trackIndex) {

        // Second step of the set-as-sound flow. The request is remembered first so the rationale
        // dialog and onRequestPermissionsResult can finish it, and the sound type doubles as the
        // permission request code.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        // If the storage permission is missing, the user either sees an explanation first or is
        // asked directly. If it is granted, the sound is set at once and the pending request is
        // cleared.
        int permissionCode = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCode != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before requesting it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still holds the type stored above
                                        // and is used as the request code.
                                        ActivityCompat.requestPermissions(Audio106658.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The file permission is already granted, so set the sound now.
            switch (type) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestSettingsPermission(int type, int trackIndex) {

        // First step on Android M and later. After confirmation, the system write-settings screen
        // for this package opens with request code 50, and onActivityResult picks the flow up
        // again. Declining or cancelling drops the pending request.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // having no phone radio.
        boolean retval = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // A phone type of NONE means there is no phone radio.
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                retval = false;
            }
        }
        return retval;
    }

    //
    // Receives the broadcasts of the playlist manager.
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // LocalBroadcastManager delivers on the main thread. Handles the results of the LOAD,
            // EXPAND and SAVE requests made by loadPlaylist, expandPlaylist and savePlaylist.
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no list
                // or its list matches the one being replaced, and in that case the service is
                // handed the new list below.
                boolean isPlayingThisList = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The new list is read from the manager's static slot and given the modes stored
                // in preferences, overriding whatever modes it was loaded with.
                Playlist newPlaylist = Audio106658_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the list that was read in.
                    savePlaylist();

                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }

            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be loaded, so expand it.
                expandPlaylist();

            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisList = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio106658_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even if the manager had no list to hand over.
                stopRefreshAnimation();

            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no additional action required
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106658.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name. Only a failed expansion needs
                // handling here, to stop the spinner; an unknown name makes valueOf throw
                // IllegalArgumentException.
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(statusString);
                    switch (state) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both results from SetRingtoneService are received with no action taken.
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do when the sound was set
            } else if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do when the sound could not be set
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        // This runs in the UI thread.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored unless the service is playing this list, so playback of
            // another list never changes these controls.
            String action = intent.getAction();

            // Only update the UI if the service is playing this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must be a PlayerState constant name; a missing extra makes valueOf throw
                // NullPointerException.
                String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playingState = AudioService.PlayerState.valueOf(stateString);
                switch (playingState) {
                    // Preparing shows the new title and the pause button before audio starts, and
                    // resets the bar and the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title to an empty string unless it already shows
                    // no_track, which matches the NOW_PLAYING_TEXT rule below.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes everything from the service, which also restarts the
                    // one-second progress loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        break;

                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are rebound after every state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, and is 0 when the extra is
                // absent.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    String timeText = TimeFormatter.format(pos);
                    setCurrentTimeText(timeText);
                }

            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. While the service is stopped, a
                // non-empty text becomes an empty title unless the current title is no_track, in
                // which case the text is shown.
                String msg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update on a track change
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {
                // The error text becomes the title, and updatePlayerUi leaves it in place until
                // the title view is looked up again.
                String msg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Task to validate the playlist items against their cache items.
     * The result is a Boolean indicating whether any cache item was updated,
     * in which case the list is refreshed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * activity must be assigned before execute, because doInBackground reads the playlist and
         * both services from it on a background thread.
         */
        Audio106658 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. A true result redraws the rows unless the task was cancelled,
            // as onStop does.
            final Boolean addedFileInfo = (Boolean) result;
            if (!isCancelled() && addedFileInfo && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean addedFileInfo = false;

            if (playlist != null && activity.audioCacheService != null) {
                // These settings decide how strict the pass is. Without cache verification, every
                // cached flag is cleared and every unflagged DOWNLOADED item is reset to NONE,
                // because the file-present test is skipped.
                boolean verifyIfNeedsDownload = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // With a service, the pass also reconciles playback states; currentItem is
                    // AudioItem.empty() when another list is playing.
                    boolean isPlayingThisList =
                            activity.playlist.matches(activity.audioService.getPlaylist());

                    // Get the current item of the list being played.
                    AudioItem currentItem = isPlayingThisList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String link = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // For items known to the cache, a set cached flag is cleared when its
                            // file is missing, and an unflagged DOWNLOADED item is flagged if its
                            // file exists and reset to NONE if not. Each change sets addedFileInfo
                            // so the rows redraw.
                            if (activity.audioCacheService.hasItem(link)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(link);
                                if (cacheItem.cached) {
                                    // Clear the flag if the cached file can't be reached.
                                    if (!(verifyIfNeedsDownload && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(link, false);
                                        addedFileInfo = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Flag the item if its file is reachable, otherwise reset its state.
                                    if (verifyIfNeedsDownload && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(link, true);
                                    } else {
                                        activity.audioCacheService.setItemState(link,
                                                CacheItem.CacheState.NONE);
                                    }
                                    addedFileInfo = true;
                                }

                                // QUEUED items start downloading when auto-download is allowed and
                                // the item can be downloaded and isn't live. PLAYING or STREAMING
                                // items that aren't the current item of the playing list are
                                // marked STOPPED.
                                CacheItem.CacheState state1 = cacheItem.state;
                                if (autoDownloadEnabled &&
                                        state1 == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state1 == CacheItem.CacheState.PLAYING ||
                                        state1 == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisList || !isCurrentItem)) {
                                    // Not playing it now, so mark it as stopped.
                                    activity.audioCacheService.setItemState(link,
                                            CacheItem.CacheState.STOPPED);
                                    addedFileInfo = true;
                                }
                            }

                            // Update the state of the item that is currently being played.
                            if (isPlayingThisList && isCurrentItem) {
                                // The current item's cache state mirrors the service: STREAMING or
                                // PLAYING while playing, and PAUSED when paused. In any other
                                // state it is left as it is.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(link, newState);
                                addedFileInfo = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, with the same outcomes as above;
                    // items that need no change are skipped by continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String link = item.uri;
                            if (activity.audioCacheService.hasItem(link)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(link);
                                if (cacheItem.cached) {
                                    if (verifyIfNeedsDownload && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(link, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (verifyIfNeedsDownload && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(link, true);
                                    } else {
                                        activity.audioCacheService.setItemState(link,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                addedFileInfo = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(addedFileInfo);
        }
    }
}
