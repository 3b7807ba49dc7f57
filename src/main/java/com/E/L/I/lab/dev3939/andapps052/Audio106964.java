/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and mirrors an AudioService's state into the play, pause, seek and time
 * controls. onStart binds the player service and registers three local broadcast receivers, and
 * onStop unbinds and unregisters them, so player callbacks and broadcasts reach the screen only
 * while it is started. Loading, expanding and saving the playlist go to
 * Audio106964_PlaylistManager as service intents, and its broadcasts swap the new playlist into
 * both the screen and the player. Context menu items send ringtone, share, download, cache and
 * per-track playback requests. Permission flows park their pending request in pendingRequestCode
 * and pendingRequestData until the system answers.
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

public class Audio106964 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of the screen; isParentReachable asks it, with the
     * "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the palette colour last applied to the music controls background; onToolbarSwatchReady
     * updates it only when the palette produced a colour.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track string to decide whether a real title is showing, and it is
     * saved under StatusText across recreation.
     */
    private String statusText;
    /**
     * Set when the player binding connects and cleared in onDestroy. Most handlers test it for
     * null, because clicks, menus and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when the cache service binds and cleared when it disconnects.
     */
    private boolean cacheServiceConnected;
    /**
     * When this is null, the download and delete actions start AudioCacheService with an explicit
     * intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Every receiver in this class is registered and unregistered through this in-process
     * broadcast manager, so only broadcasts sent through the same manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels and drops any running cache sync so it never finishes against a stopped
     * screen.
     */
    private Audio106964.CacheSyncTask cacheTask;
    /**
     * Inflated when the track info dialog (id 2) is created. onPrepareDialog fills its sections,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description. It is saved on recreation, restored by a posted
     * scrollTo, and reset to 0 whenever a new info dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built by fillTrackInfo; an empty string hides the whole stream
     * section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for the progress dialog (id 3). It is saved as
     * GettingTrackInfo so a recreated screen resumes the fetch, and it is cleared once the result
     * is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch. Cancelling the progress dialog or destroying the activity cancels it
     * and drops it.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream address saved under LastBad7Html. isDifferentFromLastBad compares against it, and a
     * live stream whose address equals it gets an empty info dialog with no new fetch. It is
     * volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding. The playlist then comes from
     * Audio106964_playlist.json through the manager, is saved back in onStop, and is rechecked in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It is cleared the first time
     * refreshAdapter or the service connection sees both a playlist and a service, so the first
     * track auto-plays at most once.
     */
    private boolean autoPlayPending;
    /**
     * Becomes true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It stays null until the menu is built, and again when
     * no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be showing. When the menu is not built yet,
     * updateRefreshItem leaves this true so that onCreateOptionsMenu replays it; it is also saved
     * across recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is on screen. OK and cancel clear it; it is saved so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. It is compared with the service's playlist through matches to
     * decide whether the player belongs to this screen, and after a service connect or a load it
     * may be the very object the service holds.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader cacheUpdater;
    /**
     * The seek bar and the views below are looked up lazily. onStop clears seekBar and
     * trackTitleView so they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils the first time, and the share
     * fallbacks use it to name the app.
     */
    int appNameResId = -1;
    /**
     * -1 means no pending request. Otherwise 1, 2 or 3 are the ringtone, notification and alarm
     * requests, and pendingRequestData holds the playlist index they apply to.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestData = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so consecutive mode messages update the
     * same toast.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls. applyToolbarColors overwrites both this and inactiveColor
     * from the theme or the palette.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceConnected and serviceBinding together keep onStart and playTrackAt from binding
     * twice; onStop resets both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context menu entries and their handlers, so a disallowed
     * action is neither offered nor carried out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean showShareAction = false;
    /**
     * Visibility the blink runnable applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the UI thread
     * even when the poster is a background listener.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It takes precedence over
     * autoPlayPending and is reset to -1 after it has been used once.
     */
    private int autoPlayTrack = -1;

    // 音频服务连接
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player binding completes. It reads the service from the binder's
        // serviceRef, then reconciles playlists: when the service already holds a non-empty
        // playlist matching ours, the screen adopts the service's instance; when the service has
        // none or an empty one, ours is handed over. Only after that are the auto-play requests
        // run and the mode indicators redrawn, so playback always uses the reconciled list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            // The controls are redrawn before the blink check, so a paused track shows its real
            // position before the time starts blinking.
            refreshPlaybackUi();
            // A player paused on this screen's playlist makes the current time blink.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service's instance replaces ours and the adapter is pointed at it, so
                    // the screen and the player read one playlist object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // Handing over or adopting a playlist resets the start position and turns
                        // auto-play off, so the service only starts when an explicit play intent
                        // arrives.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Computed after reconciliation. If the service was paused on another screen's
                // playlist, samePlaylist is false and auto-play starts our track; if it was paused
                // on ours, that pause is left alone.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // An explicit AutoPlayTrack index wins over the generic first-track auto-play, and
                // both flags are cleared so neither request runs twice.
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so playback starts when the player is stopped, or
                    // when it is paused on a different playlist; a player that is already playing
                    // is never interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared here; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    // 缓存服务连接
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // When the cache service binds, it stores the service, selects audio_cache.dat and then
        // calls mergeAndDeleteCache with this screen's own cache file name, in that order.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceConnected = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio106964_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache updater is dropped together with the connection flag.
            cacheServiceConnected = false;
            cacheUpdater = null;
        }
    };

    // 暂停时让当前时间闪烁
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each BlinkTimer tick applies the pending visibility and then flips it, so two ticks make
        // one full off-and-on cycle of the current time; nothing happens until the time view has
        // been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // 每秒更新播放进度
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time label, then posts itself again
        // after 1000 ms only while the service is playing, so the loop ends by itself on pause or
        // stop. A position of -1 is shown as 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio106964.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for an item. Artist, album and year are joined in that order inside
     * parentheses after the title, skipping empty ones: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". Stream items get a space and their uri appended. Without a
     * title, the uri alone is used, and a null item gives an empty text. The text is always passed
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.isStream()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request before checking the storage permission, so the permission callbacks know
     * which track and action to resume. Without the permission it either shows a rationale dialog
     * or asks the system directly, and the answer arrives in onRequestPermissionsResult. With the
     * permission it acts at once: request code 1, 2 or 3 becomes sound type 1, 2 or 4 for
     * setAsSound, and the pending request is cleared.
     */
    private void startSaveWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestData = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks again only on OK, reusing the stored request code. Cancel
            // or the negative button clear the pending request, so a later callback cannot act on
            // a stale index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio106964.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingRequestData = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestData = -1;
                            }
                        });
                return;
            }
            // Direct request: the system dialog reports back through onRequestPermissionsResult
            // with this same request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Example: request code 3 (alarm) is turned into sound type 4, which is the value
        // getSoundTypeName and SetRingtoneService expect for an alarm.
        switch (requestCode) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestData = -1;
    }

    /**
     * Asks the playlist manager to load Audio106964_playlist.json, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra: onCreate and onRestart pass 86400000 (24 hours), and a restored
     * track info state passes 0. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.action.LOAD", null,
                this, Audio106964_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106964_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and, for streams, from fetched metadata. A null
     * info, or the shared TrackInfo2.empty() instance compared by identity, gives the item title
     * alone and no statistics. Otherwise the song title is appended after a blank line and the
     * statistics lines are built. Artist, album and year are always cleared here, so those dialog
     * sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // With item title "Radio" and song "Tune", the title becomes "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a metadata fetch finishes. metadataTask and pendingItem are cleared at once, so
     * a later cancel or save no longer sees a fetch in progress. The dialog swap is posted to the
     * UI-thread handler: the progress dialog (id 3) is removed, the fields are filled, the scroll
     * is reset, and the info dialog (id 2) is shown, whose content onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive tint, and SHUFFLE keeps the current
     * icon with the active tint. Any other value also resets the icon, applies the inactive tint
     * and returns before the shared setColorFilter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, redraws the
     * indicator and persists the mode. The toast appears only for a non-empty message, so the
     * options menu, which passes null, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When both references are the same object, the first shuffle already changed its
            // order, hasSameOrder is true, and the list is not shuffled a second time. A service
            // list with a different order, or no screen playlist at all, is shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored so that getShuffleMode can read it back with valueOf;
                // commit writes it synchronously before the toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint. ALL_TRACKS uses the plain icon and ends with the active tint through the
     * shared setColorFilter, so it differs from ONE_TRACK only by icon. Any other value returns
     * early with the plain icon and inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the screen's playlist, redraws the indicator
     * and stores the mode name under REPEAT_MODE for getRepeatMode. As with shuffle, the toast
     * appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal with back or by touching outside, so every way out of the dialog
     * reaches one of the two.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is on and the player holds this screen's
     * playlist; otherwise the play button is shown. Exactly one of the two is visible once both
     * views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false without a bound cache service or with an empty file name; otherwise it checks
     * on disk that the path the cache service reports for the name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri returns false, so it is treated like an address that has already failed.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the stored request from there. Cancel and dismissal clear it.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestData = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingRequestCode = -1;
                            pendingRequestData = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestData = -1;
                    }
                });
    }

    // 用新加载的播放列表替换服务中的播放列表，并保留当前曲目
    private void replaceServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the player while keeping the track it is
        // on. When the service list differs from ours but matches the new one, its current index
        // is carried over, or, when that index no longer points at the player's item, the item is
        // looked up in the new list first by item and then by uri. A service list that matches
        // neither is left untouched. Example: the service index is 3, but the player's item now
        // sits at 5 in the new list, so indexOf returns 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // The service is playing a playlist this load does not describe, so
                        // neither its list nor its position is changed.
                        return;
                    }
                    int currIndex = servicePlaylist.getCurrentIndex();
                    if (currIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            currIndex = newPlaylist.indexOf(playerItem);
                            if (currIndex == -1) {
                                currIndex = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            currIndex = -1;
                        }
                    }
                    // An index that is not found, such as -1, leaves the new playlist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(currIndex)) {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }
                // 将播放器状态复制到新的播放列表
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist simply receives the new one, with no index or state
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast instance is created on first use and
     * then only has its text replaced.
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

    /**
     * Tints the player controls. A color of -1 means the caller has no colour, so the primary
     * colour of the toolbar_theme attribute is used; if that attribute is absent, activeColor
     * keeps its previous value. inactiveColor is the theme's secondary colour derived from
     * activeColor, or activeColor itself without the theme. Buttons and time labels get the active
     * tint, and the shuffle and repeat indicators the inactive one until updateModeIndicators
     * recolours them.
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
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and, for ringtones, that the device has
     * phone hardware. The first failed check shows a long toast and stops. Otherwise it hands the
     * item, the playlist folder and the sound type to SetRingtoneService, whose result broadcasts
     * go to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 (ringtone) needs phone hardware; notification and alarm sounds
                    // pass this check.
                    if (!hasPhoneHardware() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and reused; the text is dropped silently if the layout has no
     * total-time view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects a track and asks the service to play it. The playlist's current index is set even
     * with no service, but playback starts only when the adapter has an item at that index and a
     * service is bound. The service gets the whole playlist plus the index in TRACK_INDEX. If the
     * player binding has dropped, it is bound again, and onServiceConnected redraws the controls
     * when it completes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the title check in refreshPlaybackUi pass, so
            // the new track's now-playing text replaces the old title.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only sound types 1, 2 and 4 and throws IllegalArgumentException for anything else,
     * so callers must pass the converted type, not request code 3.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view cannot be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild of the playlist. A playlist skeleton carrying the key, the AUTOMATIC
     * source, the stored modes and this class name is placed in the manager first; the intent then
     * passes the four track resource arrays and the file name, with SAVE_AFTER_EXPANDING set. The
     * result arrives as PLAYLIST_EXPANDED, and updateRefreshItem shows the refresh progress
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio106964_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio106964/playlist_520699_57219_106964";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio106964_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio106964_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio106964_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio106964_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio106964_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106964_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Binds the current playlist to the list. The first call creates the adapter with this
     * activity as click and context-menu listener; later calls only swap the playlist. The scroll
     * position saved by savePlaylistState is restored, and then the same auto-play rules as in
     * onServiceConnected run, but only once both a playlist and a service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio106964));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts when the player is stopped, or paused on a different playlist;
                // an active player is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play request, nothing more is done; the flag is cleared only after
                // an auto-play check has actually run.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in a separate preferences file with a fixed name, so any
     * screen reading that file name sees the same modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. The playlist and the
     * service are consulted only when the preferences object is null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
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

    /**
     * Mirrors getRepeatMode for shuffle, defaulting to SEQUENTIAL. The same valueOf rule applies
     * to the stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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

    /**
     * Records the first fully visible row under listIndex (0 when no row is fully visible), plus
     * the playlist's player state and current index. onPause and the refresh action call it, and
     * refreshAdapter reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Central ownership test: true only when a service is bound, this screen has a playlist, and
     * that playlist matches the one the service holds. Prev and next routing, seeking, the
     * play/pause buttons and the service broadcasts all depend on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs a runtime check only from API 23; older releases report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * When no TelephonyManager is available, the device is treated as having phone hardware;
     * otherwise any phone type other than none counts.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh progress by expanding the refresh action view. If the menu is not built
     * yet, progressActive stays true so onCreateOptionsMenu can replay this call.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // 菜单尚未创建，等菜单就绪后再更新
            pending = true;
        }
        progressActive = pending;
    }

    /**
     * Used when playback stops: the seek bar goes back to 0 and the time label to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action if it exists and always clears the pending flag, so a later
     * menu build does not show progress again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Redraws all player controls from the service. The seek bar is looked up afresh each time.
     * When the player holds this screen's playlist, the bar is enabled and filled from the track's
     * duration and position, the time labels are set, the title is written only if nothing
     * meaningful is shown, the one-second updater starts while playing, and user seeks are wired
     * up. Otherwise the controls reset to a disabled bar, 0:00 times and the no-track title,
     * blinking stops, and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is set before the progress, so a position beyond the previous
                    // track's length is not clamped.
                    seekBar.setMax(audioService.getDuration());
                    // A title already on screen is kept; only a missing view, no text, or the
                    // no-track text is replaced with the service's now-playing text.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows the bar at 0 and 0:00; the same -1 rule applies to
                    // the duration below.
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user are acted on. The player is sought only while it still
                // holds our playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager takes the playlist through its static current-playlist slot, so that slot must
     * be set before the SAVE intent starts; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.action.SAVE", null,
                this, Audio106964_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106964_playlist.json");
        Audio106964_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping forces the time label visible, so a blink stopped mid-cycle never leaves it hidden.
     * Nothing is done before the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the stored modes and redraws both indicators; called after a service connect and after
     * each playlist load or expansion.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored; otherwise the tapped
     * row's index goes straight to playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        // 播放所选曲目
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry stores the action in its group id and the playlist index in its item id,
     * which onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // 详情
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // 如果没有标题显示默认的音频菜单标题
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware, matching the check setAsSound makes
            // later.
            if (ringtoneAllowed && hasPhoneHardware()) {
                // 设为铃声
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                // 设为通知
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                // 设为闹钟
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                // 分享
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio106964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from the activity_000_classes array resource.
     */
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
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the access
     * is now granted and a request is stored, it resumes through startSaveWithPermission, which
     * may still ask for storage permission. A refusal clears the stored request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // 已经获得写入设置的权限
                if (pendingRequestCode != -1 && pendingRequestData != -1) {
                    // 继续处理指定音频的请求
                    startSaveWithPermission(pendingRequestCode, pendingRequestData);
                }
            } else {
                // 用户拒绝
                pendingRequestCode = -1;
                pendingRequestData = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player control buttons by view id. Play, pause and stop only send intents to the
     * bound service. Prev and next go to the service only while it holds this playlist. Shuffle
     * and repeat change the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play hands this playlist to the service and starts at its current index, or at 0 without
        // a playlist, with PLAYER_TYPE 0. Nothing happens while the service is unbound.
        if (id == R.id.play) {
            // 启动或重新启动播放器
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int initialTrack = 0;
                if (playlist != null) {
                    initialTrack = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", initialTrack);
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // 暂停播放
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            // 停止播放
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // 立刻播放上一首
            if (isPlayingCurrent()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                // 移动所选曲目
                playlist.previous();

                // 刷新适配器
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // 显示错误
                Toast.makeText(Audio106964.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // 立刻播放下一首
            if (isPlayingCurrent()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                // 移动所选曲目
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // 刷新适配器
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // 显示错误
                Toast.makeText(Audio106964.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // 切换洗牌模式
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // 设置洗牌模式开
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // 设置洗牌模式关
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // 切换循环模式
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // 设置当前歌曲为重复模式
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // 设置所有歌曲为重复模式
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // 设置重复模式为关闭
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the playlist index and the group id the action. An id of -1 and unknown
     * groups go to the superclass. Cases that break out of the switch still report the item as
     * consumed, even when their conditions stopped them from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info: the item is parked in pendingItem and the progress dialog (id 3) is shown;
        // onPrepareDialog for that dialog starts the actual fetch.
        if (groupId == 6) {
            // 详情：显示元数据加载对话框
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean logAnalytics = false;
        switch (groupId) {

            // Ringtone, notification and alarm share one flow: write-settings access is checked
            // first, then startSaveWithPermission handles storage access. Request codes 1, 2 and 3
            // carry the action through both permission steps.
            case 1: // 设为铃声
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // 已经获得写入设置的权限
                        startSaveWithPermission(1, index);
                    } else {
                        // 请求写入设置的权限
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;
            case 2: // 设为通知
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;
            case 3: // 设为闹钟
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;
            // Share sends the track's now-playing line as plain text, falling back to a line
            // naming the app when that line is empty. A missing item or playlist shows an error
            // and no chooser.
            case 4: // 分享
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String status = buildNowPlayingText(item);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download and play: a PLAY intent for AudioService carries the index, playlist id,
            // manager action prefix, title and a pending reload intent for the playlist file. It
            // is wrapped in a PendingIntent that the cache side fires once the download is done.
            // Each PendingIntent gets its own IdGenerator value as request code, so the two do not
            // resolve to the same PendingIntent.
            case 11: { // 下载并播放
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio106964_PlaylistManager.getActionPrefix());
                        // 设置默认标题
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
                        }
                        // 添加载入列表的意图
                        Intent loadPlaylistIntent = Audio106964_PlaylistManager.createLoadIntent(this,
                                "Audio106964_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent serviceIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (serviceIntent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the PendingIntent asks the service
                            // to start and do the same.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, serviceIntent);
                            } else {
                                // 带自动播放参数的请求缓存
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(downloadIntent);
                            }
                            logAnalytics = true;
                            break;
                        }
                        // A null PendingIntent means the service could not be targeted, so an
                        // error is shown and nothing is queued.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Plain download uses the same direct-or-intent choice, with AUTOPLAY false and no
            // play intent. Live streams and items that are not downloadable are skipped.
            case 12: { // 下载
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing is sent.
            case 13: { // 取消下载
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
                // 播放所选曲目
                playTrackAt(index);
                logAnalytics = true;
                break;
            // Pause and stop act only when the player holds this playlist and the chosen index is
            // its current track, so a menu on another row cannot pause the one that is playing.
            case 16:
                // 暂停指定的曲目
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // 停止指定的曲目
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Rewinds the stored progress of an item. For the playing track, the player also seeks
            // to 0 along with the cache reset; for any other track, only the cache progress is
            // reset, which needs a bound cache service. The list is redrawn when something
            // changed.
            case 18: {
                // 重置项目在缓存中的位置
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // 这首歌是当前播放的歌曲，所以重新设定播放器中的位置
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file for the item, directly through a bound cache service or
            // through a DELETE intent.
            case 19: {
                // 从缓存中删除该文件
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only the play actions set this flag, so only they fetch the analytics event and title.
        if (logAnalytics) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the screen in order: toolbar title, inflated music controls, button listeners, list,
     * restored state, the auto-play decision, the playlist load or build, the volume stream, the
     * ad, the display rotation and the control colours. The playlist comes from the manager when
     * the track resources need expanding and is built in place otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio106964_activity_title);

        // 加载音频控制面板
        ViewStub stub = findViewById(R.id.music_controls);
        // Controls are inflated from the stub with no inflated id, and the stub is hidden if
        // inflation produced nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View loaded = stub.inflate();
            if (loaded == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // 加载音频列表
        recyclerView = findViewById(R.id.recycler);
        // The list size does not depend on row content, so the fixed-size hint is set.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        // 读取已保存的状态
        boolean restoredStateHasTrackInfo = false;
        // restoredStateHasTrackInfo becomes true when the info dialog was showing or a metadata
        // fetch was in progress, and then the playlist load below passes a max age of 0.
        if (savedInstanceState != null) {
            // 我们应该显示曲目信息吗？
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredStateHasTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // 正在处理的 AudioItem
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredStateHasTrackInfo = true;
            }
            // 曲目信息详细资料
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 滚动视区滚动位置
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // 状态讯息
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // 刷新按钮应该激活吗？
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // 播放参数
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a first launch that is not from a notification auto-plays; a restore or a
        // notification tap keeps whatever the player is doing.
        if (savedInstanceState == null && !fromNotification) {
            // 在初始启动时自动播放首曲目
            autoPlayPending = true;
        } else {
            autoPlayPending = false;
        }
        // 检查是否有载入播放列表任务运行
        if (!Audio106964_PlaylistManager.isLoading(this)) {
            // With no load running, expandable resources are loaded from the saved playlist file
            // with a 24-hour max age (86400000 ms), or 0 when track info state was restored. Other
            // resources are built into a playlist right away and bound to the list.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio106964_track_types,
                    R.array.Audio106964_track_files);
            if (playlistExpandable) {
                // 从播放列表文件中加载播放列表
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoredStateHasTrackInfo ? 86400000L : 0L);
            } else {
                // 在主线程中构建播放列表
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key, the resource arrays, the stored modes and the class name must match
                // those used by expandPlaylist so both paths build the same playlist.
                expander.key = "Audio106964/playlist_520699_57219_106964";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio106964_track_files,
                        R.array.Audio106964_track_titles,
                        R.array.Audio106964_track_descriptions,
                        R.array.Audio106964_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, so none is started; on a fresh launch only the refresh
            // flag is recomputed. If the manager is expanding, the refresh progress is shown.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio106964_track_types,
                        R.array.Audio106964_track_files);
                // 如果播放列表是扩展类型, 需要刷新动作
                refreshNeeded = playlistExpandable;
            }

            boolean isExpanding = Audio106964_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                // 激活刷新动作
                updateRefreshItem();
            }
        }

        // 允许用户使用音量键控制音乐音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content ad layout; onDelayedAdLoad loads it again later.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // 存储当前的显示方向
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is stored only when the display is available.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme until a palette
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the metadata progress dialog. The framework
     * creates each id once and reuses it until removeDialog, so content is filled in
     * onPrepareDialog rather than here. OK and cancel on the info dialog both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // 曲目信息对话框
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            case 3: {
                // 获取元数据的进度对话框
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one and starts a new fetch. A cancel with no running task leaves
                // both untouched.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // 删除对话框
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is forced into the bar when showShareAction is set and
     * removed otherwise. The refresh item is kept only when refreshNeeded, and a progress request
     * made before the menu existed is replayed through updateRefreshItem. The three-argument
     * superclass call finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // 分享动作可用，检索并设置动作项目
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // 分享动作不可用，直接删除动作项目
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the ad in the content layout after the superclass handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the metadata task means no result is delivered to this activity after it is gone;
     * the service reference is dropped for the same reason.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share builds its text from the player's now-playing text plus the
     * stream address, then from the playlist's current item, and finally from the app name.
     * Refresh saves the list state and expands the playlist again. The repeat items act only with
     * a playlist. The shuffle items change the mode but report not handled, so the item also goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0
                            && !status.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // 没有正在播放的歌曲，但有播放列表
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    String appTitle = AppUtils.getAppName(this, appNameResId);
                    msg = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Each pause stores the list scroll and player state, so refreshAdapter can restore them
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        isRetaining = false;
    }

    /**
     * Fills the reused dialogs each time they are shown. For the info dialog, artist, album, year,
     * stream statistics and description each show their heading, divider and text only when their
     * text is non-empty, and an empty title shows track_has_no_title. For the progress dialog, the
     * matching metadata fetch is started.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // 曲目信息对话框
            if (showingTrackInfo && trackInfoView != null) {
                // 设置标题
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                // 设置艺术家
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // 设置专辑
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // 设置年份
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // 设置广播元数据
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // 设置描述
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // 恢复滚动
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the dialog is laid out; an
                        // immediate scrollTo could be clamped before the text has a height.
                        if (scrollView != null) {
                            final ScrollView scrollView1 = scrollView;
                            scrollView1.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView1.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // 拿到正在取元数据的项目
            AudioItem item = pendingItem;
            // A live stream is fetched with MetadataFetchTask unless its address equals
            // lastBadHtml, which shows empty info at once. Other items use the file metadata
            // listener: assets through AssetInfoTask, everything else through UrlMetadataTask.
            if (item != null) {
                // 检查流是否是在线广播电台
                if (item.type.isLiveStream()) {
                    // 检查存储的地址，以防我们已经试了这个
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        Audio106964_MetadataFetchListener listener = new Audio106964_MetadataFetchListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                Audio106964_FileMetadataFetchListener listener = new Audio106964_FileMetadataFetchListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String assetName = item.uri;
                        // Asset names are prefixed with the playlist folder when one is set, so
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            // 追加音频文件夹名称
                            assetName = folder + "/" + assetName;
                        }
                        // 从本地资产中读取元数据
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and the dialog
                        // removal and error toast are posted to the UI thread.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 删除元数据的进度对话框
                                    removeDialog(3);

                                    // 显示错误
                                    Toast.makeText(Audio106964.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and an error shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 删除对话框
                        removeDialog(3);

                        // 显示错误
                        Toast.makeText(Audio106964.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 设置洗牌行为
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeMenuItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        // 设置重复行为
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenuItem = repeatSubMenu.findItem(modeId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 resume the stored index as sound types 1, 2 and 4 when the first
     * result is granted; other codes go to the superclass. The pending request is cleared
     * afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 设为铃声被允许
                    setAsSound(pendingRequestData, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 设为通知被允许
                    setAsSound(pendingRequestData, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 设为闹钟被允许
                    setAsSound(pendingRequestData, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestData = -1;
    }

    /**
     * Only expandable playlists are rechecked on return. An EXPANDED status from the manager
     * starts another expansion, SAVED reloads the file with a 24-hour max age, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            // 检查扩展是否完成
            PlaylistStatus status = Audio106964_PlaylistManager.getStoredStatus(this);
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

    /**
     * Marks that a configuration change is retaining the activity; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only when set, and the
     * scroll offset only while the info dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // 保持曲目信息详细滚动
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // 音轨信息的详细资料
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // 动作
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless a bind is connected or already under way. Each
     * receiver is registered once per start and dropped in onStop, and the controls are then
     * redrawn from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // 绑定服务
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // 初始化广播接收器
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio106964.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio106964.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio106964.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if (playlistExpandable && !Audio106964_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // 停止执行的缓存同步任务
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // 取消绑定音频服务
        if (serviceConnected) {
            // Unbinding happens only after a completed connection, and both binding flags are
            // reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // 取消登记广播接收器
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

        // Cached views are dropped so the next start looks them up again, and the blink is stopped
        // so the time label stays visible.
        trackTitleView = null;
        seekBar = null;
        stopBlink();

        // 隐藏刷新动作
        hideRefreshItem();
    }

    /**
     * textColor reaches applyToolbarColors even when the palette gave no colour, and a textColor
     * of -1 makes it fall back to the theme's primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the palette produced no colour, so the controls keep their background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout is audio_main, which must contain the music_controls stub, the recycler and
        // the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the two SetRingtoneService results and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // 铃声已设置
            } else if ("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action)) {
                // 铃声设置出错
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * while keeping the stored repeat and shuffle modes, pass it to replaceServicePlaylist, rebind
     * the list and redraw the indicators. LOADED also saves the file and redraws the controls.
     * NOT_LOADED starts an expansion, and an ERROR status of ERROR_EXPANDING hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // 播放列表已加载
                boolean matchesServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // 备份现有的重复和随机设置
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio106964_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // 现有模式应取代新播放列表中的模式
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replaceServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // 保存播放列表到文件中
                    savePlaylistToFile();

                    // A player that had no list or held the old one is handed the new object
                    // outright, after replaceServicePlaylist has carried over its index and state.
                    if (matchesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // 如果音轨正在暂停，开始闪烁
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // 播放列表未加载，因此我们需要展开它
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // 播放列表已经展开，所以我们需要获得它并更新数据
                boolean matchesServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Expansion follows the same adoption steps as a load but does not save the file,
                // since the expansion intent already asks the manager to save, and it always hides
                // the refresh progress afterwards.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio106964_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replaceServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (matchesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // 隐藏刷新动作
                hideRefreshItem();

            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // 播放列表已经保存
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio106964.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus constant name, or valueOf throws. Only an
                // expansion error changes the screen.
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // 隐藏刷新动作
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Receives cache service broadcasts and does nothing with them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service holds this screen's
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrent()) {
                // 服务正在播放另一个播放列表
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {
                // 更新音频状态
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; a null or unknown name makes
                // valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button is already shown and the time reset, so
                    // the controls look like playback until the Playing state redraws them.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // On stop, the controls reset and the title is blanked, unless it already
                    // shows the no-track text.
                    case Stopped: {
                        // 清理播放器 UI
                        resetProgress();

                        updatePlayPauseButtons(false);

                        // 停止闪烁
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws the whole control block, which also restarts the one-second
                    // updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        // 停止闪烁
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // 开始闪烁
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so rows can reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the bar and time label directly, between the
                    // once-a-second updates.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text that arrives while the player is
                // stopped and a real title is showing clears the title instead.
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)) {
                // 当前正在播放的曲目已经改变
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {
                // 播放出错，例如无法加载音频流
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                // Playback errors replace the title with the service's message; a null message
                // leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the player. For
     * every playlist item known to the cache, the cached flag is kept only when caching is enabled
     * and the file exists. Downloaded items become cached or are reset, queued downloads resume,
     * and stale playing states become STOPPED. The result says whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio106964 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            // Nothing is checked without both a playlist and a bound cache service.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // 同步播放列表项目与缓存服务中的状态，检查缓存文件是否仍然存在
                boolean wifiConnected = NetworkUtils.isCacheEnabled();
                boolean mobileConnected = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean matches = owner.playlist.matches(owner.audioService.getPlaylist());

                    // When the player holds another playlist, the empty item is used, so no row in
                    // this list counts as active.
                    AudioItem activeItem = matches ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    // The loop checks isCancelled on each step, so onStop's cancel ends a long
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            final String itemUri = listItem.uri;

                            final boolean isItemActive = listItem.matches(activeItem);

                            // 检查列表中的每个项目的缓存状态
                            if (owner.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    // A cached flag whose file is missing, or that is seen while
                                    // caching is not enabled, is cleared.
                                    if (!(wifiConnected && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        // 缓存的文件不见了
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        // 重置项目的状态
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // The state used below is the one read before this pass changed
                                // anything.
                                CacheItem.CacheState savedState = cacheItem.state;

                                // Queued items resume downloading only when downloads are allowed.
                                // An item still marked PLAYING or STREAMING that is not the
                                // player's active track is set to STOPPED.
                                if (mobileConnected && savedState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        // 恢复该项目的下载
                                        owner.audioCacheService.download(listItem.uri);
                                    }
                                } else if ((savedState == CacheItem.CacheState.PLAYING || savedState == CacheItem.CacheState.STREAMING)
                                        && (!matches || !isItemActive)) {
                                    // 该项目已不在播放，重置播放状态
                                    owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The active item's state is refreshed from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (matches && isItemActive) {
                                // 更新当前项目的播放状态
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            final String itemUri = listItem.uri;
                            // 检查列表中的每个项目的缓存状态
                            if (owner.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    if (wifiConnected && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            // The flag is boxed for AsyncTask's Object result.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && owner.recyclerView != null) {
                // 刷新列表适配器
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
