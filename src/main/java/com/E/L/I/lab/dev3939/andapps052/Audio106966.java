/*
 * Runs an audio playlist screen: it builds a Playlist from resource arrays or loads a saved one
 * through Audio106966_PlaylistManager, shows it in a RecyclerView through PlaylistAdapter, and
 * drives playback by sending action intents to a bound AudioService. Service state comes back as
 * local broadcasts, which the inner receivers turn into seek bar, play/pause button and title
 * updates, while a Runnable polls the playback position once a second during playback. Repeat and
 * shuffle modes live in shared preferences and are copied onto both the activity's playlist and
 * the service's playlist. Context-menu actions fetch track info into managed dialogs, manage
 * downloads through AudioCacheService, or set a track as a ringtone after a chain of
 * write-settings and storage permission steps, whose pending request is held in two fields.
 * onStart binds the service and registers the receivers, and onStop undoes both.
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

import com.E.L.I.lab.dev3939.andapps052.CacheItem.CacheState;
import com.E.L.I.lab.dev3939.andapps052.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps052.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own transport buttons and as PlaylistAdapter's row-click
 * and context-menu listener, so the adapter calls back into onItemClick and onCreateContextMenu
 * with a row position.
 */
public class Audio106966 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    public final void onItemClick(int posn) {
        // Negative positions are ignored; any other position goes to playTrackAt, which makes it
        // the playlist's current index and asks the service to play it.
        if (posn < 0)
            return;

