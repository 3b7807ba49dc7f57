/*
 * Runs a music player screen: a list of playlist tracks above a control strip with play, pause,
 * previous, next, shuffle, repeat and a seek bar. Playback happens in AudioService, bound in
 * onStart and unbound in onStop. Its state reaches the screen as local broadcasts handled by
 * AudioServiceReceiver. The playlist is either built from resource arrays in onCreate or loaded
 * and expanded by Audio174616_PlaylistManager, whose broadcasts PlaylistManagerReceiver applies.
 * Both paths end in updateAdapter, which also runs the one-time auto-play once playlist and
 * service are both present. Shuffle and repeat modes persist in shared preferences.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long-presses on rows arrive in onItemClick and
 * onCreateContextMenu carrying the row position.
 */
public class Audio174616 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean permissionsEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar background color from onToolbarSwatchReady, which paints the control strip with
     * it.
     */
    private int toolbarColor;
    /**
     * Mirror of the title label's text, kept even when the label is missing; saved in the instance
     * state and compared with the no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; methods check it for
     * null because binding is asynchronous and only starts in onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheServiceConnection; cache actions in onContextItemSelected fall back to
     * intents for AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background reconciliation does not keep running for a
     * stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, read from its scroll view in onSaveInstanceState
     * while the dialog shows and reapplied by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of dialog 2; they are filled before showDialog(2),
     * copied into the views by onPrepareDialog, and survive recreation through the instance state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is running, which
     * onSaveInstanceState records so onCreate can treat the restored screen as still getting track
     * info.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, kept so cancelling the progress dialog and onDestroy can cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL equal to this makes shouldFetchMetadata return false; volatile so a write from another
     * thread is visible here, and it is saved and restored through the instance state under
     * LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand instead of one built directly; it controls loading in onCreate, reloading in
     * onRestart and saving in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; cleared the first time both
     * playlist and service are present, so the default auto-play happens at most once per launch.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose expanded action view shows loading; null until onCreateOptionsMenu
     * runs, and null when needRefreshAction is false because the item is then removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once the item is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; cleared by its OK button or by cancel, and saved so a
     * recreated screen can keep the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist: built from resources in onCreate or taken from the playlist manager's
     * broadcasts, and replaced by the service's copy on connect when the two match.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * View references looked up lazily; onStop clears the title and seek bar references so fresh
     * ones are found after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, looked up once in onCreate and used by the share fallback text;
     * -1 means not yet looked up.
     */
    int appNameResId = -1;
    /**
     * permissionRequestCode and pendingTrackIndex carry a system-sound request across the
     * permission dialogs and the write-settings screen; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily and reused by showToast.
     */
    private Toast toast = null;
    /**
     * activeColor tints the transport buttons and time labels, inactiveColor the off-state shuffle
     * and repeat indicators; both start equal and applyControlColors replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding; bindingService marks a bind
     * already requested so onStart and playTrack do not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * The ringtone, notification, alarm and share flags decide which long-press entries
     * onCreateContextMenu adds and which onContextItemSelected acts on; shareMenuEnabled keeps the
     * toolbar share action. All start false here.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the constructing thread, the main thread for an activity, so
     * runnables posted from fetch callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; when 0 or more it is played
     * instead of the first track, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the bound AudioService, reconciles the screen's playlist with the service's, then
     * performs any pending auto-play and repaints the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the ServiceBinder's reference; the null checks that follow
            // allow for that reference being empty.
            Audio174616.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio174616.this.serviceBound = true;
            Audio174616.this.updateControls();
            // Resumes the blinking elapsed time when reconnecting to a service that is paused on
            // this playlist.
            if (Audio174616.this.audioService != null && Audio174616.this.isServicePlaylistCurrent()
                    && Audio174616.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio174616.this.startBlinking();
            }
            if (Audio174616.this.playlist != null && Audio174616.this.audioService != null) {
                Playlist servicePlaylist = Audio174616.this.audioService.getPlaylist();
                // A matching service playlist replaces the screen's copy so the list reflects the
                // service's current track and state; a service without a playlist receives the
                // screen's; a service holding a different playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio174616.this.playlist.matches(servicePlaylist)) {
                        Audio174616.this.playlist = servicePlaylist;
                        // Resets the service's start position and switches its auto-play flag off,
                        // as playTrack also does when handing over a playlist.
                        Audio174616.this.audioService.startPosition = 0;
                        Audio174616.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio174616.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio174616.this.audioService.setPlaylist(Audio174616.this.playlist);
                    Audio174616.this.audioService.startPosition = 0;
                    Audio174616.this.audioService.setAutoPlay(false);
                }
                // Computed after any hand-over above, so it compares against the playlist the
                // service holds now.
                boolean matches = Audio174616.this.playlist.matches(Audio174616.this.audioService.getPlaylist());
                if (Audio174616.this.autoPlayTrack >= 0) {
                    // Reads as isStopped() || (isPaused() && !matches): a stopped service starts
                    // the track, a paused one only when paused on a different playlist, and a
                    // playing service is not interrupted. Example: paused on this same playlist,
                    // so nothing plays and the user's pause stays.
                    if (Audio174616.this.audioService.isStopped() || Audio174616.this.audioService.isPaused() && !matches) {
                        Audio174616.this.playTrack(Audio174616.this.autoPlayTrack);
                    }
                    // Both flags clear even when nothing was played, so an explicit track also
                    // consumes the default auto-play.
                    Audio174616.this.autoPlayTrack = -1;
                    Audio174616.this.autoPlayPending = false;
                } else if (Audio174616.this.autoPlayPending) {
                    if (Audio174616.this.audioService.isStopped() || Audio174616.this.audioService.isPaused() && !matches) {
                        Audio174616.this.playTrack(0);
                    }
                    Audio174616.this.autoPlayPending = false;
                }
            }
            // Runs with or without a playlist so the indicators show the stored modes.
            Audio174616.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag resets; audioService keeps its last value until onDestroy.
            Audio174616.this.serviceBound = false;
        }
    };
    /**
     * On connect, selects audio_cache.dat and then passes this screen's Audio174616_cache.dat to
     * mergeAndDeleteCache, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio174616.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio174616.this.cacheServiceBound = true;
            Audio174616.this.audioCacheService.selectCache("audio_cache.dat");
            Audio174616.this.audioCacheService.mergeAndDeleteCache("Audio174616_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio174616.this.cacheServiceBound = false;
            // Losing the cache service also drops the playlist loader reference.
            Audio174616.this.playlistLoader = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio174616.this.currentTimeText != null) {
                // INVISIBLE keeps the label's space, so the controls row does not shift while it
                // blinks.
                Audio174616.this.currentTimeText.setVisibility(Audio174616.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after being applied, so successive ticks alternate hidden and shown.
                Audio174616.this.blinkVisible = !Audio174616.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time, then reposts itself one second later only while the
     * service is playing, so the loop ends by itself on pause or stop; updateControls starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio174616.this.audioService != null) {
                if (Audio174616.this.seekBar != null) {
                    int position = Audio174616.this.audioService.getCurrentPosition();
                    // -1 marks an unknown position; the bar receives -1 and the label shows 0:00.
                    if (position != -1) {
                        Audio174616.this.seekBar.setProgress(position);
                        Audio174616.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio174616.this.seekBar.setProgress(position);
                        Audio174616.this.setCurrentTime("0:00");
                    }
                    if (Audio174616.this.audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view's message
                        // queue.
                        Audio174616.this.seekBar.postDelayed(Audio174616.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title followed by the non-empty artist, album and year in
     * parentheses, comma-separated, plus the URI for streams; with no title, the URI alone.
     * Example: title Song, artist Ann, year 1999 gives Song (Ann, 1999); album Best and year 1999
     * without an artist gives Song (Best, 1999). The result is wrapped in listening_to.
     */
    private String getShareText(AudioItem item) {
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A stream adds a space and its URI after the title.
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title the URI alone is used; a null or empty URI leaves the text empty
                // before formatting.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request so the permission callbacks can finish it. If WRITE_EXTERNAL_STORAGE is
     * not granted, the method explains first when the platform asks for
     * a rationale, and otherwise requests directly. onRequestPermissionsResult receives the answer
     * under the same request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Stored first because the dialog callbacks and onRequestPermissionsResult read these
        // fields rather than the parameters.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 BUTTON_POSITIVE;
                        // showPermissionDialog hands this one listener to both buttons.
                        switch (which) {
                            case -2:
                                Audio174616.this.permissionRequestCode = -1;
                                Audio174616.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // Uses the stored request code, so the answer returns to
                                // onRequestPermissionsResult under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio174616.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio174616.this.permissionRequestCode);
                                return;
                            default:
                                Audio174616.this.permissionRequestCode = -1;
                                Audio174616.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio174616.this.permissionRequestCode = -1;
                        Audio174616.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt appears directly and the method returns;
            // setSound then runs later from onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted: codes 1 and 2 pass straight through as sound types, while
        // the alarm code is translated because getSoundTypeName rejects 3.
        switch (requestCode) {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // Clears the pending request; onActivityResult may have entered this method with these
        // same stored values.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio174616_PlaylistManager to load Audio174616_playlist.json, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.action.LOAD", null,
                this, Audio174616_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio174616_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live item. TrackInfo2.empty() is compared by identity and
     * handled like null: only the title is shown.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line separators, then
            // the song, so the station and the current song appear on separate lines with a blank
            // line between.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // Five lines: online or offline from status, current and unique listeners, peak
            // listeners, maximum listeners, then bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // This path never fills artist, album or year, so values left from an earlier dialog are
        // cleared and onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task fields at once and posts the dialog switch to the handler so it runs on the
     * main thread; the posted step removes progress dialog 3, fills the fields, resets the scroll
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio174616.this.removeDialog(3);
                    Audio174616.this.fillTrackInfo(item, trackInfo);
                    Audio174616.this.trackInfoScrollY = 0;
                    Audio174616.this.showingTrackInfo = true;
                    Audio174616.this.showDialog(2);
                    Audio174616.this.shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the inactive color and SHUFFLE keeps the icon in the
     * active color; any other value takes the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the screen's playlist on each call; switching to
            // SEQUENTIAL only changes the mode.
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
            // The service's copy is reshuffled only when hasSameOrder reports a different order
            // from the screen's playlist, or when the screen has no playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the getPrefs file, where getShuffleMode reads it
                // back; commit writes before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the indicator buttons pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted with the active color by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the screen's playlist, repaints the indicator, and
     * stores it under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Both buttons share clickListener, which tells them apart by the which value; dismissing
     * without a button reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and while the service plays this activity's
     * playlist. Otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaylistCurrent();
        // Looked up once and cached; onCreate fills these fields first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * False without a cache service or file name; otherwise checks the disk at the path the cache
     * service gives. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL or one equal to lastBadUrl, so a stream already known to fail is not
     * queried again and its info shows the title only.
     */
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult continues from there with the stored request and track.
     * Negative or cancel clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio174616.this.permissionRequestCode = -1;
                        Audio174616.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        {
                            // MANAGE_WRITE_SETTINGS is the platform screen where the user grants
                            // WRITE_SETTINGS, which canWriteSettings checks on API 23 and later.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                            Audio174616.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Audio174616.this.permissionRequestCode = -1;
                        Audio174616.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio174616.this.permissionRequestCode = -1;
                Audio174616.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist the new one is simply handed over below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to the screen's current one, it must at
                // least match the new playlist; otherwise the method returns and the service keeps
                // its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise that item is searched in the new playlist, first
                    // as an item and then by URI. Example: the service plays track 3 while its
                    // list says 5, so the search result is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new playlist rejects, such as -1 when nothing was found, leaves
                    // its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state onto the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the new playlist replaces it with
            // start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a quick second message replaces the text instead of queuing another
     * toast; empty messages are ignored.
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
     * -1 means no color was supplied: the toolbar theme's primary color becomes active, or
     * activeColor keeps its value without that theme attribute. Inactive is the theme's secondary
     * color derived from active, or equal to active without a toolbar theme. Transport buttons,
     * title and time labels take active; shuffle and repeat start inactive until
     * updateModeIndicators recolors them.
     */
    private void applyControlColors(int color) {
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
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream and,
     * for ringtones, a telephone; each failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, playlist folder and sound type, and reports back by
     * local broadcast to SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int soundType) {
        // "mounted" is Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A toast duration of 1 equals Toast.LENGTH_LONG.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                1).show();
                        return;
                    }
                    // Ringtones need a telephone, by the same hasPhone test that hides the
                    // ringtone menu entry; notification and alarm sounds do not.
                    if (!hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up once and reuses it; onStop does not clear this field, unlike the title
     * and seek bar references.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Selects the index in the screen's playlist, then, only if the adapter has an item there and
     * the service is known, hands the playlist over and sends a play intent carrying TRACK_INDEX.
     * Without a bound connection it binds with that intent and onServiceConnected refreshes the
     * controls; otherwise updateControls runs now.
     */
    private void playTrack(int index) {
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
            // Clearing the cached title view makes the next updateControls rewrite the title with
            // the service's now-playing text, because that refresh runs whenever trackTitleText is
            // null.
            trackTitleText = null;
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Yields "audio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to the ringtone, notification and alarm names; any other value,
     * 3 included, throws IllegalArgumentException, which is why request code 3 becomes type 4
     * before setSound.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the label is missing, because it is saved in the instance
     * state and compared with no_track by updateControls and AudioServiceReceiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Publishes a playlist built without resources, carrying this screen's key, stored modes and
     * class name, through setCurrentPlaylist, then asks the playlist manager to expand the four
     * track resource arrays and save the result. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio174616_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio174616/playlist_520699_57219_174616";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio174616_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio174616_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio174616_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio174616_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio174616_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio174616_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, passing this activity in its three listener roles, or
     * swaps in the playlist; then scrolls to the saved row and runs pending auto-play if the
     * service is bound. onServiceConnected runs the same check, so whichever finds both playlist
     * and service first plays, and the cleared flags stop the other.
     */
    void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio174616));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is written by savePlaylistPosition into the activity's private preferences
        // (MODE_PRIVATE). This is a different file from getPrefs.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // autoPlayTrack takes precedence over autoPlayPending; the same
        // stopped-or-paused-elsewhere rule as in onServiceConnected decides whether to start.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            // Also reached after an explicit autoPlayTrack, so the default auto-play is consumed
            // too.
            autoPlayPending = false;
        }
    }

    /**
     * A named file, separate from the activity-private file of getPreferences; it holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException on a
     * stored name that is not a RepeatMode. The playlist and service fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row as listIndex, which updateAdapter scrolls back to; -1
     * from the layout manager, no row fully visible, becomes 0. With a playlist, its player state
     * name and current index are stored as well. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * True only when the bound service holds a playlist matching the screen's; the receivers, seek
     * bar and prev/next buttons use it to leave a service playing some other playlist alone.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23, changing system sounds needs the user-granted WRITE_SETTINGS permission,
     * checked with Settings.System.canWrite; earlier versions grant it at install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE and type 0 is PHONE_TYPE_NONE, so a device without
     * telephony returns false; a missing manager counts as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view shows progress; before the menu exists the request
     * is kept in startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Zeroes the bar and elapsed label; the bar is looked up again because onStop drops the
     * reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears the pending request so a menu created later does not start the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the strip from the service. With the service on this playlist, the bar is enabled,
     * sized to the duration, moved to the current position, and the progress loop starts when
     * playing; otherwise everything falls back to 0:00 and the no_track title, blinking stops and
     * the list redraws. The seek bar is looked up on every call because onStop clears it.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // Replaces only a title that is missing or still no_track, so an error message
                    // or newer now-playing text stays.
                    if (trackTitleText == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1, unknown, shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener on each call replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser keeps the progress loop's own setProgress calls from seeking;
                        // dragging while another playlist plays only moves the label.
                        if (fromUser && Audio174616.this.audioService != null) {
                            if (Audio174616.this.isServicePlaylistCurrent()) {
                                Audio174616.this.audioService.seekTo(progress);
                            }
                            Audio174616.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels to Audio174616_PlaylistManager through setCurrentPlaylist rather than
     * inside the intent; results arrive as PLAYLIST_SAVED or ERROR broadcasts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.action.SAVE", null,
                this, Audio174616_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio174616_playlist.json");
        Audio174616_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts alternating the elapsed-time label, used while playback is paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs currentTimeText; the label is forced visible so stopping mid-blink does not leave it
     * hidden.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences and repaints the two indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored; otherwise the
     * tapped row plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds long-press entries for a valid row only, each with the row position as item id so
     * onContextItemSelected knows the track. Group ids distinguish the actions: 6 info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. Without an item the generic header
     * is used and info is omitted.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a telephone, matching the check in setSound.
            if (ringtoneEnabled && hasPhone()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio174616_activity_title);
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
     * Class names of possible parent screens come from a resource array.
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
     * Request 50 returns from the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is pending, the flow continues into
     * setSoundWithPermission for the storage permission; otherwise the pending request is dropped.
     * super runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the screen's playlist to the service and starts its current
                    // track, or index 0 without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist;
                // otherwise only the screen's selection moves and the list redraws, without
                // starting playback.
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action; an item id of -1 and
     * unknown groups go to the superclass. Groups 6 and 1 to 4 match onCreateContextMenu; 11 to 19
     * handle download, playback, progress reset and cache deletion.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Setting trackInfoItem before showDialog(3) matters: onPrepareDialog for
                        // dialog 3 reads it to choose and start the fetch.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (ringtoneEnabled) {
                    // A system sound takes two permissions in turn: WRITE_SETTINGS first, through
                    // requestWriteSettings and onActivityResult, then the storage permission in
                    // setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = getShareText(item);
                            // An empty share text falls back to listening_to with the app name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppUtils.getAppName(this, appNameResId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Group 11 downloads a downloadable, non-live track and passes a play
                    // PendingIntent as the autoplay intent. That intent carries the track,
                    // playlist id, manager prefix, title and a second PendingIntent that reloads
                    // Audio174616_playlist.json.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since the system reuses a PendingIntent for an equal intent with the
                        // same request code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio174616_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio174616_PlaylistManager.createLoadIntent(this, "Audio174616_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent ends the action with an error toast before any
                        // download starts.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    1).show();
                            return true;
                        }
                        // With the cache service bound the download is queued directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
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
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Group 12 downloads without autoplay, by direct call when bound or by intent
                    // otherwise.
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
                return true;
            case 13:
                // Group 13 cancels a download and needs the bound cache service; there is no
                // intent path.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both play the row.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only when the row is the service's current track in
                // this playlist.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // Group 18 restarts from the beginning: for the current track it seeks the player
                // to 0 and resets stored progress; for another row it resets only stored progress.
                // The list redraws if anything changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Group 19 deletes the cached file, directly or through a DELETE intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Inflates the control strip, wires buttons and list, restores saved fields, decides on
     * auto-play, then either asks the playlist manager for the playlist or builds it from
     * resources. Binding the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio174616_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        if (bundle != null) {
            // A saved trackInfoItem means a fetch was running, which also counts as getting track
            // info when choosing the load age below.
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restoring the title also restores statusText, which later no_track comparisons use.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play only on a fresh start not opened from a notification; recreation after
        // rotation has a bundle and does not replay.
        autoPlayPending = bundle == null && !fromNotification;
        // With the playlist manager idle, an expandable playlist is loaded with a 24-hour
        // (86400000 ms) age, or 0 while a track info dialog is shown or fetched; a plain one is
        // built now from the four track arrays. With the manager busy, its broadcast delivers the
        // playlist once onStart registers the receiver.
        if (!Audio174616_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio174616_track_types,
                    R.array.Audio174616_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio174616/playlist_520699_57219_174616";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio174616_track_files,
                        R.array.Audio174616_track_titles,
                        R.array.Audio174616_track_descriptions,
                        R.array.Audio174616_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                // A busy manager on a fresh start still decides whether the refresh action is
                // needed; restored screens take these flags from the bundle.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio174616_track_types,
                        R.array.Audio174616_track_files);
            }
            if (Audio174616_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Theme-derived colors until onToolbarSwatchReady supplies the toolbar's colors.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 is track info, 3 the indeterminate progress while info is fetched. The
     * system creates each once and reuses it, so per-show content is set in onPrepareDialog, and
     * removeDialog(3) forces a fresh progress dialog next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio174616.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio174616.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog cancels the fetch and forgets the
                            // item, so onSaveInstanceState no longer records a fetch in progress.
                            if (Audio174616.this.trackInfoTask != null) {
                                Audio174616.this.trackInfoTask.cancel(true);
                                Audio174616.this.trackInfoTask = null;
                                Audio174616.this.trackInfoItem = null;
                                Audio174616.this.removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh action stays only when needRefreshAction is set; keeping its item lets a pending
     * refresh animation start as soon as the menu exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is off, the share item is removed from the menu.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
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
     * Cancels a running fetch with interruption and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before re-expanding the playlist; the repeat items need a
     * playlist, otherwise the superclass gets them; stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // Prefers the service: listening_to with the now-playing text unless it is
                    // no_track, plus the URI for a stream; without a service track it uses
                    // getShareText on the screen's current item, and an empty result falls back to
                    // the app name.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isStream()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and playback snapshot each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields; for dialog 3 starts the fetch whose result later
     * replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, shoutcast, description) has a heading, a line and
            // a text; a null or empty value hides all three with GONE so no empty heading remains.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio174616.this.trackInfoScrollY);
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
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams use MetadataFetchTask unless the URL is known bad, in which case
                // the dialog shows the title alone through TrackInfo2.empty().
                if (item.type.isLiveStream()) {
                    if (shouldFetchMetadata(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio174616DownloadListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                // The callback posts to the handler so the work runs on the main thread; there it
                // closes dialog 3, clears the task state and fills the fields, using the item's
                // title and description when the fetched ones are empty, and empty artist, album
                // and year when no info arrived.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo assetInfo) {
                        if (Audio174616.this.handler != null) {
                            Audio174616.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio174616.this.removeDialog(3);
                                    Audio174616.this.trackInfoTask = null;
                                    Audio174616.this.trackInfoItem = null;
                                    String title = assetInfo != null ? assetInfo.title : null;
                                    String description = assetInfo != null ? assetInfo.description : null;
                                    Audio174616.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio174616.this.trackInfoArtist = assetInfo != null ? assetInfo.artist : "";
                                    Audio174616.this.trackInfoAlbum = assetInfo != null ? assetInfo.album : "";
                                    Audio174616.this.trackInfoYear = assetInfo != null ? assetInfo.year : "";
                                    Audio174616.this.trackInfoShoutcast = "";
                                    Audio174616.this.trackInfoDescription = description != null && description.length() > 0
                                            ? description : item.description;
                                    Audio174616.this.trackInfoScrollY = 0;
                                    Audio174616.this.showingTrackInfo = true;
                                    Audio174616.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened under the playlist folder, or the asset root when the
                // folder is empty. openFd throws for compressed assets; any IOException shows
                // fallback info through Audio174616FallbackInfoRunnable.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio174616FallbackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item has its info read from its URI by UrlMetadataTask.
                UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, an error toast is posted instead of a dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio174616.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * Request 3 sets type 4 (alarm), as in setSoundWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, from an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those handed to the superclass.
        permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist: status EXPANDED expands again,
     * SAVED reloads with the 24-hour age, other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio174616_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll position is read from the view only
     * while dialog 2 shows; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is done or pending, registers the
     * three local receivers if missing, and refreshes the controls, which show the no-track state
     * until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Player state, now-playing text, position, track change and error broadcasts from the
            // audio service.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Load, not-loaded, save, expand and error results from the playlist manager.
            // LocalBroadcastManager keeps nothing for absent receivers, so results sent while the
            // screen is stopped are not delivered; onRestart checks the manager's status instead.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio174616_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are looked up again after a restart; clearing trackTitleText also makes the next
        // updateControls refresh the title.
        trackTitleText = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no toolbar color and leaves the strip's background alone; the
     * foreground, possibly -1, goes to applyControlColors, which treats -1 as a request for theme
     * colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Runs on the main thread, as LocalBroadcastManager delivers there. Loaded and expanded
     * playlists replace the screen's, keep the stored modes, are synced to the service and shown;
     * not-loaded triggers an expansion; an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the screen's playlist is replaced: attaching requires a bound
                // service that has no playlist or one matching the old screen playlist, so a
                // service playing another playlist keeps it.
                if (Audio174616.this.audioService == null
                        || Audio174616.this.audioService.getPlaylist() != null
                        && !Audio174616.this.audioService.getPlaylist().matches(Audio174616.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio174616.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio174616.this.getShuffleMode();
                Playlist loadedPlaylist = Audio174616_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio174616.this.playlist = loadedPlaylist;
                    // The stored preferences override whatever modes the loaded playlist carries.
                    Audio174616.this.playlist.repeatMode = repeatMode;
                    Audio174616.this.playlist.shuffleMode = shuffleMode;
                    Audio174616.this.syncServicePlaylist(Audio174616.this.playlist);
                    Audio174616.this.updateAdapter();
                    Audio174616.this.updateModeIndicators();
                    // The loaded playlist is written back right away.
                    Audio174616.this.savePlaylist();
                    if (attachToService) {
                        Audio174616.this.audioService.setPlaylist(Audio174616.this.playlist);
                        Audio174616.this.audioService.startPosition = 0;
                    }
                    Audio174616.this.updateControls();
                    if (Audio174616.this.audioService != null && Audio174616.this.isServicePlaylistCurrent()
                            && Audio174616.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio174616.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio174616.this.expandPlaylist();
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio174616.this.audioService == null
                        || Audio174616.this.audioService.getPlaylist() != null
                        && !Audio174616.this.audioService.getPlaylist().matches(Audio174616.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio174616.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio174616.this.getShuffleMode();
                Playlist expandedPlaylist = Audio174616_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio174616.this.playlist = expandedPlaylist;
                    Audio174616.this.playlist.repeatMode = repeatMode;
                    Audio174616.this.playlist.shuffleMode = shuffleMode;
                    Audio174616.this.syncServicePlaylist(Audio174616.this.playlist);
                    Audio174616.this.updateAdapter();
                    Audio174616.this.updateModeIndicators();
                    if (attachToService) {
                        Audio174616.this.audioService.setPlaylist(Audio174616.this.playlist);
                        Audio174616.this.audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager returned no playlist.
                Audio174616.this.stopRefreshAnimation();
                return;
            }
            if (!"com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps052.Audio174616.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio174616.this.stopRefreshAnimation();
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
     * Mirrors service broadcasts into the controls, and ignores all of them while the service
     * plays a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio174616.this.isServicePlaylistCurrent()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlayerState name; a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing already shows pause and zero progress, so the controls react
                    // before playback starts.
                    case Preparing:
                        if (Audio174616.this.audioService != null) {
                            Audio174616.this.setTrackTitle(Audio174616.this.audioService.getNowPlayingText());
                        }
                        Audio174616.this.updatePlayPauseButtons(true);
                        Audio174616.this.stopBlinking();
                        if (Audio174616.this.seekBar != null) {
                            Audio174616.this.seekBar.setProgress(0);
                        }
                        Audio174616.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio174616.this.resetProgress();
                        Audio174616.this.updatePlayPauseButtons(false);
                        Audio174616.this.stopBlinking();
                        // After a stop the title is blanked, unless it already reads no_track.
                        if (Audio174616.this.statusText != null
                                && !Audio174616.this.statusText.equals(Audio174616.this.getString(R.string.no_track))) {
                            Audio174616.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio174616.this.updateControls();
                        Audio174616.this.updatePlayPauseButtons(true);
                        Audio174616.this.stopBlinking();
                        break;
                    case Paused:
                        Audio174616.this.updatePlayPauseButtons(false);
                        Audio174616.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows redraw after any state change so the list follows the player.
                RecyclerView.Adapter adapter = Audio174616.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio174616.this.seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    Audio174616.this.seekBar.setProgress(position);
                    Audio174616.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // A text arriving while stopped is blanked, keeping the title cleared by the
                    // Stopped case; an empty or missing text shows no_track.
                    if (Audio174616.this.audioService != null && Audio174616.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio174616.this.statusText != null
                            && !Audio174616.this.statusText.equals(Audio174616.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio174616.this.getString(R.string.no_track);
                }
                Audio174616.this.setTrackTitle(nowPlaying);
                return;
            }
            // An ERROR broadcast shows its message in the title slot.
            if (!"com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio174616.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose playlist and services the task reads.
         */
        Audio174616 owner;

        /**
         * Reads and updates only cache service records, on a background thread, and returns
         * whether any record changed so onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                // onWifi comes from NetworkUtils.isCacheEnabled and gates whether a cached file
                // counts as present.
                boolean onWifi = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    changed = false;
                    // isCancelled is checked between items so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameItem = item.matches(currentItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A record marked cached loses the flag unless onWifi holds
                                    // and its file exists.
                                    if (!(onWifi && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start when downloads are allowed; a record left
                                // PLAYING or STREAMING for a track the service is not playing
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isSameItem)) {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left unchanged otherwise.
                            if (isCurrent && isSameItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag and DOWNLOADED checks run.
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (onWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only for a finished, uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
