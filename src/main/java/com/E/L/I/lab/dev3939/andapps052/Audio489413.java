/*
 * Shows one audio playlist in a RecyclerView above a bar of playback controls, while playback
 * itself runs in AudioService, which the activity binds in onStart and drives partly through
 * direct calls and partly through start intents. The playlist is built straight from resource
 * arrays, or, when it is expandable, a playlist manager service loads, expands and saves it and
 * reports back through local broadcasts that PlaylistManagerReceiver handles. playbackConnection
 * reconciles the activity's playlist with the service's, and AudioServiceReceiver keeps the seek
 * bar, times, title and play/pause buttons in step with the service, but only while the service
 * plays this activity's playlist. Shuffle and repeat modes are stored in shared preferences and
 * mirrored into both playlists, and context menu groups lead to ringtone setting with a two-step
 * permission flow, sharing, a track info dialog and cache actions. onStop saves the playlist,
 * unbinds and unregisters what onStart set up.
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
 * Serves as the click listener for the playback controls and as the adapter's item-click and
 * context-menu listener, so taps on buttons and on rows all arrive in methods of this class.
 */
public class Audio489413 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    // Used to decide whether the parent activity can be reached
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

    // Background color of the music controls
    private int toolbarColor;

    // Saved status text
    private String statusText;

    // Playback service binding and receivers
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop; null
     * means "not registered", which is what stops onStart from registering it a second time.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * Assigned only when cacheConnection connects; while it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent, except cancel,
     * which then does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate, which runs before onStart and onStop, the methods that register and
     * unregister the three receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

    // Cache bookkeeping task
    private PlaylistCacheTask cacheTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view: captured in onSaveInstanceState only
     * while the dialog is up, read back in onCreate, reapplied by onPrepareDialog, and reset to 0
     * whenever fresh info is filled in.
     */
    int trackInfoScrollY;
    /**
     * These strings are what onPrepareDialog copies into dialog 2; a null or empty value hides
     * that section's heading, line and text, so clearing a field is how a section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; saved as "GettingTrackInfo" so that after
     * recreation onCreate knows a fetch was under way, and read by onPrepareDialog for dialog 3,
     * which is why it must be set before showDialog(3).
     */
    AudioItem pendingItem;
    /**
     * Running fetch for the track info; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream's uri by isNewBadHtml, and saved and restored with the instance state
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Whether the playlist has to be expanded by the playlist manager
    private boolean playlistExpandable;

    // Whether we should auto play when binding to the AudioService
    private boolean autoPlayPending;

    // Set while the activity is kept across a configuration change
    private boolean retainingConfig;

    // The list view for browsing tracks
    protected RecyclerView recyclerView;
    /**
     * Its first completely visible position is stored as "listIndex" by savePlaybackState and
     * scrolled back to by refreshList.
     */
    protected LinearLayoutManager layoutManager;

    // The refresh action and its progress state
    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before refreshItem existed; onCreateOptionsMenu replays
     * the request once the action item is found, and the value also survives recreation.
     */
    private boolean refreshSpinning;

    // Whether the refresh button should be shown or not
    private boolean needRefreshAction;

    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it; onCreate
     * also uses it to load the playlist with no maximum age.
     */
    boolean showingTrackInfo;

    // The playlist for this activity
    private Playlist playlist;

    private PlaylistLoader progressHelper;

    // Playback UI elements
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Nulled by playTrack and onStop; refreshPlaybackUi treats a null here as a reason to reload
     * the now-playing title from the service.
     */
    private TextView trackTitleView;
    /**
     * updatePlayButtons keeps exactly one of these two visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves it through AppUtils; used for the fallback share text that names
     * the app.
     */
    int appNameResId = -1;

    // Ringtone request kept while asking for permission
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, -1 when no ringtone request is waiting; the type 1, 2
     * or 3 means ringtone, notification or alarm sound and is also the permission request code.
     */
    private int pendingItemIndex = -1;

    /**
     * Replaced in every onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Occasional toasts
    private Toast toast = null;

    // Tinting
    private int primaryColor = -536870913;
    /**
     * Both colors start at the same fixed value until applyThemeColors replaces them; the shuffle
     * and repeat indicators use secondaryColor when off and primaryColor when on.
     */
    private int secondaryColor = -536870913;

    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect; while
     * false, playTrack binds again.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but not yet answered, so onStart does not issue a second
     * bind; onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;

    // Context menu item enablement
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the entries onCreateContextMenu adds and the matching handlers in
     * onContextItemSelected; shareMenuShown decides whether the toolbar Share item is kept.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;

    // For the blinking elapsed time
    private boolean timerBlinkOn = false;

    /**
     * Created with the activity, so work posted to it runs on the main thread; the track info
     * listeners use it to remove and show dialogs from their callbacks.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation
    private int lastRotation = -1;

    // Track to auto play, if any
    private int autoPlayTrack = -1;

    // Playback service connection
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack succeeds: it stores the service, paints the
        // controls from its state, reconciles the two playlists, carries out any pending auto-play
        // and repaints the shuffle and repeat indicators.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Remember the bound service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Reflect the service state
            refreshPlaybackUi();

            // Blink the elapsed time while paused
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // A paused service on this playlist shows a blinking elapsed time; Playing,
                // Preparing and Stopped states stop it again through showTimeLabel.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Share the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty list matching this one, the
                    // activity adopts the service's object, so both sides and the adapter share
                    // one current index and player state; the service is told to start from
                    // position 0 and not to auto-play.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list or an empty one receives the activity's list instead.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Computed after the reconciliation above, so it compares against whichever list
                // the service now holds.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    // Auto-play starts only when the service is stopped, or paused on a different
                    // playlist; a service paused on this same list keeps its position. Both flags
                    // are cleared either way, so a later reconnect cannot replay the request.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Copy control state to the views
            updateShuffleIndicator(getPlaylistMode());
            // getRepeatMode and getPlaylistMode prefer the saved preferences, so the indicators
            // follow the user's last choice rather than the service's own mode.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is reset here, which makes the next playTrack call bind again.
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Two cache file names are passed in this order: the shared "audio_cache.dat" to
            // select first, then the file named after this activity.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio489413_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // progressHelper is dropped together with the cache binding.
            progressHelper = null;
        }
    };

    // Blinks the elapsed time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so visibility alternates:
            // starting from false the ticks give INVISIBLE, VISIBLE, INVISIBLE and so on until
            // showTimeLabel stops the timer and forces the view visible.
            if (timeCurrentView != null) {
                if (timerBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timerBlinkOn = !timerBlinkOn;
            }
        }
    });

    // Updates the elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position into the seek bar and elapsed label, then reschedules
            // itself only while the service is playing, so the loop ends by itself on pause or
            // stop; refreshPlaybackUi starts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 from the service is passed to the seek bar as it is, while
                    // the label shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // Repeat
                    if (audioService.isPlaying()) {
                        // Rescheduling happens on the seek bar's message queue with a 1000 ms
                        // delay, which gives the once-a-second update.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Helper to describe an item, including metadata if available
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" with separators only between the parts that are
        // present, appends the uri for streams, falls back to the uri when there is no title, and
        // wraps the result in the listening_to string. Example: title "Song", no album, artist
        // "Band", year "1999" gives "Song (Band, 1999)".
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // The third part is item.year, held in the local named shoutcast; the parentheses
                // are added only when at least one of the three parts is non-empty.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    String add = "";
                    if (hasAlbum) {
                        add += album;
                        if (hasArtist) {
                            add += ", " + artist;
                        }
                        if (hasShoutcast) {
                            add += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        add += artist;
                        if (hasShoutcast) {
                            add += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        add += shoutcast;
                    }
                    title = title + " (" + add + ")";
                }
                desc = title;
                // For streams, the uri follows the title after a space, so the shared text also
                // holds the address to listen to.
                if (item.isStream()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // With no title the uri alone is used; with neither, desc stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        // The result always goes through listening_to, even when desc is empty, so it is never the
        // bare description.
        String message = getString(R.string.listening_to, desc);
        return message;
    }

    // Set a ringtone once WRITE_EXTERNAL_STORAGE permission is available, asking for it if needed
    private void setRingtoneAfterPermission(int permissionType, int itemIndex) {
        // Keep the request in case we need to ask for permission first
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;

        // Without WRITE_EXTERNAL_STORAGE the request stays parked in the pending fields and
        // permissionType doubles as the request code, so onRequestPermissionsResult can tell
        // ringtone, notification and alarm apart and finish the job with the stored index.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says an explanation is due, the permission request waits for the
                // user's OK; a negative button or a cancel clears the parked request so a later
                // result cannot act on it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat
                                    .requestPermissions(Audio489413.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // User said no, we are not going to set the ringtone.
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User said no, we are not going to set the ringtone.
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            }
        } else {

            // Permission has already been granted
            switch (permissionType) {
            // The same numbers 1, 2 and 3 are used as context menu groups, permission request
            // codes and pending types, mapping to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
            // any other value does nothing.
            case 1: {
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
            }

            // Cleared after the immediate path as well, so a later permission or settings result
            // finds nothing pending to replay.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    // Load the playlist
    private void loadPlaylist(long maxAgeMs) {
        // Asks the playlist manager service to load "Audio489413_playlist.json", passing the
        // maximum age in milliseconds; onCreate passes 24*60*60*1000 = 86,400,000, or 0 when track
        // info is showing or being fetched, and onRestart passes the same one-day value. The
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.action.LOAD", null,
                this, Audio489413_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio489413_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    // Fill in the track info fields and show the track info dialog
    void showTrackInfo(final AudioItem item, final TrackInfo2 itemInfo) {
        // Clears the pending fetch and then posts all dialog work to handler, so removing progress
        // dialog 3 and showing dialog 2 happen on the main thread whoever calls this.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // The comparison is by reference, so only the very instance returned by
                    // TrackInfo2.empty() counts as "no info", as passed by onPrepareDialog for a
                    // stream that has already failed.
                    if (itemInfo != null && itemInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after two line
                        // separators; otherwise the item title stands alone.
                        if (itemInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + itemInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status text is one line each for online or offline (status non-zero
                        // means online), current and unique listeners, peak listeners, max
                        // listeners and bitrate, joined with the system line separator.
                        shoutcast = getString(itemInfo.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, itemInfo.currentListeners,
                                        itemInfo.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, itemInfo.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, itemInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, itemInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream info carries no tag fields, so artist, album and year are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resetting the offset makes new info open at the top rather than at an older
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Update the shuffle button
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any unlisted mode set the shuffle icon with the secondary tint; SHUFFLE
        // only switches the tint to primary and keeps the current drawable.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            default:
            case SEQUENTIAL: {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    // Set the shuffle state of the playlist, either Sequential or Shuffle then post a toast, if desired
    //
    // Providing null message causes no toast
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // This activity
        if (playlist != null) {
            // The mode goes first into the activity's playlist, which is reshuffled at once for
            // SHUFFLE, then into the service's playlist, then to the indicator, the preferences
            // and an optional toast.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service
        AudioService service = audioService;
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle unless it already has the activity playlist's order
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update toggle indicator
        updateShuffleIndicator(mode);

        // Preferences for the activity
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The enum constant's name is stored, and getPlaylistMode reads it back with
                // valueOf, so renaming a constant would make valueOf throw for values already
                // stored.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update the repeat button
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and any unlisted mode show the plain repeat icon in the secondary tint; ONE_TRACK
        // shows the repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            default:
            case OFF: {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The second setColorFilter call replaces the first, so the icon ends up with
                // primaryColor in SRC_IN mode.
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    // Set the repeat state of the playlist then post a toast, if desired
    //
    // Providing null message causes no toast
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The service
        AudioService service = audioService;
        // The service gets the mode through setRepeatMode and the activity's playlist through its
        // field; unlike shuffle, nothing is reordered, and the mode is stored under "REPEAT_MODE".
        if (service != null) {
            service.setRepeatMode(mode);
        }

        // This activity
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update toggle indicator
        updateRepeatIndicator(mode);

        // Preferences for the activity
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // OK/Cancel dialog used when asking for permissions
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers switch on which; the cancel listener
        // covers back presses and outside touches, which press neither button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog.Builder confirmDialogBuilder = builder.setMessage(message);
        android.support.v7.app.AlertDialog.Builder dialogBuilder = confirmDialogBuilder
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    // Show either the play or the pause button
    private void updatePlayButtons(boolean isPlaying) {

        // Only playing when the service plays this playlist
        isPlaying = isPlaying && isServicePlayingPlaylist();

        // Play
        if (playButton == null) {
            // isPlaying has already been forced false when the service plays another list, so this
            // screen shows Play whenever its own list is not the one playing; the buttons are
            // looked up lazily and cached.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the uri differs from the last one that returned a bad status page
    private boolean isNewBadHtml(final String uri) {
        // True only for a non-null uri that differs from lastBadHtml; for example, with
        // lastBadHtml null any non-null uri gives true, and a null uri always gives false.
        boolean isBadHtml = false;
        if (uri != null) {
            isBadHtml = !uri.equals(lastBadHtml);
        }
        return isBadHtml;
    }

    // Ask the user to grant the write settings permission
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        // Keep the request for when we get the result
        pendingPermissionType = permissionType;
        // Parks the request and explains first; OK opens the system write-settings screen for this
        // package with request code 50, and onActivityResult resumes from the parked values, while
        // a negative answer or cancel clears them.
        pendingItemIndex = itemIndex;

        // Show an explanation
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri must name this app's own package for the settings screen to
                    // show its toggle.
                    intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                    startActivityForResult(intent, 50);
                    // Result processing picks up in onActivityResult
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // User said no, we are not going to set the ringtone.
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User said no, we are not going to set the ringtone.
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }

        });
    }

    // Hand a new playlist to the service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded list to the service while trying to keep the
        // service's current track selected in it; it does nothing when there is no service or no
        // new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list equals the activity's list, the index carry-over is
                // skipped; otherwise a service list that does not match the new one at all is left
                // alone and the method returns before setPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is trusted only when it points at the
                    // service's current item; otherwise the new list is searched by item and then
                    // by uri. Example: index -1 with current item "a.mp3" found at position 2
                    // gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied into the new list on every path that
                // reaches here, so rows show the right playing state after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Post a toast
    private void showToast(String message) {
        // One Toast is created lazily and reused; each call only replaces its text and shows it
        // again, and null or empty messages are ignored.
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

    // Apply colors when they're known
    private void applyThemeColors(int primColor) {
        // If it's still unknown, use the toolbar theme
        if (primColor == -1) {
            // A primColor of -1 means no color is known yet: primaryColor is then taken from the
            // toolbar theme if that attribute is set, and otherwise keeps its previous value. The
            // play, pause, prev and next icons and the title and time texts get primaryColor,
            // while the two indicators get secondaryColor.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = primColor;
        }
        // secondaryColor equals primaryColor unless a toolbar theme exists to derive it from.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    // Set the ringtone through the SetRingtoneService
    private void setRingtone(int itemIndex, int type) {

        // Validate for action
        boolean writeable = "mounted".equals(Environment.getExternalStorageState());
        // Checks, in order, that external storage is mounted, a playlist exists, the index is
        // valid, the item is not a live stream and the device can take this ringtone type; each
        // failed check ends in a long toast, and only when all pass does SetRingtoneService
        // receive the item, the playlist folder and the type.
        if (writeable) {
            // Retrieve list
            Playlist list = playlist;
            if (list != null) {
                // Retrieve item
                AudioItem item = list.isValidIndex(itemIndex) ? list.getItem(itemIndex) : null;
                if (item != null) {
                    // Live streams can't be saved
                    if (!item.type.isLiveStream()) {

                        // Ringtones only on phone devices
                        boolean supported = isPhoneDevice() ? true : (type != RingtoneManager.TYPE_RINGTONE);
                        // Notification and alarm sounds are allowed on any device, but
                        // TYPE_RINGTONE only when isPhoneDevice is true; a device without
                        // telephony gets the unable_to_set_ringtone_on_wifi message instead.
                        if (supported) {

                            // Send to service
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The service gets the AudioItem itself together with the playlist
                            // folder, the same folder that onPrepareDialog puts in front of asset
                            // names.
                            ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            ringtoneIntent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {

                            // Unsupported ring type
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        // Attempting to save a Live Stream
                        String message = getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {

                    // Selected item is missing
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {

                // No current list
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {

            // External storage is not available
            String message = getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Set the total time in the playback UI
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    // Have the service play the given track of this playlist
    private void playTrack(int track) {

        // Set the activity's index
        Playlist list = playlist;
        // Selects the track in the activity's list, and when the adapter has an item there, hands
        // the list to the service and sends a play start intent carrying the track index; because
        // it is started, the service can keep playing after the activity unbinds.
        if (list != null) {
            list.setCurrentIndex(track);
        }

        // Only when the adapter has this track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null item from the adapter, such as for a position past the end of the list, stops the
        // call before anything is sent to the service.
        boolean actionable = adapter != null && adapter.getItem(track) != null;
        AudioService service = audioService;
        if (actionable && service != null) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoPlay(false);
            // Action and target class both come from the live service instance, so the intent
            // reaches the same service class that is bound.
            Intent startIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", track);
            startService(startIntent);
            // Nulling the cached view makes the next refreshPlaybackUi reload the title from the
            // service for the new track.
            trackTitleView = null;
            // While unbound, the start intent also serves to bind, and onServiceConnected then
            // paints the controls; once bound, they are painted right away from the service's
            // current state.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {

                // Post cached state
                refreshPlaybackUi();
            }
        }
    }

    // Set the elapsed time in the playback UI
    private void setCurrentTime(String text) {
        // The elapsed-time view is looked up lazily and cached; a missing view makes the call do
        // nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Analytics event name
    private static String getEventName() {
        // Example: "Audio" lowercased gives "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    // Name for a ringtone type
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers must pass one of these three.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            return getString(R.string.ringtone);
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            return getString(R.string.notification_sound);
        }
        case RingtoneManager.TYPE_ALARM: {
            return getString(R.string.alarm_sound);
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
    }

    // Cache the status text and show it
    private void setTrackTitle(String text) {

        // Remember for later
        statusText = text;

        // Show it
        if (trackTitleView == null) {
            // statusText is kept even when the view is missing, since refreshPlaybackUi compares
            // it with no_track and onSaveInstanceState saves it.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Ask the playlist manager to expand the playlist
    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through the playlist manager service and
        // saves it afterwards; the answer arrives as PLAYLIST_EXPANDED, or as ERROR with
        // ERROR_EXPANDING, and both stop the spinner started at the end.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio489413_PlaylistManager.class);

        // Track list configuration
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The key, source, current modes and class name describe this activity's list, so the list
        // the manager works on carries the same identity as the one onCreate builds for the static
        // case.
        playlistExpander.key = "Audio489413/playlist_520699_57219_489413";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        // The manager receives the list through this static setter rather than the intent, and
        // PlaylistManagerReceiver reads the result back through getCurrentPlaylist.
        Audio489413_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Files, titles, descriptions and types travel as resource array ids, the same four arrays
        // onCreate uses when it builds a static list.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio489413_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio489413_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio489413_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio489413_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio489413_playlist.json");
        // The expanded list is written to the same file that loadPlaylist and savePlaylist use.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress
        startRefreshSpinner();
    }

    // Refresh the list and possibly auto play
    void refreshList() {

        // Does nothing, when the list view is missing.
        if (recyclerView == null) {
            // Attaches or refreshes the adapter, restores the saved scroll position and then
            // carries out a pending auto-play when the service is already bound; without the
            // service, the auto-play waits for onServiceConnected.
            return;
        }

        // If an adapter hasn't been set yet, create it now
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times because it is the context and also implements
            // both adapter listener interfaces.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio489413));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // These are the activity's private preferences, separate from getPrefs' shared file;
        // "listIndex" is written there by savePlaybackState and defaults to 0.
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Maybe auto-play
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only if stopped, or paused on another list;
            // a handled request always clears autoPlayPending, and a specific track also clears
            // autoPlayTrack.
            boolean handled = false;

            // Specific track
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                handled = true;
            } else if (autoPlayPending) {

                // First track in list
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                handled = true;
            }

            if (handled) {
                autoPlayPending = false;
            }
        }
    }

    // Preferences shared by the audio activities
    private SharedPreferences getPrefs() {
        // Every activity that opens this fixed file name shares the PLAYLIST_MODE and REPEAT_MODE
        // values stored in it.
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    // Saved preference, else the list's or the service's mode
    private Playlist.RepeatMode getRepeatMode() {
        // When preferences exist, the stored name, or "OFF" when none is stored, goes through
        // valueOf, which throws for an unknown name and never returns null; the playlist and
        // service fallbacks are reached only if getSharedPreferences returned null.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    // Saved preference, else the list's or the service's mode
    private Playlist.ShuffleMode getPlaylistMode() {
        // Same lookup as getRepeatMode, defaulting to SEQUENTIAL and reading the value
        // setShuffleMode writes.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Save the list position and player state
    private void savePlaybackState() {
        // Stores the first completely visible row, plus the playlist's player state name and
        // current index; nothing is saved before onCreate has created layoutManager.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example while the list is empty, is stored as 0 so refreshList
            // scrolls to the top.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    // Whether the service is playing this activity's playlist
    private boolean isServicePlayingPlaylist() {
        // True whenever the service's playlist matches this one, whatever the player state, so
        // paused or stopped playback of this list still counts; the UI updates gated on it leave
        // this screen alone while another list plays.
        AudioService service = audioService;
        boolean isPlaying = service != null && playlist != null && playlist.matches(service.getPlaylist());
        return isPlaying;
    }

    // Whether system settings may be written
    private boolean canWriteSettings() {
        // From Android M on, writing system settings needs a user grant checked with
        // Settings.System.canWrite; earlier versions are treated as allowed.
        boolean allowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    // Whether the device has telephony
    private boolean isPhoneDevice() {
        TelephonyManager telephone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        boolean isPhoneDevice = telephone == null
                || telephone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhoneDevice;
    }

    // Show the refresh progress, or remember to show it once the action item exists
    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the progress; without the item yet, the
        // request is remembered and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    // Hide the refresh progress
    void stopRefreshSpinner() {
        // The flag is always cleared, so a menu created later does not restart the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    // Update the playback controls from the service
    private void refreshPlaybackUi() {

        // The seek bar is looked up again on every call because onStop nulls it; with no seek bar
        // nothing is updated at all.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            AudioService service = audioService;
            // When the service plays this list: enable seeking, set max and progress from the
            // service, refresh the title when needed, write both times, start the once-a-second
            // updater while playing, install the seek listener and show the right button;
            // otherwise every control is reset.
            if (service != null && isServicePlayingPlaylist()) {

                // Progress
                seekBar.setEnabled(true);
                if (service.hasTrack()) {

                    // Set max (again, for new or recovering processes)
                    int duration = 0;
                    duration = service.getDuration();
                    seekBar.setMax(duration);

                    // Track title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    // Time elapsed
                    int progress = -1;
                    progress = service.getCurrentPosition();
                    String elapsed = "0:00";
                    // A position of -1 becomes progress 0 and "0:00" here.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        elapsed = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(progress = 0);
                    }
                    setCurrentTime(elapsed);

                    // Total time
                    int total = -1;
                    total = service.getDuration();
                    String totalText = "0:00";
                    if (total != -1) {
                        totalText = TimeFormatter.format(total);
                    }
                    setTotalTime(totalText);

                    // Starts count-up, if playing
                    if (service.isPlaying()) {
                        // Each call while playing posts one more run of progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User seek
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from the updater and the receivers also
                        // fire this callback with fromUser false, so only drags by the user seek
                        // the service.
                        if (fromUser) {
                            AudioService service = audioService;
                            if (service != null) {
                                // Seeking happens only while the service still plays this list,
                                // but the elapsed label follows the drag in either case.
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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

                // Playback
                updatePlayButtons(service.isPlaying());

            } else {

                // Not playing this playlist
                seekBar.setEnabled(false);
                // Reset path for a service that is missing or on another list: seeking is
                // disabled, times read "0:00", the title shows no_track, blinking stops, and the
                // rows are redrawn so none of them shows a playing state.
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Ask the playlist manager to save the playlist
    private void savePlaylist() {
        // Asks the manager to write the list to the same file that loadPlaylist reads; the list
        // goes through the static setter, and the SAVED or ERROR answer triggers no UI work.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.action.SAVE", null,
                this, Audio489413_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio489413_playlist.json");
        Audio489413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stop blinking and show the elapsed time
    void showTimeLabel() {
        // Acts only once the elapsed-time view has been looked up, since there is nothing to
        // reveal before that.
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Whether the cached file is present on storage
    private boolean cachedFileExists(String fileName) {
        // False when no cache service is bound or the name is null or empty; otherwise it checks
        // that the file exists at the path the cache service reports.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // A track was tapped in the list
    @Override
    public void onItemClick(int track) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored before
        // anything is played.
        if (track < 0)
            return;
        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu for a track
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // The group id encodes the action and the item id carries the row index, which
        // onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification sound, 3
        // alarm sound and 4 share; an invalid index gives an empty menu.
        Playlist list = playlist;
        if (list != null && list.isValidIndex(itemIndex)) {
            AudioItem item = list.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isPhoneDevice, the same check setRingtone makes for
            // TYPE_RINGTONE.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Used in analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string doubles as the activity name reported to analytics.
        return getString(R.string.Audio489413_activity_title);
    }

    // Used in analytics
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
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Return from the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses; since the settings
        // screen returns no verdict, the grant is checked again, and a granted request resumes
        // through setRingtoneAfterPermission, which may still ask for storage access.
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                // Resume the request from before we asked for permission
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    // Both parked values must be set; either being -1 means the request was
                    // already cleared.
                    setRingtoneAfterPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                // A refused grant drops the parked request.
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Respond to onscreen controls
    @Override
    public void onClick(View widget) {

        // Play, pause, stop, prev and next act on the service, while the two indicators toggle
        // modes; play, pause and stop do nothing when no service is bound.
        if (widget != null) {
            int id = widget.getId();
            if (id == R.id.play) {
                AudioService service = audioService;
                if (service != null) {

                    // Have the service start from our playlist
                    service.setPlaylist(playlist);
                    // Play hands this activity's list to the service and starts at its current
                    // index, or at 0 when there is no list, so pressing Play here takes playback
                    // over from any other list.
                    service.startPosition = 0;
                    Intent startIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    startIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                AudioService service = audioService;
                if (service != null) {
                    // Pause and stop reach the service as start intents carrying the service's own
                    // action strings rather than as direct calls.
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                AudioService service = audioService;
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next are forwarded to it; otherwise
                // only the activity list's current index moves and the rows are redrawn, with no
                // playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    Playlist list = playlist;
                    if (list != null) {
                        list.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    Playlist list = playlist;
                    if (list != null) {
                        list.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle between SEQUENTIAL and SHUFFLE
                Playlist.ShuffleMode mode = getPlaylistMode();
                // The toggle reads the stored preference rather than the playlist field, so it
                // flips whatever the user last chose.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle from OFF to ONE_TRACK to ALL_TRACKS then back to OFF
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast; for example, two taps from OFF end at ALL_TRACKS.
                switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }
    }

    // Track context menu actions
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Bail out on invalid id
        int itemIndex = item.getItemId();
        // An item id of -1 cannot be a row index, so such items go to the base class.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group-specific processing
        final int groupId = item.getGroupId();
        switch (groupId) {
        // Ringtone, notification and alarm first need the system write-settings grant and then
        // storage access; the number passed becomes the parked type and, later, the permission
        // request code.
        case 1: {
            // Ringtone, only if enabled
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneAfterPermission(1, itemIndex);
                } else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
            }
            break;
        }
        case 2: {
            // Notification sound, only if enabled
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneAfterPermission(2, itemIndex);
                } else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
            }
            break;
        }
        case 3: {
            // Alarm sound, only if enabled
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneAfterPermission(3, itemIndex);
                } else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
            }
            break;
        }
        case 4: {
            // Share, only if enabled
            if (shareAllowed) {
                // Sharing sends plain text built by describeItem, with an app-name fallback;
                // missing list or item shows a toast and nothing is started.
                Intent intent = null;
                Playlist list = playlist;
                if (list != null) {
                    AudioItem selectedItem = list.getItem(itemIndex);
                    if (selectedItem != null) {
                        String text = describeItem(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }
        case 6: {
            // Track info
            Playlist list = playlist;
            // pendingItem is set before showDialog(3) because onPrepareDialog for dialog 3 reads
            // it to start the fetch.
            if (list != null) {
                AudioItem selectedItem = list.getItem(itemIndex);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            break;
        }
        case 11: {
            // Download, then play
            Playlist list = playlist;
            if (list != null) {
                AudioItem selectedItem = list.getItem(itemIndex);
                // Download-and-play applies only to downloadable items that are not live streams.
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code because extras do not count
                    // towards PendingIntent identity, so separate requests do not overwrite each
                    // other's extras.
                    int requestCode = IdGenerator.next();
                    Playlist targetPlaylist = playlist;
                    String selectedTitle = selectedItem.title;

                    // Intent to play the track once it is downloaded
                    Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this,
                            AudioService.class);
                    // The play intent carries the row index, playlist id, manager prefix and
                    // title, plus a nested PendingIntent that loads the saved playlist file.
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                    if (targetPlaylist != null) {
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", targetPlaylist.id);
                    }
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio489413_PlaylistManager.getPrefix());
                    if (selectedTitle != null && !selectedTitle.isEmpty()) {
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", selectedTitle);
                    }

                    // The service also loads the playlist
                    Intent loadIntent =
                            Audio489413_PlaylistManager.createLoadIntent(this, "Audio489413_playlist.json");
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent playPendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                    // A bound cache service queues the download together with the play intent;
                    // otherwise the cache service is started with a DOWNLOAD intent whose AUTOPLAY
                    // flag and intent carry the same request.
                    if (playPendingIntent != null) {
                        if (cacheService != null) {
                            // Service already bound
                            cacheService.enqueueDownload(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT",
                                                 playPendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        case 12: {
            // Download
            Playlist list = playlist;
            if (list != null) {
                AudioItem selectedItem = list.getItem(itemIndex);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // Plain download uses the same two routes as above, but with AUTOPLAY false
                    // and no play intent.
                    if (cacheService != null) {
                        cacheService.download(selectedItem.uri);
                    } else {
                        Intent cacheIntent =
                                new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        }
        case 13: {
            Playlist list = playlist;
            // Cancelling needs a bound cache service; there is no intent fallback.
            if (list != null && cacheService != null) {
                AudioItem selectedItem = list.getItem(itemIndex);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        }
        case 14:
        // Groups 14 and 15 both play the chosen row.
        case 15: {
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case 16: {
            // Pause
            AudioService service = audioService;
            // Pause and stop act only when the service is on this list and the row is its current
            // track.
            if (service != null && playlist != null
                    && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                service.startPosition = 0;
                service.setAutoPlay(false);
                Intent controlIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(controlIntent);
            }
            break;
        }
        case 17: {
            // Stop
            AudioService service = audioService;
            if (service != null && playlist != null
                    && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                service.startPosition = 0;
                service.setAutoPlay(false);
                Intent controlIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(controlIntent);
            }
            break;
        }
        case 18: {
            // Restart from the beginning
            AudioService service = audioService;
            // For the current track, the service seeks to 0 and, when bound, the cache's stored
            // progress is reset; for any other row only the stored progress is reset, which needs
            // the cache service. Rows are redrawn only when something changed.
            if (service != null && playlist != null) {
                boolean refresh = false;
                if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                    service.seekTo(0);
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                    }
                    refresh = true;
                } else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case 19: {
            // Delete the cached file
            Playlist list = playlist;
            if (list != null) {
                AudioItem selectedItem = list.getItem(itemIndex);
                if (selectedItem != null) {
                    // Deleting the cached file goes directly to a bound cache service, or through
                    // a DELETE intent otherwise.
                    if (cacheService != null) {
                        cacheService.deleteCache(selectedItem.uri);
                    } else {
                        Intent cacheIntent =
                                new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        }
        default: {
            // Unknown groups go to the base class; every handled group returns true even when its
            // guard skipped the action.
            return super.onContextItemSelected(item);
        }
        }

        // Consume the message
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart can run, since onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio489413_activity_title);

        // Add playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With inflated id -1, which is View.NO_ID, the inflated root keeps whatever id its own
        // layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play/pause
        if (playButton == null) {
            // Each control is wired to onClick, which tells them apart by view id.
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

        // prev and next

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Toggle playlist shuffle mode

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Toggle repeat mode

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Each item in a given list has a fixed size
        recyclerView.setHasFixedSize(true);

        // One vertical LinearLayoutManager is kept in a field so savePlaybackState and refreshList
        // can read and restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept for the share fallback text.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Saved instance
        boolean trackInfoPending = false;
        // Reads back exactly the keys onSaveInstanceState writes; a saved pendingItem marks a
        // fetch as unfinished even when the dialog flag is false.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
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
            // A saved status text is shown at once so the title does not flash the placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play requested by the launching intent
        boolean backOut = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The launching intent can ask for one track with "AutoPlayTrack", with -1 meaning
            // none; "fromNotification" suppresses the general auto-play.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            backOut = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh start that did not come from a notification; a
        // recreation after rotation has saved state and never auto-plays.
        autoPlayPending = savedInstanceState == null && !backOut;

        // When the manager is idle, an expandable list is loaded from its saved file and a static
        // one is built from resources and shown at once; when a load is running, expandability is
        // recomputed only on a fresh start and the spinner is shown.
        if (!Audio489413_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio489413_track_types, R.array.Audio489413_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean useMaxAge = !showingTrackInfo && !trackInfoPending;
                // 24*60*60*1000 is 86,400,000 ms, one day; 0 is passed while track info is shown
                // or pending.
                loadPlaylist(useMaxAge ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Static list built from resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The key and resource arrays match those used by expandPlaylist, so a static list
                // and a manager-built list describe the same tracks.
                playlistExpander.key = "Audio489413/playlist_520699_57219_489413";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio489413_track_files, R.array.Audio489413_track_titles,
                        R.array.Audio489413_track_descriptions, R.array.Audio489413_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio489413_track_types, R.array.Audio489413_track_files);
            }

            // Checked again so the spinner only starts if the load is still running.
            if (Audio489413_PlaylistManager.isLoading(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad banner
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the banner into the content ad layout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, adView);

        // Remember the rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display's rotation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // Tints the controls from the theme until onToolbarSwatchReady supplies the toolbar
        // colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info through an inflated layout kept in trackInfoView for
        // onPrepareDialog to fill; dialog 3 is an indeterminate progress dialog shown while that
        // info is fetched.
        Dialog dialog = null;
        switch (id) {
        // OK and cancel both clear showingTrackInfo, which onSaveInstanceState and onPrepareDialog
        // rely on.
        case 2: {
            // Track info
            trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            android.support.v7.app.AlertDialog.Builder titleBuilder = builder.setTitle(R.string.track_info_dialog_title);
            android.support.v7.app.AlertDialog.Builder viewBuilder =  titleBuilder.setView(trackInfoView);
            android.support.v7.app.AlertDialog.Builder okayButton =  viewBuilder
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
            android.support.v7.app.AlertDialog.Builder cancelListener = okayButton.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            android.support.v7.app.AlertDialog dialogObject = cancelListener.create();
            dialog = dialogObject;
            break;
        }
        case 3: {
            // Getting track info
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the running fetch and removes the dialog, so the next
                    // showDialog(3) builds a new one; with no task pending, the cancel only closes
                    // it.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress;
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide the Share menu item if it shouldn't be shown
        if (shareMenuShown) {
            // The Share item is kept only when shareMenuShown is true and is then pinned to the
            // toolbar with the share icon.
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

        // Hide the Refresh menu item if it shouldn't be shown
        if (needRefreshAction) {
            // Keeping a reference to the refresh item lets the spinner methods expand and collapse
            // its action view; a spinner requested before the menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // Without a refresh action the item is removed and the field nulled, so the spinner
            // methods only track the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner after the base class has handled the delayed ad load.
        super.onDelayedAdLoad();

        LinearLayout banner = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, banner);
    }

    @Override
    protected void onDestroy() {
        // Cancels any track info fetch and drops the item and service references as the activity
        // goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set handled return true at once; the shuffle items and unknown items also go
        // through the base class, whose answer becomes the return value.
        boolean handled = false;

        switch (item.getItemId()) {
        // This item only ever shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh: {
            // The scroll position is saved before expanding, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.repeat_mode_all:
            if (playlist != null) {
                // The repeat items are handled only when a playlist exists; without one they fall
                // through to the base class.
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                handled = true;
            }
            break;
        case R.id.share: {
            String text = "";
            AudioService service = audioService;
            // With a service track, the text is the service's now-playing title, unless it is the
            // placeholder, plus the uri of a current stream; this holds whichever list the service
            // plays.
            if (service != null && service.hasTrack()) {
                String trackTitle = service.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the activity list's current item is described instead.
                text = describeItem(playlist.getCurrentItem());
            }
            // When nothing gave any text, the share names the app.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }
        // Shuffle items switch the mode without a toast; the submenu check marks follow in
        // onPrepareOptionsMenu.
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
            break;
        }
        case R.id.stop:
            {
                AudioService service = audioService;
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            }
            handled = true;
            break;
        default:
            break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        // Consume the message
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground, and clears retainingConfig.
        super.onPause();
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the track info fields every time it is shown; dialog 3 starts
        // the fetch that will later replace it with dialog 2.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // An empty title shows the track_has_no_title text instead of a blank.
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, the text held in trackInfoShoutcast and the description
                // each show heading, divider and text only when their string is non-empty, and
                // hide all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out and the scroll view knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch their status page unless the same uri already failed, in which
            // case empty info is shown at once; other items read tag data from an asset or from
            // the uri, and every path ends by showing dialog 2, a toast, or simply removing dialog
            // 3.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Shoutcast status, unless this stream already gave a bad status page
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        // The listener gets the activity and the item, and its result is expected
                        // to reach showTrackInfo.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio489413DownloadListener(this, item));
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Tag metadata of an asset or a file
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result is replaced by an empty TrackInfo, and an empty tag title
                        // falls back to the item's title.
                        final TrackInfo tags = info != null ? info : new TrackInfo();
                        final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset items are read through a file descriptor from the APK's assets; everything
                // else goes to UrlMetadataTask with the uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        // Assets may live in the playlist's folder
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the pending fetch, removes the
                        // progress dialog and shows error_track_info_failed with the track title.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    String message = getString(R.string.error_track_info_failed, item.title);
                                    Toast.makeText(Audio489413.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask task = new UrlMetadataTask(listener);
                pendingTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, for example after a restore without one, the progress dialog
            // is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Check marks are set from the stored preferences each time the menu opens, so they agree
        // with the indicators.
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // OFF and any unlisted mode check the repeat_mode_off item.
                switch (mode) {
                case ONE_TRACK: {
                    itemId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                default: {
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Response from user allowing or denying write of storage
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the parked types from setRingtoneAfterPermission; a grant sets the
        // ringtone for the parked index, and an empty result array, which comes with an
        // interrupted request, counts as a denial.
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        // The parked request is cleared in every case, granted or not.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable lists are refreshed on return: EXPANDED status expands again, SAVED reloads
        // the file with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Expand again or reload the saved playlist
            PlaylistStatus status = Audio489413_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Set in this callback and cleared in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys onCreate reads; the spelling "LastBad7Html" must stay identical in
        // both places.
        super.onSaveInstanceState(outState);

        // For a pending task, save the item we're getting track info for
        if (pendingItem != null) {
            // Saving the item lets onCreate know a fetch was unfinished.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Track information, to re-display if needed
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is up; otherwise the
        // stored field is kept as it is.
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

        // Toolbar and progress
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        // Spinner and refresh-action state are saved so a recreated activity shows the same
        // toolbar.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference changed elsewhere takes
        // effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if it's not bound yet
        if (!serviceBound && !serviceStarting) {
            // Only binds, with BIND_AUTO_CREATE; the service is started by play actions, and
            // serviceStarting keeps repeated onStart calls from binding twice.
            serviceStarting = true;
            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null, so a start
            // without a matching stop does not register twice.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to all three filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Paints the controls from whatever the service already reports, before any broadcast
        // arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves the expandable list unless the manager is still saving, cancels the cache task,
        // unbinds, unregisters the receivers and nulls them so onStart can register again, and
        // drops the cached views.
        super.onStop();

        // Save in-memory playlist to disk
        if (playlistExpandable && !Audio489413_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // Cancel the cache task, if running
        if (cacheTask != null) {
            // Cancelling passes true, which lets AsyncTask interrupt the worker thread; its loops
            // also stop on isCancelled.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound; both flags are reset so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Stop listening to broadcasts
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

        // The next refreshPlaybackUi and the title logic look these views up again.
        trackTitleView = null;
        seekBar = null;
        showTimeLabel();

        // Also clears the remembered spinner request.
        stopRefreshSpinner();
    }

    // Toolbar colors are known
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no color. The controls background then stays as is, and applyThemeColors falls
        // back to the theme for a -1 text color.
        if (color != -1) {
            // The toolbar color also paints the control bar, which is looked up by the id of the
            // stub it was inflated from.
            toolbarColor = color;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout that holds the stub, the recycler and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Playlist loading, expanding and saving results
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's answers: loaded and expanded lists replace the activity's
         * list, an absent saved list triggers an expansion, and errors may stop the spinner.
         */
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();

            // markServicePlaylist is computed before playlist is replaced, since it must compare
            // the service's list with the old one: the service gets the new list afterwards when
            // it had none or was on the old version.
            if ("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service should get the loaded playlist
                boolean markServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager hands the result back through its static getter, the same slot
                // savePlaylist and expandPlaylist fill.
                Playlist loadedPlaylist = Audio489413_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored user modes override whatever modes the loaded file held.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (markServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Repaints the controls, and, when the service is paused on this list, the
                    // elapsed time starts blinking.
                    refreshPlaybackUi();

                    // Blink the elapsed time while paused
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved, expand it
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Whether the service should get the expanded playlist
                boolean markServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Same steps as the load branch, except that the expanded list is not saved here
                // and the spinner is stopped afterwards.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist expandedPlaylist = Audio489413_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (markServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps052.Audio489413.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Received failure status
                String statusString =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must hold an exact PlaylistStatus name, since valueOf
                    // throws for any other; a missing extra is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }
                    // Only an expansion error needs UI work, namely stopping the refresh spinner.
                    case ERROR_EXPANDING: {
                        stopRefreshSpinner();
                        break;
                    }
                    default: {
                        break;
                    }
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

    // Playback service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to AudioService broadcasts, but only while the service plays this activity's
         * list, so broadcasts about another list never touch these controls.
         */
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();

            // Only update if we're playing this playlist
            if (!isServicePlayingPlaylist()) {
                return;
            }

            // After any state change the rows are redrawn so the playing row's marker follows.
            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlayerState name; valueOf throws otherwise.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Preparing already shows the pause button, resets progress and time, and
                    // stops blinking.
                    updatePlayButtons(true);
                    showTimeLabel();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }
                case Stopped: {
                    // Reset the progress
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    showTimeLabel();
                    // Stopped clears a real title but leaves the no_track placeholder in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                // Playing runs a full refresh, which also restarts the once-a-second updater, and
                // then stops blinking.
                case Playing: {
                    refreshPlaybackUi();
                    updatePlayButtons(true);
                    showTimeLabel();
                    break;
                }
                // Paused swaps to the play button and starts the blinking elapsed time.
                case Paused: {
                    updatePlayButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                }
                default: {
                    break;
                }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped and a real title is showing. Example: a late title arriving after stop
                // leaves the title empty instead of showing it again.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items up to date
    final class PlaylistCacheTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio489413 activity;

        @Override
        protected Object doInBackground(Object[] variables) {
            // Brings each row's cache entry in line with the files on storage and, when the
            // playback service is known, with what it is playing; it checks for cancellation
            // before every item and reports whether any entry changed.
            Playlist list = activity.playlist;
            boolean listChanged = false;
            if (list != null && activity.cacheService != null) {
                boolean storageReady = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentListMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, items are compared with
                    // AudioItem.empty(), and the current-item block below also requires
                    // currentListMatches.
                    AudioItem serviceItem =
                            currentListMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(serviceItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // Reset when the file is gone
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        // A cached entry whose file is missing, or whose storage
                                        // is not ready, loses its cached flag.
                                        activity.cacheService.setItemFlag(url, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes cached when its file exists and
                                    // falls back to NONE otherwise; either way the list changes.
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued downloads are resumed only when downloading is allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                            || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!currentListMatches || !isCurrentItem)) {
                                    // A PLAYING or STREAMING marker on a row that is not the
                                    // service's current item is turned into STOPPED.
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // Update the state of the current item
                            if (currentListMatches && isCurrentItem) {
                                // The current item becomes STREAMING or PLAYING while the service
                                // plays, PAUSED while paused, and is left unchanged in any other
                                // state.
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, playState);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the file checks run; entries in any other
                    // state than cached or DOWNLOADED are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The result is never null, so onPostExecute can unbox it safely.
            return new Boolean(listChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object variable) {
            // Runs on the main thread and redraws the rows only when the task was not cancelled
            // and something changed.
            Boolean listChanged = (Boolean)variable;

            // Update the list view, if needed
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