        // Playing the track at this position
        playTrackAt(posn);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id of each item encodes the action and the
     * item id carries the row position, and onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int posn) {
        // An invalid position leaves the menu empty, so no action can later be run with a bad
        // index.
        if (playlist != null && playlist.isValidIndex(posn)) {
            AudioItem audioItem = playlist.getItem(posn);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);

                // Track info is offered only when the row resolves to an item, because that action
                // needs the item itself.
                contextMenu.add(6, posn, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that isPhoneCapable accepts; that check also
            // passes when no TelephonyManager is returned.
            if (ringtoneEnabled && isPhoneCapable())
                contextMenu.add(1, posn, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                contextMenu.add(2, posn, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                contextMenu.add(3, posn, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, posn, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio106966_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    /**
     * Passes the fixed key "material" to the shared static ParentChecker.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * Only the write-settings request is handled here. When the user comes back from the system
     * settings screen with the permission now granted, the stored ringtone request continues to
     * the storage-permission step; if the permission is still missing, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    // -1 in either field means no request is waiting, so both must be set before
                    // the request is resumed.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                        requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Dispatches on the clicked view's id. Each transport action needs a bound audioService, and a
     * tap made before the service connects does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The activity's playlist is handed to the service before the PLAY intent is sent,
                // so the index in TRACK_INDEX refers to this playlist. Without a playlist, index 0
                // is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local playlist's current index moves, and the rows are
                // redrawn so the highlighted row follows it.
                if (isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        // Outside playback, "next" is a MANUAL advance of the local playlist,
                        // which changes only which row counts as current.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes. The current mode is read from
                // preferences, not from the playlist.
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its own
                // toast.
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * The menu item id is the row position stored by onCreateContextMenu, and the group id picks
     * the action. Handled groups fall through to return true even when their guards let nothing
     * happen, while unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int posn = menuItem.getItemId();

        if (posn != -1) {
            switch (menuItem.getGroupId()) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(posn);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLiveStream();

                            // Only the item is stored here. The fetch itself starts in
                            // onPrepareDialog, which reads pendingTrackInfoItem when the progress
                            // dialog is shown.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                // If writing system settings is already allowed, the storage-permission step comes
                // next. Otherwise the write-settings request stores the pending type and row so
                // that onActivityResult can resume it.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(ACTION_SET_RINGTONE_REQUEST_CODE, posn);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_RINGTONE_REQUEST_CODE, posn);
                        }
                        return true;
                    }
                    break;
                case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(ACTION_SET_NOTIFICATION_REQUEST_CODE, posn);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_REQUEST_CODE, posn);
                        }
                        return true;
                    }
                    break;
                case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(ACTION_SET_ALARM_REQUEST_CODE, posn);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_ALARM_REQUEST_CODE, posn);
                        }
                        return true;
                    }
                    break;
                // Shares a text line built from the selected row's metadata. If the built text
                // comes out empty, the line is built from the app name instead.
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(posn);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                // Download-then-play. A PLAY intent for this row, which also carries a
                // PendingIntent that reloads the saved playlist file, is wrapped in a
                // PendingIntent and handed over as the autoplay intent of the download.
                // Non-downloadable items and live streams are skipped.
                case 11: // download and play
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(posn);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching an earlier one with the same action. PendingIntents are
                            // matched by request code and intent, not by their extras.
                            int actionRequestCode = IdGenerator.next();

                            final Playlist playlist = this.playlist;
                            final int trackIndex = posn;
                            final String trackTitle = audioItem.title;

                            Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio106966_PlaylistManager.getPackagePrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", trackTitle);
                            Intent loadIntent = Audio106966_PlaylistManager.createLoadIntent(this, "Audio106966_playlist.json");
                            PendingIntent updatePendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT", updatePendingIntent);

                            PendingIntent autoplayIntent = PendingIntent.getService(this, actionRequestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD intent carrying the same URI and autoplay data starts
                                // AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without autoplay, using the same direct-call or intent route as above.
                case 12: // download only
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(posn);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service, because this action has no intent
                    // route.
                    if (this.playlist != null && cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(posn);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the row, the same as a row tap.
                case 14:
                case 15: // play
                    playTrackAt(posn);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the service is playing this playlist and the row is the
                // playlist's current track. Pausing another row's entry does nothing.
                case 16: // pause
                    if (audioService != null) {
                        if (this.playlist != null) {
                            boolean isPlaying = isPlayingCurrentPlaylist();
                            boolean canPlay = this.playlist.isCurrentIndex(posn);
                            if (isPlaying && canPlay) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(audioIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null) {
                        if (this.playlist != null) {
                            boolean isPlaying = isPlayingCurrentPlaylist();
                            boolean canPlay = this.playlist.isCurrentIndex(posn);
                            if (isPlaying && canPlay) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(audioIntent);
                                return true;
                            }
                        }
                    }
                    break;
                // Restart: for the current playing track, the service seeks to 0 and the cached
                // progress is reset. For any other row, only the stored progress in the cache
                // service is reset. When either happened, the rows are redrawn so the progress
                // display updates.
                case 18: // restart
                    if (audioService != null) {
                        if (this.playlist != null) {
                            boolean isPlaying = isPlayingCurrentPlaylist();
                            boolean canPlay = this.playlist.isCurrentIndex(posn);
                            boolean changed = false;
                            if (isPlaying && canPlay) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                    cacheService.updateProgress(this.playlist.getUri(posn), 0);
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.updateProgress(this.playlist.getUri(posn), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the row's file, directly through the bound service or
                // else through a DELETE intent.
                case 19: // delete cached file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(posn);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    /**
     * Sets up the views, restores saved dialog and refresh state, and then gets a playlist: it
     * starts an async load for expandable playlists and builds one synchronously otherwise. The
     * service binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio106966_activity_title);

        // The stub is given its layout and NO_ID, so the inflated view keeps the ids declared in
        // music_controls; the button lookups below and later lookups of R.id.music_controls depend
        // on those ids.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // These two buttons are cached in fields because updatePlayPauseButtons keeps switching
        // their visibility.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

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

        // recyclerView is assumed to exist in the layout. Several later methods call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name resource as not yet resolved.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);
        // A non-null bundle means the activity is being recreated, for example after rotation.
        boolean rotating = savedInstanceState != null;
        boolean gettingTrackInfo = false;
        // Restores the state saved by onSaveInstanceState. A non-null pendingTrackInfoItem means a
        // track-info fetch was in progress, which affects the refresh age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored status line is written straight back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a row index to play on launch, and -1 means none. Launches from the
            // notification don't trigger default autoplay.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        // Default autoplay of row 0 applies only to a fresh launch not made from the notification.
        // The flag is consumed by refreshList or by onServiceConnected, whichever first has both a
        // playlist and the service.
        autoPlayPending = (savedInstanceState == null && fromNotification == false);
        // While the manager is already loading, no second load is started. The result arrives
        // through PlaylistManagerReceiver.
        boolean loading = Audio106966_PlaylistManager.isLoading(this);
        if (!loading) {
            // Expandable playlists come from the manager's saved JSON file, and the result arrives
            // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio106966_track_types,
                    R.array.Audio106966_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // The value becomes the load intent's MAX_AGE_MILLISECS. 86,400,000 ms is 24
                // hours.
                if ((showingTrackInfo || gettingTrackInfo)) // don't refresh while the track info dialog is involved
                    maxAge = 0;
                else
                    maxAge = 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Fixed playlists are built synchronously from the resource arrays with the
                // persisted modes, so the list can be filled at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio106966/playlist_520699_57219_106966";
                builder = builder.withResources(this,
                        R.array.Audio106966_track_files,
                        R.array.Audio106966_track_titles,
                        R.array.Audio106966_track_descriptions,
                        R.array.Audio106966_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On rotation the restored flags are kept. On a fresh create they are recomputed from
            // the resources. If the manager is expanding, the refresh spinner is restarted.
            if (!rotating)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio106966_track_types,
                        R.array.Audio106966_track_files);
            if (Audio106966_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }
    /**
     * Creates the two managed dialogs: the track-info result dialog and an indeterminate progress
     * dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops the dialog from
                                // being restored after the next rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
                // next showDialog builds a fresh one. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }
    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to the
     * flags, and captures the refresh item for the spinner methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed (startProgressWhenReady) is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
    }
    /**
     * Cancels a running track-info fetch and drops the service reference, so no callback works on
     * a destroyed activity through them.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Each case sets handled when it consumed the item; everything else goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.share:
            {
                // Prefers the service's now-playing text when it has a track, skipping the
                // no_track placeholder, and appends the URI for stream items. Without a service
                // track, the text is built from the playlist's current row.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitleText = audioService.getNowPlayingText();
                    if (trackTitleText != null &&
                            trackTitleText.length() > 0 &&
                            !trackTitleText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                // Falls back to a line naming the app, so the shared text is never empty.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
            }
            break;
            // The repeat items count as handled only when a playlist exists. The shuffle items
            // below never set handled, so super also receives them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;
            // Saves the list position first, then asks the manager to rebuild the playlist from
            // resources. The result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
        }
        // Returns true if this method or super consumed the item, otherwise false.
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
        // Persists the scroll position and playback index on every pause, and refreshList reads
        // the position back.
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * For the progress dialog, starts the fetch that fits the pending item. For the result dialog,
     * copies the stored trackInfo strings into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO_ID: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    boolean isLive = audioItem.type.isLiveStream();

                    // Live streams get a metadata fetch from their URL unless that URL equals
                    // lastBadHtml. In that case empty info is shown right away.
                    if (isLive) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            MetadataFetchTask.DownloadListener metadataReceiver = new Audio106966ButtonListener(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(metadataReceiver);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        // Non-live items are read from the app's assets through an
                        // AssetFileDescriptor or fetched from their URL, and both tasks report to
                        // Audio106966TrackInfoListener.
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener trackInfoFetchListener = new Audio106966TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoFetchListener);
                            trackInfoTask = task;
                            try {
                                AudioItem assetItem = audioItem;
                                String filename = assetItem.uri;
                                String filePrefix = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder, e.g. folder
                                // "music" and uri "a.mp3" gives "music/a.mp3".
                                if (filePrefix != null && !"".equals(filePrefix))
                                    filename = filePrefix + "/" + filename;
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setTrackTitle(audioItem.uri);
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(trackInfoFetchListener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // dismissed on the next UI loop pass.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        });
                    }
                }
            }
            break;
            // Fills the result dialog only while showingTrackInfo is set. Each optional section
            // (artist, album, year, status, description) shows its heading, divider line and text
            // only when its string is non-empty, and otherwise hides all three.
            case DIALOG_TRACK_INFO_ID:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null)
                            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        View artistHeaderLabel = (View) trackInfoView.findViewById(R.id.artist_heading);
                        View artistLabel = (View) trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeaderLabel != null)
                                artistHeaderLabel.setVisibility(View.VISIBLE);
                            if (artistLabel != null)
                                artistLabel.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeaderLabel != null)
                                artistHeaderLabel.setVisibility(View.GONE);
                            if (artistLabel != null)
                                artistLabel.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                        View albumHeaderLabel = (View) trackInfoView.findViewById(R.id.album_heading);
                        View albumLabel = (View) trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeaderLabel != null)
                                albumHeaderLabel.setVisibility(View.VISIBLE);
                            if (albumLabel != null)
                                albumLabel.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeaderLabel != null)
                                albumHeaderLabel.setVisibility(View.GONE);
                            if (albumLabel != null)
                                albumLabel.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                        View yearHeaderLabel = (View) trackInfoView.findViewById(R.id.year_heading);
                        View yearLabel = (View) trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeaderLabel != null)
                                yearHeaderLabel.setVisibility(View.VISIBLE);
                            if (yearLabel != null)
                                yearLabel.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeaderLabel != null)
                                yearHeaderLabel.setVisibility(View.GONE);
                            if (yearLabel != null)
                                yearLabel.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                        View shoutcastHeaderLabel = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLabel = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeaderLabel != null)
                                shoutcastHeaderLabel.setVisibility(View.VISIBLE);
                            if (shoutcastLabel != null)
                                shoutcastLabel.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeaderLabel != null)
                                shoutcastHeaderLabel.setVisibility(View.GONE);
                            if (shoutcastLabel != null)
                                shoutcastLabel.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                        View descriptionHeaderLabel = (View) trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLabel = (View) trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeaderLabel != null)
                                descriptionHeaderLabel.setVisibility(View.VISIBLE);
                            if (descriptionLabel != null)
                                descriptionLabel.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known. trackInfoScrollY is the offset
                                // saved before rotation.
                                final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (sv != null) {
                                    sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeaderLabel != null)
                                descriptionHeaderLabel.setVisibility(View.GONE);
                            if (descriptionLabel != null)
                                descriptionLabel.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Checks the radio items in the shuffle and repeat submenus that match the persisted modes. An
     * unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int checkId = R.id.shuffle_mode_on;
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL)
                    checkId = R.id.shuffle_mode_off;
                MenuItem checkMenuItem = shuffleModeSubMenu.findItem(checkId);
                if (checkMenuItem != null)
                    checkMenuItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkMenuItem = repeatModeSubMenu.findItem(checkId);
                if (checkMenuItem != null)
                    checkMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Storage-permission results arrive under request codes 1–3 and map to ringtone types 1
     * (ringtone), 2 (notification) and 4 (alarm) for pendingTrackIndex. A denial does nothing
     * further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACTION_SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(pendingTrackIndex, 1);
                break;
            case ACTION_SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(pendingTrackIndex, 2);
                break;
            case ACTION_SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, so a later result can't reuse an old
        // row.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. If the manager reports an expanded playlist, it is
        // expanded again; if it reports a saved one, it is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio106966_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the track-info dialog state and the refresh flags under the keys that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read only while the dialog is showing, because only then does its
        // view hold a live position.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    /**
     * Binds the audio service, registers the three local receivers, and redraws the player area.
     * Before the service connects, refreshPlayerState shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set up to play audio
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested blocks a second bindService while one is still connecting; onStop
        // resets both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null. onStop unregisters them and
        // nulls the fields, so each start/stop cycle registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlayerState();
    }
    /**
     * Mirrors onStart: saves the expandable playlist unless a save is already running, cancels the
     * cache task, unbinds the service, and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio106966_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping the cached views makes the next refresh look them up again, and
        // refreshPlayerState uses a null trackTitleView as the signal to rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Stops the blink and the spinner so that neither keeps running while the screen is
        // hidden.
        stopTitleBlink();
        stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar color was found. The accent color is applied either way, and -1
        // there makes applyThemeColors read the theme instead.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(accentColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    // Define the callback for what to do when data is received
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * events from another playlist's playback don't touch this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name, because valueOf throws on null or
                // on an unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // On stop the seek bar and time go back to zero and the title is cleared,
                    // unless it already shows the no_track placeholder.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // While paused, the blink timer makes the current time flash; stopTitleBlink
                    // ends this on the next play, prepare or stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Playing:
                        // On playing, refreshPlayerState sets the seek bar's maximum and position
                        // and starts the one-second polling.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that each row's play-state display
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. When the service is stopped and the
                // title isn't already the placeholder, the title is blanked instead.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (statusMessage != null)
                    setTrackTitle(statusMessage);
            }
        }
    }
    // Define the callback for what to do when data is received
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    // Define the callback for what to do when data is received
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }
        /**
         * Reacts to the playlist manager's results: it adopts a loaded or expanded playlist, falls
         * back to expansion when nothing could be loaded, and stops the spinner on expansion
         * errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean savedIsCurrent = false;
                // Compared against the old playlist before the field is replaced, so this records
                // whether the service was playing (or had no) playlist that this screen showed.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    savedIsCurrent = true;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio106966_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist takes the persisted modes and is merged with the service's
                // state. It is then shown and saved back, and the service is given it if it was
                // playing the old one.
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (savedIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    // Restarts the blinking time if the service is paused on this playlist, since
                    // the redraw above stopped it.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, without saving here, because the expand
                // request already asks the manager to save after expanding.
                boolean savedIsCurrent = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    savedIsCurrent = true;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio106966_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (savedIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name. Only an expansion error
                    // stops the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate.
     */
    protected static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    protected static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    protected static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    protected static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    protected static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * 50 identifies the return from the system write-settings screen. Codes 1–3 serve both as
     * pending request types and as runtime-permission request codes, so onRequestPermissionsResult
     * can map a code straight to a ringtone type.
     */
    protected static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;
    protected static final int ACTION_SET_RINGTONE_REQUEST_CODE = 1;
    protected static final int ACTION_SET_NOTIFICATION_REQUEST_CODE = 2;
    protected static final int ACTION_SET_ALARM_REQUEST_CODE = 3;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO_ID = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    protected static final String STATUS_TEXT_KEY = "StatusText";
    protected static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    protected static final String TRACK_TITLE_KEY = "TrackInfoTitle";
    protected static final String TRACK_ALBUM_KEY = "TrackInfoAlbum";
    protected static final String TRACK_ARTIST_KEY = "TrackInfoArtist";
    protected static final String TRACK_YEAR_KEY = "TrackInfoYear";
    protected static final String TRACK_SHOUTCAST_KEY = "TrackInfoShoutcast";
    protected static final String TRACK_DESCRIPTION_KEY = "TrackInfoDescription";
    protected static final String TRACK_SCROLL_KEY = "TrackInfoScrollY";
    /**
     * Extras read from the launching intent in onCreate.
     */
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    int appNameResId = -1;
    private int toolbarColor;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * -1 in both fields means no ringtone request is waiting. They are set before each permission
     * step and cleared once the request finishes or is refused.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track-info dialog state: whether the result dialog is up, the item being fetched, the
     * running task, and the strings and scroll offset shown. All of it survives rotation through
     * the bundle.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    private boolean autoPlayPending;
    /**
     * playlistExpandable decides whether the playlist goes through the manager (load, save,
     * expand). needRefreshAction keeps the refresh menu item. startProgressWhenReady records a
     * spinner requested before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private CacheRefreshTask cacheTask;
    private boolean retainingInstance;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; the spinner methods check it.
     */
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * Both colors are replaced by applyThemeColors during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested marks a bind that is
     * still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private PlaylistLoader pendingTask;
    /**
     * With these flags false, onCreateContextMenu leaves out the matching actions, and the
     * handlers check the flags again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareIconEnabled = false;
    private boolean titleVisible = false;
    private int displayRotation = -1;
    /**
     * Row to autoplay from the launch intent; it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private static boolean defaultFlag = true;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Tints the play, pause, previous and next buttons and the time and title text with the accent
     * color. The shuffle and repeat indicators get iconColor, a secondary color derived from the
     * toolbar theme and the accent. The indicator methods later switch between these two colors.
     */
    private void applyThemeColors(int applyColor) {
        // -1 means no color was given, so derive one from the toolbar theme
        if (applyColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else
            accentColor = applyColor;
        // The repeat/shuffle indicators use the accent color blended with the toolbar theme
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }
    /**
     * Created while the activity is constructed on the main thread, so the Runnables posted to it
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Once connected, syncs the service's playlist with the activity's, runs any pending autoplay,
     * and redraws the player and mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, and the null checks that follow
            // cover an empty reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Update UI to reflect audio service state.
            refreshPlayerState();

            // Make sure player's time blinks if we're paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // without autoplay.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(audioPlaylist)) {
                    // Use the service's instance of this playlist from now on.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay runs only if the service is stopped, or paused on a different playlist.
                // For example, AutoPlayTrack 3 while the service is paused on this same playlist
                // plays nothing. The flags are cleared either way, so autoplay is tried once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it selects the shared cache file and merges the
     * per-activity cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio106966_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Makes the row current and, when the adapter has an item there and the service is bound,
     * sends the service a PLAY intent with the row index.
     */
    private void playTrackAt(int posn) {
        if (playlist != null)
            playlist.setCurrentIndex(posn);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(posn) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", posn);
            startService(audioIntent);
            // Clearing the cached title view makes refreshPlayerState rewrite the title with the
            // new track's text.
            trackTitleView = null;
            // Need to start before binding so the audio service stays around, but after starting
            // we need to bind so we can get updates from the audio service.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }
    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running on this
     * playlist, whatever the caller passes.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }
    /**
     * Maps ringtone types 1, 2 and 4 to their labels and throws IllegalArgumentException for any
     * other value.
     */
    private String getSetTypeLabel(int type) {
        int typeLabelId = 0;
        switch (type) {
            case 1:
                typeLabelId = R.string.ringtone;
                break;
            case 2:
                typeLabelId = R.string.notification_sound;
                break;
            case 4:
                typeLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeLabelId);
    }
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A device counts as phone-capable unless the TelephonyManager reports PHONE_TYPE_NONE. A
        // missing manager counts as capable.
        boolean phoneCapable = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return phoneCapable;
    }
    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. It
     * finds that track in the new playlist by index, then by item, then by URI. If the service
     * holds an unrelated playlist, the method returns without touching it.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // The audio service may hold a newer state of the playlist than the one just loaded.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist is the activity's current one, the index search is
                // skipped and only the player state is copied.
                if (!audioPlaylist.isEqualTo((Object) playlist)) {
                    if (!audioPlaylist.matches(newPlaylist))
                        return;
                    int newIndex = audioPlaylist.getCurrentIndex();
                    // Find the service's current item in the new playlist
                    if (newIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            newIndex = newPlaylist.indexOf(audioServiceItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // The new playlist takes the service's player state, so rows draw the right play
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Redraws the seek bar and time, then posts itself again after 1000 ms only while the service
     * is playing. A pause therefore ends the loop, and refreshPlayerState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, and the time then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * If the refresh menu item doesn't exist yet, the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
     */
    void startRefreshAnimation() {
        boolean refreshDone = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshDone = false;
        }
        startProgressWhenReady = refreshDone;
    }
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }
    /**
     * Stores the pending request and asks the user for permission. OK opens the system
     * write-settings screen for this package, which returns under code 50 to onActivityResult.
     * Cancel or dismiss drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int posn) {
        pendingRequestType = requestType;
        pendingTrackIndex = posn;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    private boolean canWriteSettings() {
        boolean canWrite;
        // Below API 23 no runtime write-settings permission exists, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }
    /**
     * If storage permission is already granted, the track is set at once: request types 1, 2 and 3
     * become ringtone types 1, 2 and 4. Otherwise it shows a rationale dialog or asks directly,
     * using the request type as the permission request code.
     */
    private void requestStoragePermissionAndSet(int requestType, int posn) {
        pendingRequestType = requestType;
        pendingTrackIndex = posn;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The rationale's OK reads pendingRequestType, the field
                                        // set at the top of this method, as the request code.
                                        ActivityCompat.requestPermissions(Audio106966.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case ACTION_SET_RINGTONE_REQUEST_CODE:
                    setAsRingtoneType(posn, 1);
                    break;
                case ACTION_SET_NOTIFICATION_REQUEST_CODE:
                    setAsRingtoneType(posn, 2);
                    break;
                case ACTION_SET_ALARM_REQUEST_CODE:
                    setAsRingtoneType(posn, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Sends the row to SetRingtoneService with the playlist folder and type. External storage must
     * be mounted, the row must resolve to an item, and it can't be a live stream. Type 1
     * (ringtone) is refused on devices that aren't phone-capable.
     */
    private void setAsRingtoneType(int posn, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(posn) ? playlist.getItem(posn) : null;
                if (audioItem != null) {
                    boolean isLive = audioItem.type.isLiveStream();

                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Private preferences file with a fixed name that holds the persisted repeat and shuffle
     * modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps052.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * The preference wins, defaulting to OFF, and valueOf throws on an unknown stored name. The
     * playlist and service fallbacks run only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String p = prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(p);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Applies the mode to the service, the playlist and the indicator, and stores it with commit,
     * which writes before returning. Menu callers pass a null message, so they get no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * Same order as getRepeatMode: the preference first, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String p = prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(p);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Choosing SHUFFLE reshuffles the activity's playlist each time. The service's playlist is
     * shuffled as well unless hasSameOrder reports that it already follows the activity playlist's
     * order.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Apply the mode to the audio service's playlist too
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * SHUFFLE tints the icon with the accent color and SEQUENTIAL tints the plain icon with
     * iconColor, so the indicator shows the mode by color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color = iconColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with the
     * accent color and OFF with iconColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = iconColor;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    /**
     * The same listener handles both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }
    /**
     * Stores the first fully visible row, or 0 if none is fully visible, with the playlist's
     * player state and current index in this activity's preferences. refreshList scrolls back to
     * listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", pos);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    private boolean isPlayingCurrentPlaylist() {
        // The shared check used by many methods here: true only when the service is bound and its
        // playlist matches this screen's playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    /**
     * Creates the adapter on first use, with this activity as all three listeners, or swaps in the
     * current playlist. It then restores the scroll position and runs any pending autoplay under
     * the same rules as onServiceConnected.
     */
    void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio106966));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int pos = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method returns here. When the service isn't bound
                // yet, the autoplay flags stay set for onServiceConnected.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }
    /**
     * Redraws the player area from the service. When the service isn't playing this playlist, the
     * seek bar is disabled and zeroed and the title shows no_track.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingCurrentPlaylist = false;

            if (audioService != null && isPlayingCurrentPlaylist())
                playingCurrentPlaylist = true;
            if (!playingCurrentPlaylist) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only if it is missing or shows the placeholder, so status
                // or error text from broadcasts isn't overwritten on every refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 as the total time.
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A listener is installed on each refresh. Only user drags are forwarded, and the
            // service seeks only when it is playing this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Don't send position to audio service unless from user
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Gives the manager a fresh playlist carrying the key and persisted modes, then sends EXPAND
     * with the resource arrays and file name, with save-after-expanding set. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner starts now.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106966_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio106966/playlist_520699_57219_106966";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio106966_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106966_track_files);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106966_track_titles);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106966_track_descriptions);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106966_track_types);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106966_playlist.json");
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }
    /**
     * Asks the manager to load the saved JSON file, passing the maximum age in milliseconds.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Load the current playlist.
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.action.LOAD", null, this, Audio106966_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106966_playlist.json");
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)maxAgeMilliseconds);
        startService(loadIntent);
    }
    /**
     * The playlist is set on the manager before the SAVE intent is sent, so the manager saves this
     * instance.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106966.PlaylistManager.action.SAVE", null, this, Audio106966_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106966_playlist.json");
        Audio106966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(final String url) {
        boolean newBadHtml = url != null && !url.equals(lastBadHtml);
        return newBadHtml;
    }
    /**
     * statusText is stored even when the view is missing, so the text still survives rotation and
     * is shown again in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }
    /**
     * Stopping the blink also makes the time visible, so it can't stay hidden in the middle of a
     * blink.
     */
    void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, e.g. title "Blue",
     * artist "Ann", year "1999" gives "Blue (Ann, 1999)". Streams get a space and the URI
     * appended, and an untitled item uses its URI. The result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistText = item.artist;
                String albumTitleText = item.album;
                String yearText = item.year;
                boolean hasArtistText = (artistText != null && artistText.length() > 0);
                boolean hasAlbumTitleText = (albumTitleText != null && albumTitleText.length() > 0);
                boolean hasYearText = (yearText != null && yearText.length() > 0);
                if (hasArtistText || hasAlbumTitleText || hasYearText) {
                    String metadataText = trackTitle + " (";
                    if (hasArtistText)
                        metadataText += artistText;
                    if (hasAlbumTitleText)
                        metadataText += (hasArtistText ? ", " : "") + albumTitleText;
                    if (hasYearText)
                        metadataText += (hasArtistText || hasAlbumTitleText ? ", " : "") + yearText;
                    metadataText += ")";
                    trackTitle = metadataText;
                }
                nowPlayingText = trackTitle;
                if (item.isStream()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }
    /**
     * Asks the cache service for the local path of the given name and checks that the file exists.
     * An unbound service or an empty name gives false.
     */
    private boolean isFileCached(String url) {
        boolean isCached = false;

        if (cacheService != null && url != null && url.length() > 0) {
            String filePath = cacheService.getFilePath(url);
            File mediaFile = new File(filePath);
            isCached = mediaFile.exists();
        }
        return isCached;
    }
    /**
     * The fetch state is cleared at once, and the dialog work is posted, so a fetch listener can
     * call this from any thread. The progress dialog is replaced by the result dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String line1Text = "", line2Text = "";
                    // Stream info becomes a two-part text: the item title plus the current song
                    // title, and a block of status, listener counts and bitrate lines. Without
                    // info only the title is shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        String descriptionText = trackInfo.getSongTitle();
                        line1Text = item.title;
                        if (descriptionText.length() > 0)
                            line1Text += newline + newline + descriptionText;
                        // A non-zero status reads as online.
                        line2Text = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        line2Text += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline;
                        line2Text += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline;
                        line2Text += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline;
                        line2Text += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        line1Text = item.title;
                    }
                    trackInfoTitle = line1Text;
                    trackInfoShoutcast = line2Text;
                    // The artist, album and year are blanked so that values from a previous item
                    // don't reappear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    // Syncs the cache state of each playlist item with the cached files and the player
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * The activity this task reads from; doInBackground dereferences it, so it must be set
         * before execute.
         */
        Audio106966 activity;
        @Override
        protected final Object doInBackground(Object[] arr) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both flags come from NetworkUtils. When the first is false, every item flagged
                // as cached loses that flag.
                boolean wifi = NetworkUtils.isCacheEnabled();
                boolean allowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item stands in for the
                    // current item.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int posn = 0; posn < n && !isCancelled(); posn++) {
                        AudioItem item = activity.playlist.getItem(posn);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only if the first NetworkUtils flag is
                                    // set and the file still exists. A DOWNLOADED entry becomes
                                    // flagged cached when its file exists, and otherwise goes back
                                    // to NONE.
                                    if (!(wifi && activity.isFileCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifi && activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued items are downloaded when downloads are allowed and the
                                // item is downloadable and not live. PLAYING or STREAMING entries
                                // that aren't the current track become STOPPED.
                                if (allowed && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(url, CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // during playback, PAUSED while paused.
                            if (playingCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(url, CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(url, CacheState.PLAYING);
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached-file flags are reconciled.
                    int n = activity.playlist.size();
                    for (int posn = 0; posn < n && !isCancelled(); posn++) {
                        AudioItem item = activity.playlist.getItem(posn);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(wifi && activity.isFileCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifi && activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Reports whether any entry changed, so onPostExecute redraws the list only when
            // needed.
            return new Boolean(playlistChanged);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // Redraws only for an uncancelled run that changed something while the list still
            // exists.
            if (!isCancelled() && bool && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
