/*
 * Drives an audio player screen: it lists a playlist in a recycler view, binds to AudioService to
 * play it, and keeps the transport buttons, seek bar, time labels and the shuffle and repeat
 * indicators in step with that service. The playlist is either built at once from resource arrays
 * or, when expandable, obtained through the Audio92332_PlaylistManager service, which loads,
 * expands and saves it and reports back by local broadcasts. onStart binds the player and
 * registers three local receivers, and onStop saves, unbinds and unregisters, so player broadcasts
 * reach this screen only between those calls. Row context menus set a track as ringtone,
 * notification or alarm sound after permission checks, share a label, manage cached downloads, or
 * fetch track info shown through two numbered managed dialogs. Shuffle and repeat choices persist
 * in a named preferences file, and that stored value wins over whatever mode a loaded playlist
 * carries.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the view click listener for the control buttons and the adapter's item click and
 * context menu callbacks, so row taps and long presses from PlaylistAdapter are routed back into
 * this activity.
 */
public class Audio92332 extends AndromoActivity implements View.OnClickListener,
                                                           PlaylistAdapter.ItemClickListener,
                                                           PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;

    /** Used to determine if the parent of this activity is reachable. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Used when showing track info. */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text shown by the track info dialog (id 2). They are filled
     * either by setTrackInfo for streams or by the file tag listener, read by onPrepareDialog, and
     * saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Multi-line stream status summary built by setTrackInfo; it is empty for files, and the
     * dialog hides its section whenever it is empty.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
     * parcelable, so a recreated activity shows the progress dialog again and restarts the fetch,
     * and it is cleared once info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask currentMetadataTask;
    /**
     * URI of the last stream whose status came back null or empty. hasNewStatus compares against
     * it so that stream skips a new query and shows item-only info instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that PlaylistManager must expand. It gates
     * the background load in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /* Auto-play control variables. */
    private boolean autoPlayPending;
    private boolean configChanging;

    /** The recycler view displays the tracks in the current playlist. */
    protected RecyclerView recyclerView;

    /** The linear layout manager controls the appearance of the recycler view. */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, null until the options menu is created and also when the menu drops
     * refresh. Both spinner methods check it before expanding or collapsing its action view.
     */
    private MenuItem refreshMenuItem;

    /** Flag to indicate if we should show a "spinner" in the action bar to indicate that the playlist is being reloaded. */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it becomes true only for expandable
     * playlists and is restored from saved state after recreation.
     */
    private boolean needRefreshAction;

    /** Flag to indicate if the "Track Info" dialog is showing. */
    boolean showingTrackInfo;

    /** The playlist currently being displayed. */
    private Playlist playlist;
    private PlaylistLoader cacheInfo;

    /** View reference for seekBar/timeBar. */
    private SeekBar seekBar;

    /** View reference for current time label. */
    private TextView currentTimeView;

    /** View reference for total time label. */
    private TextView totalTimeView;

    /** View reference for track title. */
    private TextView trackTitleView;
    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the pair visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAppNameResId.
     */
    int appNameResId = -1;

    /**
     * Sound request awaiting a permission result: 1 ringtone, 2 notification, 3 alarm, or -1 when
     * none. The same number is passed as the permission request code, which is how
     * onRequestPermissionsResult learns which sound was asked for.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index that the pending request refers to, -1 when none; it is reset together with
     * pendingRequestType whenever a request ends or is refused.
     */
    private int pendingItemIndex = -1;

    /** How will we be playing tracks? */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * The activeColor is applied to the player controls and to indicators that are active. <br>
     * The inactiveColor is applied to indicators that are not active.
     */
    private int activeColor = -536870913;
    /**
     * Starts equal to the active color; applyThemeColors later replaces both from the toolbar
     * theme or from the swatch color.
     */
    private int inactiveColor = -536870913;
    /**
     * Last toolbar swatch color from onToolbarSwatchReady, used as the music controls background.
     */
    private int toolbarColor;

    /**
     * serviceBinding marks a bind in flight so onStart and playTrackAt do not bind twice;
     * serviceBound is set once the connection arrives, and onStop clears both after unbinding a
     * completed connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification, alarm and share context entries appear only when their flag is
     * true, and onContextItemSelected breaks out of those groups when the flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu shows the share action in the bar or removes it from the
     * menu.
     */
    private boolean shareAvailable = false;
    /**
     * One toast is created lazily and reused by showToast, each message replacing the previous
     * text.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;

    /** Receives broadcasts from AudioService. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receives broadcasts from SetRingtoneService. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receives broadcasts from PlaylistManager. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flipped on each blinker tick; its value before the flip decides whether the time label is
     * shown or hidden on that tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when none. It is consumed
     * once, by whichever of onServiceConnected or refreshPlaylistView first sees both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * asynchronous binding completes.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, download and delete actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Task used to sync UI with changes to the cache state.
     */
    private CacheSyncTask cacheSyncTask;

    /** Shows information about the currently chosen track. */
    private View trackInfoView;

    /**
     * Defines callbacks for service binding, passed to bindService(). <br/>
     * <br/>
     * Allows interaction with the AudioService from this Activity's main (UI) thread.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the UI thread once a bind from onStart or playTrackAt completes. It stores the
        // service and refreshes controls, then reconciles playlists: an empty service playlist
        // receives ours, a matching one replaces ours so both sides share one object, and a
        // different one is left untouched. A pending auto-play is resolved here only when the
        // playlist already exists.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service in serviceRef; the result is null-checked below
            // before the playlist work uses it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the reconciliation below, so they first reflect
            // whatever playlist the service held at bind time.
            refreshControls();

            // A paused service playing this playlist is shown by blinking the current time label.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                // Display proper indication that we're paused.
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has no playlist yet, so it takes ours with start position 0 and
                // auto-play off, which keeps the handover itself from starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // AudioService's playlist is not set, so update the AudioService to have the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // If matching, use AudioService's copy of playlist.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The list adapter switches to the service's copy too, so the rows and the
                    // service read the same playlist object.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit AutoPlayTrack from the launching intent wins over plain auto-play.
                // Both flags are cleared, played or not, so refreshPlaylistView does not start
                // playback again. This only happens when a playlist already exists; otherwise
                // refreshPlaylistView handles auto-play once the playlist arrives.
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    // Starts only when the service is stopped, or paused on a different playlist;
                    // && binds tighter than ||. Example: paused with matches true gives false ||
                    // (true && false), which is false, so the paused track is kept and nothing new
                    // plays.
                    if (audioService.isStopped() || audioService.isPaused() && !matches)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !matches)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators show the persisted modes, which take precedence over any mode the
            // service playlist carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the service connection is lost; audioService keeps its old reference, and
        // only the flag changes.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection callbacks for AudioCacheService; cacheBound and audioCacheService follow its
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first, then merges in and deletes this screen's own
            // cache file.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio92332_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Losing the cache connection also clears cacheInfo.
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Toggles the visibility of the current time label while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the label once, so two ticks make one full blink; nothing happens before
        // the current time view has been looked up.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Used to update the currentTimeView once per second if necessary.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Copies the service position into the seek bar and time label, then re-posts itself one
        // second later only while the service is playing, so pausing or stopping ends the loop at
        // its next tick.
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int seekPosition = audioService.getCurrentPosition();

                // A position of -1 means the service has none; the bar is still given -1 and the
                // label shows 0:00.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000); // Update once every second.
            }
        }
    };

    /**
     * Builds the "listening to" text for the given track.
     */
    private String buildTrackLabel(AudioItem item)
    {
        // Example: title Song, artist A, year 1999, no album gives Song (A, 1999); with only album
        // B it gives Song (B). A stream then appends a space and its URI. An untitled item falls
        // back to its bare URI, and a null item to an empty label, each wrapped by the
        // listening_to string.
        String label = "";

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
                        // Reached only with neither artist nor album, and the outer check then
                        // guarantees a year, so the year is the only detail inside the brackets.
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        // No artist but an album: the album leads and a year, if present, follows
                        // after a comma.
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }

                    title = details + ")";
                }

                // Streams append their URI after the title, separated by one space.
                label = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                label = item.uri;
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Records the request, then checks external storage write permission. Without it, the method
     * asks for it, through a rationale dialog when the platform suggests one, and returns, leaving
     * onRequestPermissionsResult to finish. With it, the request type is mapped to a sound type
     * and setAsSound runs at once.
     */
    private void saveTrackWithPermission(int requestType, int index)
    {
        pendingRequestType = requestType;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             // Only OK goes on to the system permission request;
                                             // Cancel clears the pending request so no later
                                             // result acts on it.
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     ActivityCompat.requestPermissions(Audio92332.this,
                                                                                       new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                                       pendingRequestType);
                                                     break;
                                                 default:
                                                     pendingRequestType = -1;
                                                     pendingItemIndex = -1;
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
                                             pendingItemIndex = -1;
                                         }
                                     });
                return;
            }

            // No rationale needed, so permission is requested directly; the pending fields stay
            // set for the result callback to read.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // Request types 1, 2 and 3 become sound types 1, 2 and 4; type 3 maps to 4 because
        // getSoundTypeName names 4 as the alarm sound.
        switch (requestType)
        {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
        }

        // The granted path has finished, so the pending request is cleared.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its maximum age: 0 from onCreate when track info was showing, 86,400,000 ms (one day)
     * otherwise. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio92332_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio92332_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and the stream status.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // A stream with real status gets its current song title appended after a blank line, plus
        // a five-line summary: online or offline, current and unique listeners, peak listeners,
        // maximum listeners and bitrate. Anything else falls back to the item title and an empty
        // summary, which hides that dialog section.
        String summary;

        // Both null and the empty() result mean no usable status was fetched.
        if (info != null && info != TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                : item.title;

            // A nonzero status selects the online wording, zero the offline wording.
            summary = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + lineSeparator
                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + lineSeparator
                + getString(R.string.metadata_max_listeners, info.maxListeners)
                + lineSeparator
                + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            summary = "";
        }

        // Artist, album and year are blanked so values from an earlier file lookup do not appear
        // for a stream.
        trackInfoShoutcast = summary;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The dialog work is posted to the handler, so it runs on the UI thread whichever thread
     * delivered the metadata callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clearing these marks the fetch as finished, so a later recreation no longer restarts it
        // from the saved pending item.
        currentMetadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Progress dialog 3 is removed rather than dismissed, so a later request
                    // builds a fresh one.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE gets the active color on its current icon, while
     * SEQUENTIAL or any other mode restores the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, updates the indicator,
     * stores the mode name under PLAYLIST_MODE and shows the message if one is given. Shuffling
     * happens only when switching to SHUFFLE; switching to SEQUENTIAL just changes the flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // Skipped when the service playlist already has our order, as when both are the same
            // object shuffled just above, so the list shown and the play order stay alike.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name; getShuffleMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to our playlist, refreshes the indicator and stores the
     * mode name under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; the
     * cancel listener covers dismissal by back press or outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Pause shows only while playing and the service plays this screen's playlist; in every other
     * case play shows, so playback started elsewhere leaves this screen showing play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * True only with a cache service present, a nonempty file name and an existing file at the
     * path the service reports for it.
     */
    private boolean cachedFileExists(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True unless the URL is null or is the stream last recorded as giving no usable status.
     */
    private boolean hasNewStatus(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Explains the need, then on OK opens the system screen that manages this package's
     * write-settings permission with request code 50; onActivityResult resumes the saved request
     * if the permission is granted there. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
        pendingRequestType = requestType;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     switch (which)
                                     {
                                         case DialogInterface.BUTTON_POSITIVE:
                                         {
                                             // The package URI makes the settings screen open
                                             // directly on this app's entry.
                                             Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                             intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         }
                                         default:
                                             pendingRequestType = -1;
                                             pendingItemIndex = -1;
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
                                     pendingItemIndex = -1;
                                 }
                             });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service
     * playlist differs from ours and does not match the new one, the method returns without
     * touching the service. When it equals ours, only the player state is copied before the
     * handover; otherwise the current index is carried over first.
     */
    private void updatePlaylistFromService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A loaded list unrelated to what the service is playing must not replace it.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Example: the service playlist says index 3 but the service is playing an
                    // item found at index 5 of the new list; areSame fails, indexOf finds 5, and 5
                    // becomes current. indexOfUri is the fallback when the item itself is not
                    // found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist inherits the service's player state so rows show the same play
                // or pause state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service exists, even if it had no playlist; the start position
            // is reset to 0 as in the other handovers.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the active color comes from the toolbar theme's primary color, and if that theme
     * attribute is unset the active color stays as it was. The inactive color then comes from the
     * same theme's secondary color, starting from the active color. Active tints play, pause,
     * prev, next, title and both times; inactive tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // Default inactive color when no toolbar theme is set.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);

        // Each view is looked up and null-checked, so layouts missing a control are skipped rather
        // than failing.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Indicators are tinted inactive here regardless of mode; updateShuffleIndicator and
        // updateRepeatIndicator apply mode-specific tints when they run.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream, and, for ringtones (type 1), that the device has
     * telephony. Each failure shows a long toast and stops. On success SetRingtoneService is
     * started with the item, the playlist folder and the type; its outcome comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without a phone radio a ringtone cannot be set, so only type 1 is refused;
                    // notification and alarm sounds still proceed.
                    if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder lets the service find the file relative to the playlist.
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

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Marks the index current, then, if the adapter has an item there and the service is known,
     * gives the service our playlist with auto-play off and starts it with a play intent carrying
     * the index. With no service yet, only the current index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item at the index is the check that the row exists before playback starts.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view reference forces setTrackTitle to look it up again.
            trackTitleView = null;

            // With no completed connection, binding with the play intent itself is started and the
            // controls are refreshed later by onServiceConnected; serviceBinding keeps onStart
            // from binding a second time meanwhile.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshControls();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Always yields audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws, so callers must pass one of these three.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text survives recreation and
     * later comparisons still see it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Sets the manager's current playlist to one built from the playlist key, the current modes
     * and this class name, without the resource arrays, then asks the manager service to expand
     * the resource track arrays and save the result to the playlist file. The spinner runs until a
     * PLAYLIST_EXPANDED or an expansion error broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio92332_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio92332/playlist_520699_57219_92332";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The playlist is published before the service starts, so the expansion works on it.
        Audio92332_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio92332_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio92332_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio92332_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio92332_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio92332_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, scrolls to the
     * row saved by savePlaylistState, then resolves any pending auto-play once both playlist and
     * service exist. Auto-play follows the same rule as onServiceConnected: start only if the
     * service is stopped or paused on another playlist.
     */
    void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter receives this activity three times: as context, item click listener and
        // context menu listener.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio92332));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The saved row comes from this activity's private preferences, 0 on first launch.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a service yet, the auto-play flags stay set for onServiceConnected to handle.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending, so there are no flags to clear.
                if (!autoPlayPending)
                    return;

                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrackAt(0);
            }

            // Cleared after either branch, so auto-play is attempted at most once per launch even
            // when nothing started.
            autoPlayPending = false;
        }
    }

    /**
     * Modes live in a named preferences file rather than this activity's own preferences, so any
     * screen opening the same name shares them.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Parses the stored repeat mode name, OFF when absent. The fallback to the playlist, then the
     * service, then OFF runs only when the preferences object is null, since a stored or default
     * name always yields a mode. valueOf throws IllegalArgumentException for a name that is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode = preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode = preferences != null
            ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row for refreshPlaylistView to scroll back to, together with
     * the playlist's player state and current index, in this activity's private preferences.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as in an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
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
     * True when the service's playlist matches ours; handlers use it to ignore or redirect actions
     * while another playlist is playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a grant that Settings.System.canWrite reports;
     * earlier versions grant it at install, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported phone type of NONE
     * counts as none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; before the menu exists, the flag
     * defers the start to onCreateOptionsMenu.
     */
    void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            // Start the spinner once the menu item is available.
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner and cancels any deferred start.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinning = false;
    }

    /**
     * Rebuilds the control area from the service. While this playlist plays, it enables the seek
     * bar, sizes it to the track duration, fills title, position and total time, starts the
     * once-a-second updater when playing, and installs a seek listener. Otherwise it disables and
     * zeroes everything, shows the no-track title, stops blinking and redraws the list. It does
     * nothing when the layout has no seek bar.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A title already shown is kept unless it is the no-track text or was never
                    // set.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // A position of -1 from the service shows as 0:00 with the bar at 0.
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; setProgress calls from the updater and receivers
                        // report fromUser false and are ignored. While another playlist plays, a
                        // drag just moves the label.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // The service is missing or playing another playlist, so the controls are reset to an
            // idle state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The save intent carries only the file name, so the playlist itself is published through
     * setCurrentPlaylist before the manager service starts.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio92332_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio92332_playlist.json");
        Audio92332_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the current time label to show a paused state.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Also forces the label visible, since the blink may have stopped while it was hidden; skipped
     * when the label was never looked up.
     */
    void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores negative positions and plays the tapped row.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        String action = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Group ids carry the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and item ids carry the row position, which onContextItemSelected reads back.
     * Info appears only for a real item; the sound and share entries depend on their enabled
     * flags, ringtone also on telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The row position is stored as the item id so the selection handler knows which
                // row was pressed.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio92332_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns this activity's ancestors as an array of strings. The strings are the activity's fully qualifying names as dot-separated package names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Ancestor class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If the grant now exists and a request
     * is pending, it runs again through saveTrackWithPermission, which may next ask for storage
     * permission; without the grant the request is dropped. Every code then reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingItemIndex != -1)
                        saveTrackWithPermission(pendingRequestType, pendingItemIndex);
                }
                else
                {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity has detected the user's press of the back key.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play and pause and stop forward to the service; prev and next go
     * through the service when it plays this playlist, and otherwise only move the playlist's
     * current row and redraw. Shuffle toggles between its two modes and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service receives our playlist first so the index sent below refers to
                    // it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current row of our playlist, or 0 without a playlist, is what starts
                    // playing.
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String action = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While this playlist plays, the service moves to the previous track itself.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Not playing here: only the selection moves, and the redraw shows the new
                    // current row.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Change shuffle mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, ALL_TRACKS becomes
                // OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
    }

    /**
     * The item id is the row position set in onCreateContextMenu and the group id selects the
     * action. Groups 1 to 3 run saveTrackWithPermission when settings are writable and ask for
     * that first otherwise; 4 shares a label; 6 opens the progress dialog that fetches track info;
     * 11 to 19 cover download, playback and cache actions. A case that breaks out still returns
     * true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // -1 marks an item without a row position, left to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1: // Ringtone
            {
                // A disabled action is ignored but still reported handled by the final return.
                if (!ringtoneEnabled)
                    break;

                if (canWriteSettings())
                {
                    saveTrackWithPermission(1, position);
                    return true;
                }

                requestWriteSettingsPermission(1, position);
                return true;
            }
            case 2: // Notification sound
            {
                if (!notificationEnabled)
                    break;

                if (canWriteSettings())
                {
                    saveTrackWithPermission(2, position);
                    return true;
                }

                requestWriteSettingsPermission(2, position);
                return true;
            }
            case 3: // Alarm sound
            {
                if (!alarmEnabled)
                    break;

                if (canWriteSettings())
                {
                    saveTrackWithPermission(3, position);
                    return true;
                }

                requestWriteSettingsPermission(3, position);
                return true;
            }
            case 4: // Share
            {
                if (!shareEnabled)
                    break;

                Intent intent = null;

                if (playlist != null)
                {
                    // The share text comes from buildTrackLabel for the chosen row.
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        String itemName = buildTrackLabel(item2);
                        if (itemName.length() == 0)
                            itemName = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, itemName);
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
                    return true;
                }

                break;
            }
            case 6: // Track Info
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        item2.type.isLiveStream();
                        pendingItem = item2;
                        // onPrepareDialog for dialog 3 starts the fetch for pendingItem.
                        showDialog(3);
                    }
                }

                break;
            }
            // Download and play: builds a PendingIntent that starts AudioService playing this row,
            // carrying the playlist id, the manager's action prefix, the title and a second
            // PendingIntent that reloads the playlist file. It is handed to the cache service with
            // the download, directly or through a DOWNLOAD intent with AUTOPLAY true.
            case 11: // Download and play
            {
                if (playlist == null)
                    break;

                AudioItem item1 = playlist.getItem(position);
                if (item1 == null || !item1.isDownloadable() || item1.type.isLiveStream())
                    break;

                // Distinct request codes from IdGenerator keep these PendingIntents from matching
                // each other or earlier ones, so their extras are not shared.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = item1.title;

                Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio92332_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", title);

                // The load intent lets the player reload this screen's playlist file when it
                // starts.
                Intent loadIntent = Audio92332_PlaylistManager.createLoadIntent(this, "Audio92332_playlist.json");
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent aborts with a toast, yet the item still counts as handled.
                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A present cache service queues the download directly; otherwise the intent path
                // below asks the service to start and download.
                if (audioCacheService != null)
                {
                    audioCacheService.enqueueDownload(item1.uri, false, true, pendingIntent);
                }
                else
                {
                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item1.uri);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 12: // Download
            {
                // Plain download: a direct call when the cache service is present, else a DOWNLOAD
                // intent with AUTOPLAY false; live streams and non-downloadable items are skipped.
                if (playlist == null)
                    break;

                AudioItem item1 = playlist.getItem(position);
                if (item1 == null || !item1.isDownloadable() || item1.type.isLiveStream())
                    break;

                if (audioCacheService != null)
                    audioCacheService.download(item1.uri);
                else
                {
                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item1.uri);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }
            case 13: // Cancel download
            {
                // Cancelling needs the cache service present, as there is no intent fallback here.
                if (playlist == null || audioCacheService == null)
                    break;

                AudioItem item1 = playlist.getItem(position);
                if (item1 == null)
                    break;

                audioCacheService.cancelDownload(item1.uri);
                return true;
            }
            // Groups 14 and 15 both play the row.
            case 14: // Play
            case 15:
            {
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: // Pause
            {
                // Pause acts only on the row currently playing from this playlist; other rows are
                // ignored.
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case 17: // Stop
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            // Reset rewinds the current row of a playing playlist to 0 and clears its saved
            // progress in the cache; for any other row only the saved progress is cleared, which
            // needs the cache service. The list redraws when something changed.
            case 18: // Reset
            {
                boolean needUpdate = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // The saved progress is cleared too, so rows showing progress drop back to
                        // the start.
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(position), 0);

                        needUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                }

                if (needUpdate)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }

                break;
            }
            // Removes the cached copy of the row's file, directly or by a DELETE intent.
            case 19: // Delete
            {
                if (playlist == null)
                    break;

                AudioItem item1 = playlist.getItem(position);
                if (item1 == null)
                    break;

                if (audioCacheService != null)
                    audioCacheService.deleteCache(item1.uri);
                else
                {
                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", item1.uri);
                    startService(intent);
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up controls and the list, restores dialog and title state, reads the auto-play extras,
     * then obtains the playlist: an expandable one loads through the manager unless a load or
     * expansion is already running, and a fixed one is built from the resource arrays at once.
     * Binding to the player waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio92332_activity_title);

        // Inflate the music controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(-1);

            View inflated = musicControlsStub.inflate();
            if (inflated == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Set button callbacks for controls.

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the recycler itself, which lets it skip measuring itself
        // again.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app name's string id.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // Becomes true when the info dialog was showing or its fetch was pending; it forces a
        // fresh playlist load below.
        boolean showingInfo = false;

        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means recreation interrupted a fetch; the progress dialog
            // returns and onPrepareDialog restarts the fetch.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // A deferred spinner start survives recreation and runs when the menu is created.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // AutoPlayTrack picks a row to start; a launch flagged fromNotification does not
            // auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play runs only on a fresh launch: not after recreation and not when
        // fromNotification is set.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // A load or expansion already running will broadcast its result, so only the refresh flags
        // and spinner are set up here.
        if (Audio92332_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Can't call expansion when a load or expansion is in progress.
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation both flags come back from the saved
                // state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                               R.array.Audio92332_track_types,
                                                                               R.array.Audio92332_track_files);
            }

            if (Audio92332_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else
        {
            // Checks the resource track types and files to decide whether the playlist needs
            // expansion.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio92332_track_types,
                                                       R.array.Audio92332_track_files);

            if (playlistExpandable)
            {
                // The load uses a 0 age when track info was showing or pending, one day otherwise.
                needRefreshAction = true;

                // Load playlist on background thread.
                startPlaylistLoad((showingTrackInfo || showingInfo) ? 0L : 86400000L);
            }
            else
            {
                // This is not an expandable playlist, so show the playlist provided in resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist, so both ways of building refer to the
                // same playlist.
                builder.key = "Audio92332/playlist_520699_57219_92332";
                builder = builder.withResources(this,
                                                R.array.Audio92332_track_files,
                                                R.array.Audio92332_track_titles,
                                                R.array.Audio92332_track_descriptions,
                                                R.array.Audio92332_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // The modes come from the preferences, so a rebuilt playlist keeps the user's
                // choices.
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks for theme colors now; onToolbarSwatchReady applies swatch colors later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info view with OK, and both OK and cancel
     * clear showingTrackInfo; id 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch. Their contents are filled in onPrepareDialog each time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2: // Track Info
            {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its text and scroll views.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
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
                    })
                    .create();

                break;
            }
            case 3: // Getting Track Info
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a fetch is running; a finished fetch has already
                        // removed the dialog itself.
                        if (currentMetadataTask != null)
                        {
                            currentMetadataTask.cancel(true);
                            currentMetadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            }
        }

        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    /**
     * Inflates the options, shows or removes share by shareAvailable, and keeps refresh only when
     * needRefreshAction is set, starting the spinner if a start was deferred. The base class then
     * gets the inflater and menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAvailable)
        {
            // Show the share button.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The item reference is kept so the spinner methods can reach it later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            // Remove the refresh menu item entirely.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (currentMetadataTask != null)
        {
            currentMetadataTask.cancel(true);
            currentMetadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Event handler for handling user selection of an option menu item.
     *
     * @param item Identifies which item was selected.
     * @return <code>true</code> if the event was handled, otherwise the result of super.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // Share builds text from the service's now-playing text plus a stream URI, or from the
        // current playlist item, falling back to the app name. Refresh saves list state, then
        // re-expands. Shuffle choices set the mode but report unhandled, and repeat choices report
        // unhandled without a playlist, so the superclass also sees them.
        boolean eventHandled = true;
        int resId = item.getItemId();

        switch (resId)
        {
            case R.id.share:
            {
                String title = "";

                // The service's now-playing text is preferred while it has a track, even one from
                // another playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, songTitle);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream())
                    {
                        if (title.length() > 0)
                            title += " ";

                        title += item2.uri;
                    }
                }
                else
                {
                    // With no service track, the label comes from this playlist's current row, if
                    // one is set.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        title = buildTrackLabel(playlist.getCurrentItem());
                }

                // Empty text falls back to listening to the app name.
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
            {
                // Save current settings in case these have been modified since
                // the last playlist was loaded.
                savePlaylistState();

                // Expand playlist on background thread, and save contents to file.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // These choices go on to the superclass as well because eventHandled is set false.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventHandled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventHandled = false;
                break;
            }

            // Without a playlist the repeat choice is not applied and passes to the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    eventHandled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    eventHandled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    eventHandled = false;
                break;
            }
            default:
            {
                eventHandled = false;
                break;
            }
        }

        if (!eventHandled)
            eventHandled = super.onOptionsItemSelected(item);

        return eventHandled;
    }

    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground, and
     * resets configChanging.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Update position and save.
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Dialog 2 fills each section from the trackInfo fields, hiding heading, divider and text
     * where the value is empty. Dialog 3 starts the fetch for pendingItem: stream status for live
     * streams unless that stream last gave none, asset tags for bundled files, URL tags otherwise.
     * Successful paths remove dialog 3 and show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Show Track Info
            {
                // Filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each remaining section follows the same pattern: heading, divider and text
                    // are shown together for a nonempty value and hidden together otherwise.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    // This section holds the stream status summary.
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the new text is laid out, letting
                            // the saved offset reach beyond the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the saved scroll position.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3: // Getting Track Info
            {
                // Use stream status for live streams, file metadata otherwise.
                final AudioItem item = pendingItem;
                // No item to fetch, as when the fetch finished before recreation: the progress
                // dialog is removed on the next handler pass.
                if (item == null)
                {
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
                else
                {
                    // Live streams query stream status; all other items read file tags.
                    if (item.type.isLiveStream())
                    {
                        // A stream already known to give no status skips the query and shows
                        // item-only info.
                        if (hasNewStatus(item.uri))
                        {
                            pendingItem = item;

                            MetadataFetchTask loader = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 info)
                                {
                                    // Remember streams without a usable status so they aren't queried again.
                                    if (info == null || info == TrackInfo2.empty())
                                        lastBadHtml = item.uri;

                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String badUrl, int code)
                                {
                                    // The empty info that follows marks the stream.
                                }
                            });

                            // The task reference lets cancel and onDestroy stop the query.
                            currentMetadataTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Get track info from file.
                        pendingItem = item;

                        // Shared by the asset and URL paths; it posts the result to the UI thread,
                        // removes the progress dialog and shows the info dialog.
                        final TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // A null result becomes empty tags, so the item's own title and
                                // description fill in.
                                final TrackInfo tags = info != null ? info : new TrackInfo();
                                final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year, description = tags.description;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            currentMetadataTask = null;
                                            pendingItem = null;

                                            // File tags win; the item title and description are
                                            // used when the tags lack them.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled files are read through an asset file descriptor, opened under
                        // the playlist folder when it has one. Example: folder sounds and file
                        // a.mp3 open sounds/a.mp3; with no folder, a.mp3 itself.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentMetadataTask = task;

                            try
                            {
                                String trackFilename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String itemName;

                                if (folder == null || "".equals(folder))
                                    itemName = trackFilename;
                                else
                                    itemName = folder + "/" + trackFilename;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(itemName)});
                            } catch(IOException ioe)
                            {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // progress dialog removed without showing info.
                                ioe.printStackTrace();
                                currentMetadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other files are read from their URI.
                            UrlMetadataTask task = new UrlMetadataTask(listener);
                            currentMetadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Helper method to prepare the menu for when it is about to be shown.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens, so the checks follow mode changes made with the indicator buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                int filteredResId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem itemToCheck = subMenu.findItem(filteredResId);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF is preselected so an unmatched mode still checks a valid entry.
                Playlist.RepeatMode mode = getRepeatMode();
                int filteredResId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        filteredResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        filteredResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        filteredResId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem itemToCheck = subMenu.findItem(filteredResId);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the request types from saveTrackWithPermission; a grant runs
     * setAsSound with the saved index and sound type 1, 2 or 4. A denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, 1);

                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, 2);

                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, 4);

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending fields are cleared after every result, granted or not, including codes passed to
        // the superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist refreshes the ad and reloads
     * according to the manager's stored status: EXPANDED re-expands, SAVED loads the file with a
     * one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            // The stored status tells what the manager last finished with this playlist.
            PlaylistStatus status = Audio92332_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand playlist on background thread, and save contents to file.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called when the activity will be recreated, for instance if the orientation is about to be changed.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the last stream without status, the
     * dialog flag and fields, the info dialog's scroll offset, the spinner and refresh flags,
     * expandability and the title. Keys must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        // The key string is matched exactly by onCreate, so both must change together.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The scroll offset is read from the live view, so it is taken only while the
                // dialog is showing.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type into playbackMode, binds AudioService with a START intent unless bound
     * or binding, registers the three local receivers once each, and refreshes the controls;
     * onStop undoes the binding and registrations.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding)
        {
            // Set before binding so a second onStart or playTrackAt does not bind again before
            // onServiceConnected runs.
            serviceBinding = true;

            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);

            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for AudioService broadcasts.
        if (audioServiceReceiver == null)
        {
            // Create a filter that only accepts a particular set of actions.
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

        // Register receiver for SetRingtoneService broadcasts.
        if (setRingtoneReceiver == null)
        {
            // Create a filter that only accepts a particular set of actions.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register receiver for Audio92332_PlaylistManager broadcasts.
        if (playlistManagerReceiver == null)
        {
            // Create a filter that only accepts a particular set of actions.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the UI to reflect the state of AudioService.
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player, unregisters the receivers, drops cached view references and
     * stops blinking and the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not overlap its own
        // write.
        if (playlistExpandable && !Audio92332_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed binding is unbound; a bind still in flight keeps serviceBinding set.
        if (serviceBound)
        {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receiver for AudioService broadcasts.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister receiver for SetRingtoneService broadcasts.
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister receiver for Audio92332_PlaylistManager broadcasts.
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these forces fresh lookups after restart; refreshControls finds the seek bar
        // again.
        trackTitleView = null;

        seekBar = null;

        stopBlinking();

        stopRefreshSpinner();
    }

    /**
     * Called after the system finishes generating the swatches for the app's toolbar.
     *
     * @param appToolbarColor The new toolbar color.
     * @param themeColor      The new theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int appToolbarColor, int themeColor)
    {
        // -1 means no toolbar color, and the controls keep their background. The theme color still
        // reaches applyThemeColors, where -1 likewise means the theme's own color.
        if (appToolbarColor != -1)
        {
            toolbarColor = appToolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // Apply colors to player controls when colors are ready.
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main as the layout; the lookups in onCreate expect its views, the recycler
     * among them.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver to process broadcast messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Turns player broadcasts into UI updates. A broadcast is ignored unless the service plays
         * this playlist, so playback started elsewhere leaves this screen alone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The playlist match is checked first, before the action is examined.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

                // The state extra carries an enum name; valueOf throws for a name that is not a
                // PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                switch (state)
                {
                    // Preparing counts as playing for the buttons and resets the position display
                    // to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and time and clears the title to empty, unless it
                    // already reads no track.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clearing to empty keeps the no-track text only when it was the last
                        // title set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // Playing rebuilds the controls, which also restarts the once-a-second
                    // updater.
                    case Playing:
                    {
                        Audio92332.this.refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }
                    // Paused shows play and blinks the current time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                }

                // The list redraws after any state change so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the bar and label directly without querying the service.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String playingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");
                if (playingText != null && playingText.length() != 0)
                {
                    // While stopped, a real now-playing text is blanked to match the empty title
                    // set on Stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            playingText = "";
                    }

                    setTrackTitle(playingText);
                }
                else
                    setTrackTitle(getString(R.string.no_track));
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action))
            {
                ;
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a null message leaves the title unchanged.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * This is a BroadcastReceiver class for the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles manager results. LOADED and EXPANDED take the manager's current playlist, keep
         * the modes in effect, reconcile it with updatePlaylistFromService, redraw list and
         * indicators, and hand it to the service when the service had none or the same playlist.
         * LOADED also saves it back to file and refreshes controls; NOT_LOADED starts an
         * expansion; errors stop the spinner only for expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, so the match compares with the
                // old playlist.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Modes are read before the replacement too, since getRepeatMode and
                // getShuffleMode may consult the playlist field when preferences are unavailable.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is published by the manager rather than carried in the
                // broadcast.
                Playlist loadedPlaylist = Audio92332_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Don't replace shuffle and repeat mode with what was loaded, use values that were in effect.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciling first keeps the current row and player state from the service
                    // before the list redraws.
                    updatePlaylistFromService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the reconciled playlist back so the file records the current modes
                    // and row.
                    savePlaylistToFile();

                    if (updateService)
                    {
                        // Let AudioService know about the new/updated playlist.
                        audioService.setPlaylist(playlist);

                        // And make sure AudioService knows we don't want it to start autoplaying.
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist.
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as for LOADED, made before the playlist field changes.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio92332_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Don't replace shuffle and repeat mode with what was loaded, use values that were in effect.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistFromService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        // Let AudioService know about the new/updated playlist.
                        audioService.setPlaylist(playlist);

                        // And make sure AudioService knows we don't want it to start autoplaying.
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner even when no playlist came back.
                stopRefreshSpinner();
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio92332.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra carries an enum name; only ERROR_EXPANDING changes anything
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the state of the cached items of the current playlist with the cache and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity; it must be set before execute, since doInBackground reads the playlist
         * and services through it.
         */
        Audio92332 owner;

        /**
         * Walks the playlist off the UI thread and repairs cache records: a cached flag without an
         * existing file, or with caching off, is cleared; a DOWNLOADED record gets the flag if its
         * file exists or drops to NONE; queued items download when allowed; PLAYING or STREAMING
         * records not being played become STOPPED. The row now playing is marked STREAMING,
         * PLAYING or PAUSED. Without a player service only the file checks run. Returns whether
         * anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean contentChanged = false;

            // Without a playlist or a cache service nothing is checked and the result is false.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean cachingEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean isPlayingCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When another playlist plays, the empty item is used, so no row counts as
                    // current.
                    AudioItem playingItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = owner.playlist.size();

                    // Checking isCancelled in the loop condition lets onStop's cancel end the walk
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String name = item.uri;
                        boolean isCurrentTrack = item.matches(playingItem);

                        // Rows with no cache record skip the repair steps and only get the
                        // current-track marking below.
                        if (owner.audioCacheService.hasItem(name))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(name);

                            // A cached record whose file is gone, or with caching turned off,
                            // loses its cached flag.
                            if (cacheItem.cached)
                            {
                                if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName)))
                                {
                                    owner.audioCacheService.setItemFlag(name, false);
                                    contentChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName))
                                    owner.audioCacheService.setItemFlag(name, true);
                                else
                                    owner.audioCacheService.setItemState(name, CacheItem.CacheState.NONE);

                                contentChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when the network allows it and
                            // the item is downloadable and not a live stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    owner.audioCacheService.download(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!isPlayingCurrentPlaylist || !isCurrentTrack))
                            {
                                // The track is not being played, so clear its PLAYING or STREAMING state.
                                owner.audioCacheService.setItemState(name, CacheItem.CacheState.STOPPED);
                                contentChanged = true;
                            }
                        }

                        // The current row is marked by what the player is doing right now.
                        if (isPlayingCurrentPlaylist && isCurrentTrack)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    owner.audioCacheService.setItemState(name, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setItemState(name, CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                // A service that is neither playing nor paused leaves the current
                                // row as it is and records no change.
                                if (!owner.audioService.isPaused())
                                    continue;

                                owner.audioCacheService.setItemState(name, CacheItem.CacheState.PAUSED);
                            }

                            contentChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a player service, only the cached flag and the DOWNLOADED state are
                    // repaired; playback states are left alone.
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String name = item.uri;

                        if (owner.audioCacheService.hasItem(name))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(name);

                            if (cacheItem.cached)
                            {
                                if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName))
                                    continue;

                                owner.audioCacheService.setItemFlag(name, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName))
                                    owner.audioCacheService.setItemFlag(name, true);
                                else
                                    owner.audioCacheService.setItemState(name, CacheItem.CacheState.NONE);
                            }

                            contentChanged = true;
                        }
                    }
                }
            }

            // Boxed result for onPostExecute, which redraws the list only when it is true.
            return new Boolean(contentChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean value = (Boolean)result;

            if (!isCancelled() && value && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver to process broadcast messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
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
}
