/*
 * Runs an audio playlist screen: a RecyclerView of tracks above play, pause, seek, shuffle and
 * repeat controls, driven by a bound AudioService that does the actual playback. The playlist is
 * either built directly from resource arrays or, when expandable, obtained from
 * Audio106986_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with local broadcasts.
 * Those broadcasts replace the shared playlist field and push it to the service. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so service
 * state reaches the UI only between those two calls. Row context menus add track info, setting a
 * sound behind permission prompts, sharing and cache actions.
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
 * Acts as its own button, row-click and row-context-menu listener, so the buttons wired in
 * onCreate and the PlaylistAdapter built in refreshPlaylistView both call back into this instance.
 */
public class Audio106986 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen using the
     * "material" theme can be reached.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch color other than -1, applied as the music controls background in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle. It is kept even when the title view is absent, so
     * onSaveInstanceState can store it under "StatusText" and updatePlaybackUi can tell whether
     * the no-track placeholder is showing.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after an unbind; serviceBound is the flag that says whether the
     * connection is live.
     */
    private AudioService audioService;
    /**
     * Created and registered with the local broadcast manager in onStart, then unregistered and
     * set to null in onStop; a null value means not registered, which keeps onStart from
     * registering a second copy.
     */
    private AudioServiceReceiver stateReceiver;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Cache service taken from cacheConnection's binder; several context menu actions fall back to
     * sending intents to AudioCacheService while it is null, and CacheSyncTask does nothing
     * without it.
     */
    private AudioCacheService cacheService;
    /**
     * Same lifecycle as stateReceiver: registered in onStart and dropped in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it with interruption and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog for id 2 and read by
     * onPrepareDialog and onSaveInstanceState to fill the fields and capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState, reset to 0 for
     * each new info display and restored in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are fields so they outlive the dialog: onSaveInstanceState writes
     * each under its own key and onCreate reads them back, letting onPrepareDialog rebuild the
     * same dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null from the context menu choice until showTrackInfo
     * or a cancel clears it, and saved as "GettingTrackInfo" so a recreated activity treats the
     * info dialog as still pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for pendingItem; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewBadHtml against stream URIs; volatile so a value written on any thread is
     * visible to the UI thread. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding; such playlists are
     * loaded, expanded and saved through Audio106986_PlaylistManager instead of being built
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; the first of
     * onServiceConnected or refreshPlaylistView that finds both a playlist and the service
     * consumes it, playing track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null when the menu is not built or refresh is
     * disabled; startRefreshSpin and stopRefreshSpin expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spin request made while refreshItem was still null, so onCreateOptionsMenu can
     * start it once the item exists; also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu entry is kept; it is set true for expandable playlists.
     */
    private boolean refreshEnabled;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button and its
     * cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. After onServiceConnected adopts the service's copy it is the
     * very instance the service holds, so changes made to it can affect playback order.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheHandle;
    /**
     * The view fields below are looked up lazily on first use, and some are reset in onStop and
     * playTrack so the next access finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, resolved in onCreate while still -1 and used as the
     * share fallback text.
     */
    int appNameResId = -1;
    /**
     * Sound request waiting on a permission step: the code (1 ringtone, 2 notification, 3 alarm)
     * and the playlist position. Both are -1 when nothing is pending and are reset on denial,
     * cancel and completion.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast so rapid mode changes replace the previous message.
     */
    private Toast toast = null;
    /**
     * Accent and secondary tint for the controls; applyTheme overwrites them from the toolbar
     * theme or swatch, and the shuffle and repeat icons pick between them to show on or off.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop's unbind or a disconnect;
     * serviceBinding is set when a bind is requested and reset in onStop when the service was
     * bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Capabilities that gate the ringtone, notification, alarm and share entries of the row
     * context menu and the matching actions in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * When true, onCreateOptionsMenu shows share as an always-visible action; otherwise the share
     * item is removed.
     */
    private boolean showShareAction = false;
    /**
     * Which way the next blink tick turns the elapsed-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run on that thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationIndex = -1;
    /**
     * Index from the launch intent's "AutoPlayTrack" extra, -1 when absent; it takes precedence
     * over autoPlayPending and is cleared once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService, bound from onStart, and from playTrack when not bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; its serviceRef yields the service
            // instance, which may come back null, hence the checks that follow.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refresh first so the seek bar, time labels and buttons reflect the service before
            // playlist reconciliation.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            // Reconciles playlists: a non-empty service playlist matching ours replaces the local
            // one, so both sides share its current index and order; an empty or absent service
            // playlist receives ours; a different non-empty one is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Reset so that handing over or adopting a playlist does not itself start
                        // playback from a saved offset.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may interrupt nothing: it is allowed when the service is stopped, or
                // paused on some other playlist. Example: paused on this playlist gives false, so
                // the paused position is kept.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A requested track wins over the generic pending auto-play; both flags are
                // consumed here whether or not playback starts, so a later refreshPlaylistView
                // does not retry.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The icons read the stored modes, so they are right even when the service playlist
            // was adopted.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the activity-specific file is merged into
            // it and deleted.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio106986_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The handle is dropped together with the connection.
            cacheHandle = null;
        }
    };
    // Blinks the elapsed time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps its
            // layout space, so the controls row does not shift while blinking.
            if (currentTimeView != null) {
                TextView textView;
                int visibility;
                if (blinkVisible) {
                    textView = currentTimeView;
                    visibility = 0;
                } else {
                    textView = currentTimeView;
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the UI thread through seekBar.postDelayed; a -1 position from the service is
            // treated as no position and shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPositionMillis = audioService.getCurrentPosition();
                    if (currentPositionMillis != -1) {
                        seekBar.setProgress(currentPositionMillis);
                        setCurrentTime(TimeFormatter.format(currentPositionMillis));
                    } else {
                        seekBar.setProgress(currentPositionMillis);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself every 1000 ms only while playing, so pausing or stopping ends
                    // the chain; updatePlaybackUi, also reached from a Playing broadcast, starts
                    // it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio106986.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title with whichever of artist, album and year are
     * non-empty in parentheses, then the URI for streams, or the bare URI when there is no title.
     * Example: title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)"; a stream
     * titled "Radio" with no tags and URI u gives "Radio u". The result is always passed through
     * the listening_to string, even for a null item.
     */
    private String getListeningToText(AudioItem item) {
        String str = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parentheses are added only when at least one tag exists, and commas appear only
                // between tags that are present.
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
                // Streams append their URI so the text names the station address; other items
                // share only the title part.
                if (item.isStream()) {
                    if (trackTitle.length() > 0) {
                        str = trackTitle + " ";
                    } else {
                        str = trackTitle;
                    }
                    str = str + item.uri;
                } else {
                    str = trackTitle;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                str = item.uri;
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Entry point for setting a sound. The request is recorded first because the permission answer
     * arrives later, in onRequestPermissionsResult or through the rationale dialog, which both
     * read the recorded code and position. When the permission is already granted it acts at once
     * and clears the record.
     */
    private void requestStoragePermission(int requestCode, final int arg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = arg;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the explanation dialog comes first and the
            // permission request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -2 for the negative button and -1 for the positive one
                        // (DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE); anything other
                        // than OK abandons the pending request.
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio106986.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes straight to the system, and the pending fields
            // stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
        // (alarm), matching getSoundTypeName.
        switch (requestCode) {
            case 1:
                setAsSound(arg, 1);
                break;
            case 2:
                setAsSound(arg, 2);
                break;
            case 3:
                setAsSound(arg, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis travels as an extra,
     * 86400000 ms being 24 hours, and the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.action.LOAD", null, this, Audio106986_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106986_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a track and optional stream metadata. With metadata, the title
     * gains the current song after a blank line and the stream block lists status, current and
     * unique listeners, peak, maximum and bitrate, one per line; without it only the item title
     * remains. Artist, album and year are always emptied, so onPrepareDialog hides those sections
     * on this path.
     */
    private void setTrackInfo(AudioItem track, TrackInfo2 info) {
        String shoutcast;
        // info is compared by reference with TrackInfo2.empty().
        if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + nl + nl + info.getSongTitle() : track.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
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
     * Completion path for stream metadata and failed lookups. The fetch state is cleared at once,
     * while the dialog work is posted so it runs on the handler's thread after the current
     * callback: the progress dialog 3 is removed before the info dialog 2 is shown, scrolled to
     * the top.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state by color: SEQUENTIAL resets the icon and uses the tint color,
     * SHUFFLE keeps the current icon in the accent color, and any other value resets both icon and
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode currentMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (currentMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, then persists
     * it under "PLAYLIST_MODE" and optionally shows a toast. commit writes synchronously, so the
     * stored mode is in place before getShuffleMode reads it again.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String statusMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // The service list is reshuffled only when it does not already have the local list's
            // order; for example, the very instance adopted in onServiceConnected was already
            // reordered by the first shuffle and is not shuffled a second time.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain icon in the tint color, ONE_TRACK the repeat-one
     * icon in the accent color, ALL_TRACKS the plain icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode currentMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (currentMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, updates the icon, and persists it
     * under "REPEAT_MODE" so getRepeatMode and the options menu read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is visible only while playing with the service holding this playlist, and play is
     * shown otherwise; the two buttons are always set opposite each other.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingThis = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThis) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThis) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the disk: true only with a cache service, a non-empty name and an existing file at
     * the path the service gives. It is called from CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts. onPrepareDialog fetches stream metadata only in that case.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * On API 23 and up, writing system settings needs a user grant on a settings screen. OK opens
     * that screen for this package with request code 50, and onActivityResult continues with the
     * storage step using the pending fields; any other answer clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, final int arg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = arg;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    case -1:
                        Intent writeSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettings.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                        startActivityForResult(writeSettings, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the current track if it is still in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; when the service holds no playlist,
        // the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's playlist the index handling is
                // skipped; otherwise the service playlist must match the new one, or the service
                // keeps its own list untouched.
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the item the service plays;
                    // otherwise the new list is searched by item and then by URI. Example: old
                    // index 3 is stale and the service plays an item now at position 5 of the new
                    // list, so indexOf returns 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, which savePosition later
                // stores.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Creates the Toast once with empty text and afterwards only changes its text, so a new
     * message replaces the one on screen; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colors the controls. A value of -1 means derive the accent from the primary color of the
     * toolbar theme attribute, left unchanged when that attribute is absent; any other value is
     * used as is. The tint starts as the accent and becomes the theme's secondary color when the
     * attribute exists. Play, pause, prev, next, title and times get the accent; shuffle and
     * repeat get the tint, their off color.
     */
    private void applyTheme(int accentColor) {
        ImageView nextView;
        int colors;
        if (accentColor == -1) {
            colors = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colors != 0) {
                colors = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colors));
                this.accentColor = colors;
            }
        } else {
            this.accentColor = accentColor;
        }
        this.tintColor = this.accentColor;
        colors = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colors != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colors), this.accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        nextView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (nextView != null) {
            nextView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        nextView = (ImageView) findViewById(R.id.indicator_repeat);
        if (nextView != null) {
            nextView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService after local checks, each failing with a long toast:
     * external storage must be mounted, the position must yield an item, live streams are refused,
     * and a ringtone (type 1) needs a cellular radio. soundType is 1, 2 or 4, as named by
     * getSoundTypeName.
     */
    private void setAsSound(int pos, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(pos)) {
                    item = this.playlist.getItem(pos);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the type; its result
                    // returns as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time and title setters look their view up lazily and do nothing when the layout lacks
     * it.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of a row. The local current index is set first, then the row is read from
     * the adapter, so trackIndex is an adapter position. Only with a row and a known service does
     * it hand the playlist over, with autoplay and offset reset, and send the play action with
     * TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem clickedTrack = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (clickedTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            // Dropping the cached title view makes updatePlaybackUi treat the title as unknown and
            // pull the service's now-playing text.
            this.trackTitleView = null;
            // When the connection is down the same intent is used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 are valid and any other value throws IllegalArgumentException, so callers
     * must pass these sound types, not the request codes 1 to 3.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is stored before the view check so the text is kept even without the view.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service. The expander
     * carries the playlist key, the stored shuffle and repeat modes and this class name, and is
     * published with setCurrentPlaylist before startService; the intent names the four resource
     * arrays and asks for a save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106986_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.key = "Audio106986/playlist_520699_57219_106986";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.className = getClass().getName();
        Audio106986_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106986_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106986_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106986_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106986_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106986_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * later, then scrolls to the saved "listIndex", 0 by default. It then applies the same
     * auto-play rule as onServiceConnected, but only when both a playlist and the service exist;
     * otherwise a pending auto-play waits for the connection.
     */
    void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio106986));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Example: autoPlayTrack 4 with the service stopped plays row 4 and clears both flags;
        // with the service playing another list nothing starts, yet both flags are still cleared.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing requested: return without touching the flags.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named preference file. List scroll position and player state go to
        // getPreferences(MODE_PRIVATE), which is private to this activity.
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, "OFF" when none is saved. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback to the
     * playlist or service mode runs only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible such as for an empty list,
     * plus the playlist's player state and current index, in this activity's private preferences.
     * commit writes synchronously while onPause is still running.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and its playlist matches ours; the play buttons, the
     * seek bar and every broadcast handled by AudioServiceReceiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the permission is granted at install time, so the real check runs only on 23
     * and above.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a null manager counts as having a radio,
     * so only a device reporting no phone type blocks ringtones.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item present its action view is expanded now and the request flag cleared;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
            return;
        }
        this.refreshSpinning = true;
    }

    /**
     * Returns the seek bar and elapsed time to zero, finding the seek bar again if onStop dropped
     * it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view if present and always clears the remembered request.
     */
    void stopRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Redraws the playback controls from the service, looking the seek bar up each time because
     * onStop clears it. When the service plays this playlist and has a track, the bar's maximum is
     * the duration and its progress the position, both in milliseconds, with -1 shown as 0:00; the
     * title is pulled from the service when unknown or the placeholder, and the progress updater
     * is posted while playing. Otherwise the bar is disabled and reset, the title becomes
     * no_track, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPositionMillis = this.audioService.getCurrentPosition();
                    String tempStr;
                    if (currentPositionMillis != -1) {
                        this.seekBar.setProgress(currentPositionMillis);
                        tempStr = TimeFormatter.format(currentPositionMillis);
                    } else {
                        this.seekBar.setProgress(0);
                        tempStr = "0:00";
                    }
                    setCurrentTime(tempStr);
                    int durationMillis = this.audioService.getDuration();
                    setTotalTime(durationMillis != -1 ? TimeFormatter.format(durationMillis) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one. Only user drags act, and they seek the
                // service only while it still plays this playlist, though the elapsed label
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist and asks it to write the JSON
     * file; PLAYLIST_SAVED or an ERROR broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.action.SAVE", null, this, Audio106986_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106986_playlist.json");
        Audio106986_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a blink stopped mid-cycle never leaves it hidden;
     * with no label view nothing is stopped.
     */
    void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored modes rather than the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
     * ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group to name the action and its item id to carry the row position,
     * which onContextItemSelected reads back. The ringtone entry also needs a cellular radio, the
     * same rule setAsSound enforces.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasCellularRadio()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotification) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarm) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio106986_activity_title);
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
        // Names of the activity classes that may act as parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" theme name.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write settings screen opened by requestWriteSettingsPermission. The result
     * code is not read; canWriteSettings is asked again. If granted with a request pending, it
     * continues with the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; views without a handled id do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and plays its current index, or 0 without a
            // playlist; with no known service it does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise they only
            // move the local cursor and redraw the rows, so the selection moves without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes; the repeat button cycles OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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
        }
    }

    /**
     * Runs the row context menu: the item id is the row position and the group id the action, as
     * set in onCreateContextMenu. Actions that find nothing to do break out and still report the
     * item as handled; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        Intent audioIntent;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. Permission to write
            // system settings comes first; once it is held, the storage permission step runs and
            // finally setAsSound.
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, pos);
                        return true;
                    }
                    requestWriteSettingsPermission(1, pos);
                    return true;
                }
                break;
            case 2:
                if (this.canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, pos);
                        return true;
                    }
                    requestWriteSettingsPermission(2, pos);
                    return true;
                }
                break;
            case 3:
                if (this.canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, pos);
                        return true;
                    }
                    requestWriteSettingsPermission(3, pos);
                    return true;
                }
                break;
            case 4:
                if (this.canShare) {
                    // Share builds the listening-to text for the row; a null item or playlist
                    // shows a toast instead and falls through to the final return.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(pos);
                        if (shareItem != null) {
                            String text = getListeningToText(shareItem);
                            String html = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", html);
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
            case 6:
                // Track info stores the row as pendingItem and shows the progress dialog;
                // onPrepareDialog then starts the fetch, which ends in the info dialog.
                if (this.playlist != null) {
                    AudioItem trackInfoItem = this.playlist.getItem(pos);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        this.pendingItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads a row and plays it afterwards. The play intent carries the row
            // index, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist, and is itself wrapped in a PendingIntent. Each wrap takes a fresh request
            // code from IdGenerator, because intent equality ignores extras, so equal intents with
            // the same code would resolve to one PendingIntent.
            case 11:
                if (this.playlist != null) {
                    AudioItem fetchItem = this.playlist.getItem(pos);
                    if (fetchItem != null && fetchItem.isDownloadable() && !fetchItem.type.isLiveStream()) {
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = fetchItem.title;
                        audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", pos);
                        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio106986_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio106986_PlaylistManager.createLoadIntent(this, "Audio106986_playlist.json");
                        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, audioIntent, 0);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service queues the download directly; otherwise a
                        // DOWNLOAD intent to AudioCacheService carries the same URI and play
                        // intent.
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(fetchItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", fetchItem.uri);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Group 12 downloads without playing; live streams and non-downloadable rows are
            // skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(pos);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(downloadItem.uri);
                            return true;
                        }
                        audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", downloadItem.uri);
                        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                        startService(audioIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the connected cache service; there is no intent fallback.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(pos);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row the service is currently playing from this
            // playlist.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Rewind: on the current row it seeks the service to 0 and clears the stored progress;
            // on any other row it clears only the stored progress, which needs the cache service.
            // The rows are redrawn after either change.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deleting a cached file goes through the connected cache service or, without it, a
            // DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(pos);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(deleteItem.uri);
                            return true;
                        }
                        audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", deleteItem.uri);
                        startService(audioIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in order: controls stub, button listeners, list, saved state, launch
     * extras, then the playlist. Saved state is read before the playlist step because it decides
     * the load's max age, and autoPlayPending is set before refreshPlaylistView can consume it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isFromNotification = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio106986_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // setInflatedId(-1) is View.NO_ID, so the inflated controls keep the id given in their
            // own layout.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it need not
        // request a layout of itself for them.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        // This local starts false and also becomes true when a fetch was in progress, so a pending
        // info dialog counts as showing for the load decision below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the header text without waiting for the service.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The refresh flags are restored so onCreateOptionsMenu rebuilds the same menu and
            // resumes any spinner.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch: never after recreation and never when opened from a
        // notification.
        this.autoPlayPending = savedInstanceState == null && !isFromNotification;
        // When the manager is not already loading, an expandable playlist is loaded from the saved
        // file, and any other is built synchronously from the resource arrays.
        if (!Audio106986_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio106986_track_types, R.array.Audio106986_track_files);
            if (this.playlistExpandable) {
                this.refreshEnabled = true;
                // Max age is 86400000 ms (24 hours) normally, and 0 while a track info dialog is
                // showing or pending.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.key = "Audio106986/playlist_520699_57219_106986";
                Playlist.PlaylistExpander loaded = pb.withResources(this, R.array.Audio106986_track_files, R.array.Audio106986_track_titles, R.array.Audio106986_track_descriptions, R.array.Audio106986_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                // The built playlist is shown at once; the service may not be connected yet, in
                // which case auto-play waits for onServiceConnected.
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // A load already running will broadcast its result; only the expandable and refresh
            // flags are recomputed, and only on a fresh start, since recreation restored them.
            if (savedInstanceState == null) {
                this.refreshEnabled = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio106986_track_types, R.array.Audio106986_track_files);
            }
            if (Audio106986_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotationIndex = display.getRotation();
        }
        // First coloring from the theme; onToolbarSwatchReady may color the controls again later.
        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog; both OK and cancel clear showingTrackInfo so it is not restored. Dialog 3
     * is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running fetch, forgets the item and removes
                        // the dialog, so the next showDialog(3) builds and prepares a new one;
                        // without a running task the dialog just closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is either pinned as an always-visible action with its icon or removed. The
     * refresh item is kept only when refreshEnabled, and a spin requested earlier is started now
     * that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshEnabled) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running info fetch and forgets the service before the activity goes; the service
     * connection itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items; handled items return true, and the rest, including both shuffle
     * items, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The repeat items need a playlist; without one they count as unhandled.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                isHandled = false;
                break;
            // Share prefers the service's now-playing text, skipping the no_track placeholder,
            // plus the stream URI when the service's current item is a stream. Without a track in
            // the service it uses the local current item, and with nothing at all it falls back to
            // the app name.
            case R.id.share:
                String listeningTo = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String serviceNowPlaying = this.audioService.getNowPlayingText();
                    if (serviceNowPlaying != null && serviceNowPlaying.length() > 0 && !serviceNowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, serviceNowPlaying);
                    }
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isStream()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + serviceItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(this.playlist.getCurrentItem());
                }
                String shareText = listeningTo.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId)) : listeningTo;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                isHandled = false;
                break;
        }
        if (isHandled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved each time the screen leaves the foreground.
        savePosition();
        this.configChanging = false;
    }

    /**
     * Called before each showing of a dialog, after onCreateDialog has built it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info dialog. The title falls back to track_has_no_title; artist, album,
        // year, stream status and description each show heading, divider and text together, or
        // hide all three when empty. An empty description returns early, before the scroll
        // restore.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHead = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHead = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHead = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutHead = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutHead != null) {
                        shoutHead.setVisibility(View.GONE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.GONE);
                    }
                    if (shoutText != null) {
                        shoutText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutHead != null) {
                        shoutHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutText != null) {
                        shoutText.setText(this.trackInfoShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                }
                View descHead = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descHead != null) {
                        descHead.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descHead != null) {
                    descHead.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(this.trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would have no content height to move within.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the "getting info" progress dialog. Its preparation picks the fetcher:
            // live streams use MetadataFetchTask, assets use AssetInfoTask, and anything else uses
            // UrlMetadataTask. A stream reports back through showTrackInfo, the other two through
            // Audio106986TrackInfoListener, which shows their tags.
            final AudioItem pendingInfoItem = this.pendingItem;
            if (pendingInfoItem != null) {
                if (pendingInfoItem.type.isLiveStream()) {
                    // A stream is fetched only when its URI is not lastBadHtml; otherwise it goes
                    // straight to the info dialog with no metadata.
                    if (isNewBadHtml(pendingInfoItem.uri)) {
                        this.pendingItem = pendingInfoItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio106986DownloadListener(this, pendingInfoItem));
                        this.infoTask = fetchTask;
                        fetchTask.execute(new String[]{pendingInfoItem.uri});
                        return;
                    }
                    showTrackInfo(pendingInfoItem, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = pendingInfoItem;
                TrackInfoListener listener = new Audio106986TrackInfoListener(this, pendingInfoItem);
                if (pendingInfoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String assetName = pendingInfoItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path: the playlist folder, a slash and the item URI, or the URI
                        // alone without a folder. Example: folder "audio" and "a.mp3" give
                        // "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(pendingInfoItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by URL.
                UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                this.infoTask = urlTask;
                urlTask.execute(new String[]{pendingInfoItem.uri});
                return;
            }
            // Reached with no pending item: the progress dialog is replaced by the info dialog,
            // with the fields cleared and showingTrackInfo false.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        showingTrackInfo = false;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = null;
                        trackInfoTitle = null;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem ri = menu.findItem(R.id.repeat_mode);
        if (ri != null) {
            SubMenu repeatSubMenu = ri.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed below keep the repeat_mode_off entry.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from requestStoragePermission. An empty grantResults,
     * which the platform gives when the request is interrupted, counts as denied. The codes map 1,
     * 2, 3 to sound types 1, 2, 4, and the pending request is cleared whether or not it was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed: a manager status of
     * EXPANDED expands it again, SAVED reloads it with a 24-hour max age, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio106986_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before the base class returns its retained object.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. pendingItem is written only when set, so its absence on
     * restore means no fetch was running; the scroll offset is read from the live dialog only
     * while it is showing, otherwise none is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Connects to playback each time the screen becomes visible: binds AudioService with the START
     * action, registers the state, ringtone and playlist receivers on the local broadcast manager,
     * and redraws the controls from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The flags prevent a second bind while one is already
        // connected or in flight.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts: state, now-playing text, position, track change and error.
        if (this.stateReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.stateReceiver = new AudioServiceReceiver();
            if (this.stateReceiver != null) {
                this.broadcastManager.registerReceiver(this.stateReceiver, stateFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless a save is already in progress, the
     * cache task is cancelled, the service is unbound with both bind flags reset, and all three
     * receivers are unregistered. The title view and seek bar are dropped so the next start looks
     * them up again, and blinking and the spinner stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio106986_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.stateReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopTitleBlink();
        stopRefreshSpin();
    }

    /**
     * A toolbar color of -1 is ignored; any other becomes the controls background. The text color
     * goes to applyTheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler, which onCreate uses without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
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

    /**
     * Reacts to the playlist manager's results while the screen is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list: true when the service exists and has either no playlist or one
                // matching ours, false when there is no service.
                boolean isServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio106986_PlaylistManager.getCurrentPlaylist();
                // The new list takes the stored modes; then the service, the rows, the icons and
                // the saved file are brought in line, and a service that was following the old
                // list receives the new one.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
                return;
            }
            // An expansion result is handled like a load but without saving or redrawing the
            // controls, and the spinner stops even when no playlist came back.
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio106986_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpin();
                return;
            }
            // For an ERROR broadcast the STATUS extra names a PlaylistStatus; only ERROR_EXPANDING
            // stops the spinner. PlaylistStatus.valueOf throws for a name that is not a constant.
            if (!"com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps052.Audio106986.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    switch (PlaylistStatus.valueOf(statusCode)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, ignoring every broadcast while the
     * service plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the service's title and the pause button early and zeros the
                    // progress; Stopped resets progress and blanks a real title; Playing redraws
                    // from the service, which restarts the progress updater; Paused shows play and
                    // starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so their play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the seek bar's unit.
                    int rawPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(rawPosition);
                    setCurrentTime(TimeFormatter.format(rawPosition));
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlaying = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder; with the service
                // stopped and a real title shown, the title is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(intentAction)) {
                // An error message, when present, takes the title's place.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity whose playlist and services are read; it must be set before execute.
         */
        Audio106986 activity;

        @Override
        protected final Object doInBackground(Object[] notUsed) {
            // Runs on a background thread and reads the activity's fields directly.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With the service known, each item is checked against both the files and
                // playback; without it only the file check runs.
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist no row is treated as current,
                    // because both later uses of isCurrentPlaying also require isServicePlaylist.
                    AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String from = currentItem.uri;
                            boolean isCurrentPlaying = currentItem.matches(serviceItem);
                            if (activity.cacheService.hasItem(from)) {
                                CacheItem item = activity.cacheService.getCacheItem(from);
                                // A cached flag is cleared when caching is off or the file is
                                // gone; a DOWNLOADED item without the flag gets the flag when the
                                // file exists, and otherwise returns to NONE.
                                if (item.cached) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.cacheService.setItemFlag(from, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(from, true);
                                    } else {
                                        activity.cacheService.setItemState(from, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued items are downloaded when downloads are allowed, skipping
                                // live streams and non-downloadable items; a PLAYING or STREAMING
                                // mark on any row other than the service's current one becomes
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        activity.cacheService.download(currentItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentPlaying)) {
                                    activity.cacheService.setItemState(from, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row becomes STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves the row as
                            // it is.
                            if (isServicePlaylist && isCurrentPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(from, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(from, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the same file checks run; rows with a valid flag, or
                    // uncached rows in a state other than DOWNLOADED, are skipped and do not count
                    // as changes.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String from = currentItem.uri;
                            if (activity.cacheService.hasItem(from)) {
                                CacheItem item = activity.cacheService.getCacheItem(from);
                                if (item.cached) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(from, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(from, true);
                                    } else {
                                        activity.cacheService.setItemState(from, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            // The result reports whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // The rows are redrawn only for a run that completed and changed something.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
