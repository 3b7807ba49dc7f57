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
 * The activity is its own click listener for every transport and mode button, and its own
 * row-click and context-menu listener for PlaylistAdapter, so onClick, onItemClick and
 * onCreateContextMenu all dispatch on ids rather than on separate listener objects.
 */
public class Audio106976 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * A single static checker is shared by every instance of this screen and is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the toolbar background colour that onToolbarSwatchReady received, which is also
     * painted onto the music controls strip.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitleText, stored even when no title view exists. Several
     * methods compare it with the no_track string to decide whether to overwrite the label, and it
     * survives recreation through the "StatusText" key.
     */
    private String statusText;

    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy; onServiceDisconnected
     * clears only serviceBound, so this reference can outlive the binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    /**
     * Set only through cacheConnection; every caller falls back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and released in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The view inflated for dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved on recreation and reapplied after
     * layout; it is reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. They are written by fillTrackInfo or by
     * the metadata listener, read by onPrepareDialog, and saved and restored so the dialog can be
     * rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), because
     * onPrepareDialog reads it to start the task, and cleared when the fetch ends or is cancelled;
     * a non-null value in saved state tells onCreate that a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream that returned no status, so hasUnknownHtml refuses to query
     * it again. It is volatile so a write made on another thread is visible to the main thread,
     * and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the manager service instead of being built inline. It
     * controls the load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. The first of
     * onServiceConnected and refreshAdapter to see both a playlist and the service uses it and
     * then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshActionPending;
    /**
     * Whether the refresh menu item is kept at all; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. The OK button and cancel clear it, and it is
     * saved so the dialog state can be restored.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen displays. It may be a different object from the service's playlist even
     * when matches() holds; onServiceConnected swaps in the service's instance when they match.
     */
    private Playlist playlist;
    private PlaylistLoader serviceConnectionState;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the resource id has not been resolved yet; onCreate resolves it once, and the share
     * paths use it for the fallback text.
     */
    int appNameResId = -1;
    /**
     * pendingType holds the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingPosition holds the row, for a ringtone request that is waiting on a permission step.
     * Both are -1 when nothing is pending, and each exit path of the permission chain resets them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so each new message replaces the text
     * of the same toast.
     */
    private Toast toast = null;
    /**
     * Default tints until applyThemeColors derives the real ones; activeColor marks enabled or on
     * states and inactiveColor marks off states.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested blocks a second
     * bindService while the first connection is still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries and the handlers for them; they start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareIcon = false;
    /**
     * The phase of the blink cycle, flipped on every timer tick, so the time label alternates
     * between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted here from background callbacks
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The row index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once,
     * taking precedence over autoPlayPending, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, bound in onStart or by playTrackAt and unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service instance; the same
            // pattern is used for the cache service below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls at once, because the seek bar, title and buttons depend on
            // the service state that has just become readable.
            updatePlaybackUi();

            // A service that holds this playlist but is paused makes the current time label blink,
            // just as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist loadedPlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches ours is adopted, so the activity and
                // the service share one object with one current index and state. With no playlist
                // or an empty one, ours is handed over instead. A non-empty service playlist that
                // does not match is left in place.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0)
                {
                    if (playlist.matches(loadedPlaylist))
                    {
                        playlist = loadedPlaylist;
                        // The start position is reset to 0 and auto play is turned off on the
                        // service, so that handing over the list sets up state without a separate
                        // play command.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // && binds tighter than ||, so this reads stopped OR (paused AND playing a
                // different list). For example, a service paused on this same playlist gives
                // false, so the user's pause is not overridden by auto play.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());

                // The explicit track from the launch intent wins over plain auto play. Both flags
                // are cleared after one attempt whether or not playback started, so auto play is
                // tried only once per launch.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are repainted from the stored preferences once the
            // service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService keeps its last value here; only onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Selects "audio_cache.dat" on the cache service, then passes this screen's own cache
            // file name to mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio106976_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            serviceConnectionState = null;
        }
    };

    /**
     * BlinkTimer calls this runnable repeatedly between start and stop. Each call flips the
     * current time label, which gives the paused-state blink; startBlinking and stopBlinking drive
     * it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Set up for the next cycle.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the position once per run and reposts itself after 1000 ms only while the service
     * reports playing, so the chain ends on its own after pause or stop. updatePlaybackUi starts
     * it.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();

                    // -1 is the service's no-position value; the label then shows 0:00 instead of
                    // a formatted time.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Update the seekbar every second as long as the track is still playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. The title is followed by whichever of album, artist and year are
     * non-empty, in brackets and comma-separated; the stream uri is appended for streams; the uri
     * alone is used when there is no title. For example, title "Song", no album, artist "A", year
     * "1999" gives "Song (A, 1999)". The result is wrapped in the listening_to format string.
     */
    private String getListeningToText(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            description = item.title;

            if (description != null && description.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracket is added only when at least one of the three parts exists; otherwise
                // the title stands alone with no empty "()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";

                    if (hasAlbum)
                    {
                        description += album;

                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }

                // The uri is appended only on the titled branch, since an untitled item already
                // uses its uri as the whole text.
                if (item.isStream())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description += item.uri;
                }
            }
            else
            {
                description = item.uri;

                // A null or empty uri becomes "", so the format string always gets a non-null
                // argument.
                if (description == null || description.length() <= 0)
                {
                    description = "";
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request, then makes sure external storage write permission is held. If the
     * platform asks for a rationale, a confirm dialog comes first; otherwise permission is
     * requested directly with the type (1–3) as request code, which onRequestPermissionsResult
     * matches. With permission already held, the action runs at once.
     */
    private void requestRingtonePermission(int type, int position)
    {
        this.pendingType = type;
        this.pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int choiceId)
                    {
                        switch (choiceId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingType, which equals type here, is the request code, so the
                                // result callback knows which kind of sound was asked for.
                                ActivityCompat.requestPermissions(Audio106976.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Cancel, or any other button id, drops the pending request, so a
                                // later result callback has nothing to act on.
                                Audio106976.this.pendingType = -1;
                                Audio106976.this.pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio106976.this.pendingType = -1;
                        Audio106976.this.pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            // On this path the pending fields stay set until onRequestPermissionsResult clears
            // them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Menu groups map to sound kinds: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
        // (alarm), matching the labels in getRingtoneTypeLabel, which would throw if given 3.
        switch (type)
        {
            case 1:
            {
                setRingtone(position, 1);
                break;
            }
            case 2:
            {
                setRingtone(position, 2);
                break;
            }
            case 3:
            {
                setRingtone(position, 4);
                break;
            }
            default:
            {
                break;
            }
        }

        // Cleared here only for the immediate path; the dialog and permission paths return earlier
        // and clear the fields in their own callbacks.
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second case triggers an expand from resources.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.action.LOAD", null, this, Audio106976_PlaylistManager.class);

        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106976_playlist.json");
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Fills the dialog 2 fields for a live stream. The title gains the current song after a blank
     * line, and the status block lists online state, listeners, peak, maximum and bitrate one per
     * line. Artist, album and year are blanked so values from an earlier track cannot show.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String shoutcastText;

        // Compared by reference, so only the very object returned by empty() counts as no info;
        // any other instance takes the detailed branch.
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            String newLine = System.getProperty("line.separator");

            // For example, item title "Radio X" and song title "Tune" give "Radio X", an empty
            // line, then "Tune". An empty song title leaves just "Radio X".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;

            // A non-zero status selects the online text and zero selects offline.
            shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))
                    + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))
                    + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))
                    + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion callback of the stream metadata fetch. Task state is cleared right away, and the
     * dialog work is posted to the main-thread handler, which removes progress dialog 3 before
     * showing dialog 2.
     */
    void extractTrackInfoCompleted(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    // Starts fresh info at the top instead of at a scroll offset saved for an
                    // earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasUnknownHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever icon is already set, while SEQUENTIAL and
     * any other value reset the icon and apply the inactive tint.
     */
    @SuppressWarnings("deprecation")
    private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, repaints the icon,
     * persists the choice and optionally toasts it. A null or empty message shows no toast, which
     * is how the options menu switches modes silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Going back to SEQUENTIAL only sets the field; no reorder call is made here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist loadedPlaylist = null;
        if (audioService != null)
        {
            loadedPlaylist = audioService.getPlaylist();
        }

        if (loadedPlaylist != null)
        {
            loadedPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when its order differs from the freshly
                // shuffled local list. When both are the same object, as after onServiceConnected
                // adopts it, hasSameOrder holds and the list is not shuffled twice; with no local
                // list it is always shuffled.
                boolean forceShuffleOrder = true;

                if (playlist != null)
                {
                    forceShuffleOrder = !loadedPlaylist.hasSameOrder(playlist);
                }

                if (forceShuffleOrder)
                {
                    loadedPlaylist.shuffle();
                }
            }
        }

        setShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under "PLAYLIST_MODE", which getShuffleMode reads back; commit writes
                // synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only by active versus inactive tint.
     */
    @SuppressWarnings("deprecation")
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local list, repaints the icon and persists it
     * under "REPEAT_MODE", which getRepeatMode reads back. The toast rule is the same as in
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        setRepeatIndicator(repeatMode);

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

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by button id, while dismissing
     * with back or outside the dialog goes to cancelListener. Both permission flows rely on this
     * to reset their pending fields.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause only while the service is
     * playing this playlist, play otherwise. The buttons are looked up lazily and then cached.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying)
    {
        boolean playingThisPlaylist =
                (playerIsPlaying && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingThisPlaylist)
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
     * False without a cache service or with a null or empty name; otherwise the cache service
     * supplies the path and the file system decides.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the one last recorded as having no status. For a uri U
     * equal to lastBadHtml it returns false, so dialog 3 shows empty info without another fetch.
     */
    private boolean hasUnknownHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Saves the pending request, then asks for confirmation. OK opens the system write-settings
     * screen with request code 50, and onActivityResult resumes the chain through
     * requestRingtonePermission once the permission is held. Cancel or dismiss drop the request.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        this.pendingType = type;
        this.pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int choiceId)
            {
                switch (choiceId)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps052"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        Audio106976.this.pendingType = -1;
                        Audio106976.this.pendingPosition = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio106976.this.pendingType = -1;
                Audio106976.this.pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected in it. If the service's list differs from our old one and does not match the new
     * one, the service is left untouched. If it equals the old list, the new list is installed
     * without copying the index.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.prepare();

                if (!audioServicePlaylist.isEqualTo(playlist))
                {
                    if (!audioServicePlaylist.matches(newPlaylist))
                    {
                        // The service is on an unrelated playlist, so neither its list nor its
                        // start position is changed.
                        return;
                    }

                    int pos = audioServicePlaylist.getCurrentIndex();

                    // The service list's current index is trusted only if it still points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by uri. For example, if index 4 holds a different
                    // item while the current one sits at 2 in the new list, pos becomes 2.
                    if (pos == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(pos), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            pos = newPlaylist.indexOf(currentTrack);

                            if (pos == -1)
                            {
                                pos = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }

                    // An invalid result such as -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(pos))
                    {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // Copies the player state so the new list reports the same state the service is
                // in.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, in which case the new list is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * A placeholderColor of -1 means the active colour is derived from the toolbar theme's primary
     * colour; any other value is used directly. Because -1 is also opaque white (0xFFFFFFFF), a
     * white body colour takes the theme path. The inactive colour is the theme's secondary for
     * that active colour, or equals the active colour when no toolbar theme exists. All controls
     * are then tinted.
     */
    private void applyThemeColors(int placeholderColor)
    {
        if (placeholderColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            // Without a toolbar theme attribute, activeColor keeps its previous value, initially
            // 0xdfffffff.
            if (toolbarThemeId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            activeColor = placeholderColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        // active color
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // inactive color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // The total time label takes the active colour as well, like the current time.
        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and a
     * ringtone (type 1) is refused on devices without a phone radio; notification and alarm sounds
     * are allowed there. Otherwise SetRingtoneService is started with the item, the playlist
     * folder and the type, and each failure gets its own toast.
     */
    private void setRingtone(int position, int itemType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    boolean setRingtone = false;

                    if (item.type.isLiveStream())
                    {
                        String typeLabel = getRingtoneTypeLabel(itemType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // isCellular is false only when a telephony manager exists and reports
                        // PHONE_TYPE_NONE.
                        if (!isCellular() && itemType == 1)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            setRingtone = true;
                        }
                    }

                    if (setRingtone)
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", itemType);

                        startService(ringtoneIntent);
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
            String typeLabel = getRingtoneTypeLabel(itemType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local current index, then, if the adapter has an item at that index and the
     * service is known, hands the list over and sends a play intent carrying the index. With no
     * service nothing plays, although the local index has already moved.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // A null adapter item rules out an invalid index.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi replace the label with the
            // service's now-playing text, since it treats a null view as a reason to rewrite.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and the UI
            // refresh then happens in onServiceConnected.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the sound kinds 1, 2 and 4 and throws IllegalArgumentException for anything
     * else, so callers must pass the mapped kind and not the menu group; group 3 would throw.
     */
    private String getRingtoneTypeLabel(int itemType)
    {
        int resourceId;

        switch (itemType)
        {
            case 1:
            {
                resourceId = R.string.ringtone;
                break;
            }
            case 2:
            {
                resourceId = R.string.notification_sound;
                break;
            }
            case 4:
            {
                resourceId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + itemType);
            }
        }

        return getString(resourceId);
    }

    /**
     * The text is recorded before the view lookup, so comparisons and saved state see it even when
     * the label does not exist.
     */
    private void setTrackTitleText(String text)
    {
        this.statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Places a playlist shell (key, stored shuffle and repeat modes, class name, no resource
     * tracks) in the manager's static slot, then sends EXPAND with the resource array ids and
     * SAVE_AFTER_EXPANDING. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void startPlaylistExpand()
    {
        Intent expandIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106976_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio106976/playlist_520699_57219_106976";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio106976_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106976_track_files);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106976_track_titles);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106976_track_descriptions);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106976_track_types);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106976_playlist.json");
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the scroll from "listIndex" and uses any pending auto play under the same
     * stopped-or-paused-elsewhere rule as onServiceConnected. It does nothing while recyclerView
     * is null.
     */
    void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // This activity is passed for the first three arguments, covering context and both
            // adapter callbacks, along with the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106976));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private preferences file, separate from the named file
        // getPrefs returns; savePosition writes "listIndex" here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                // Same precedence as in onServiceConnected: stopped, or paused on a playlist that
                // does not match.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Nothing to auto-play, so nothing more to do.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The named file holding shuffle and repeat modes, shared with any code that opens the same
     * name.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps052.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value wins and defaults to OFF when absent. valueOf throws
     * IllegalArgumentException for a stored string that names no constant. The playlist, service
     * and OFF fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }

            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, with -1 (none fully visible) mapped to 0, plus the
     * playlist's player state and current index, to the activity's private preferences. It is
     * called from onPause and before a refresh.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * True when the service exists and its playlist matches ours, whatever the service is doing,
     * so a paused or stopped service on this playlist still counts.
     */
    private boolean isPlayingPlaylist()
    {
        boolean isPlaying = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                if (playlist.matches(audioService.getPlaylist()))
                {
                    isPlaying = true;
                }
            }
        }

        return isPlaying;
    }

    /**
     * Before API 23 (M) this is always true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing telephony manager counts as cellular, so the ringtone option stays available in
     * that case.
     */
    private boolean isCellular()
    {
        boolean isCellular;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            isCellular = true;
        }
        else
        {
            isCellular = false;
        }

        return isCellular;
    }

    /**
     * Expands the refresh item's action view. Without a menu item, only the pending flag is set.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        }
        else
        {
            // The menu is not ready yet; show the progress once it is created.
            refreshActionPending = true;
        }
    }

    /**
     * Collapses the refresh action view if the item exists and always clears the pending flag, so
     * a later menu creation does not show progress again.
     */
    void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshActionPending = false;
    }

    /**
     * The seek bar is looked up again on each call, since onStop drops it. When the service holds
     * this playlist, the bar, times, title and buttons follow its state and the once-per-second
     * updater is started while playing. Otherwise everything resets to 0:00 and no_track, blinking
     * stops and the list is redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view has not been looked up, nothing has
                    // been recorded yet, or the placeholder is showing, so an error message or
                    // other text set by a broadcast survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    // A duration of -1 means unknown and shows as 0:00.
                    int totalDuration = audioService.getDuration();
                    String totalTime;

                    if (totalDuration != -1)
                    {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }

                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser filters out setProgress calls from the updater and broadcasts,
                        // so only a drag seeks. A seek is sent only while the service holds this
                        // playlist.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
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
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then sends SAVE for the JSON file;
     * PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylist()
    {
        Intent playlistManagerIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.action.SAVE", null, this, Audio106976_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.FILENAME", "Audio106976_playlist.json");
        Audio106976_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Does nothing until the time label has been looked up. After stopping the timer it forces the
     * label visible, so it does not stay hidden mid-blink.
     */
    void stopBlinking()
    {
        if (blinkController != null)
        {
            if (currentTimeView != null)
            {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Repaints both mode icons from the stored preferences.
     */
    private void updateModeIndicators()
    {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id encodes the row, and onContextItemSelected decodes both. Track info needs a
     * non-null item, and the ringtone entry also needs a phone-capable device.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && isCellular())
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification)
            {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm)
            {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare)
            {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio106976_activity_title);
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
     * Parent class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is pending, the chain continues to the storage
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                {
                    requestRingtonePermission(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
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
     * Dispatches on the view id. Play hands the playlist to the service and starts the current
     * index. Previous and next go through the service when it holds this playlist; otherwise they
     * only move the local selection and redraw the list. Shuffle toggles between its two modes,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent eventIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist starts from index 0.
                    eventIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    eventIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
                    startService(eventIntent);

                    // Fires the analytics hooks after a play.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The toggle follows the stored mode, not the playlist field, so both always agree
                // with what the icon shows.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes to the superclass. The group selects the
     * action: 6 info, 1–3 sound kinds, 4 share, 11 download and play, 12 download, 13 cancel
     * download, 14/15 play, 16 pause, 17 stop, 18 restart, 19 delete cached file. Unknown groups
     * are passed to the superclass, and every known group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemType = item.getItemId();

        if (itemType != -1)
        {
            int group = item.getGroupId();
            boolean trackEvent = false;

            switch (group)
            {
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemType);

                        if (audioItem != null)
                        {
                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog for that id reads it to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 1:
                {
                    if (canSetRingtone)
                    {
                        // The sound-kind actions first need write-settings access (from API 23),
                        // then storage permission, so each goes through
                        // requestWriteSettingsPermission when canWriteSettings is false.
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, itemType);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemType);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, itemType);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemType);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, itemType);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemType);
                        }
                    }
                    break;
                }

                case 4:
                {
                    if (canShare)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemType);

                            if (audioItem != null)
                            {
                                String shareText = getListeningToText(audioItem);

                                if (shareText.length() == 0)
                                {
                                    // An empty result falls back to listening_to with the app's
                                    // name.
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemType);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Download then play: a PLAY intent for this row, carrying playlist
                            // id, manager prefix, title and a nested PendingIntent that reloads
                            // the playlist file, is wrapped in a PendingIntent for the cache
                            // service to fire when the download ends. Each PendingIntent gets its
                            // own IdGenerator request code, since PendingIntents with equal
                            // intents and equal codes would be treated as one.
                            int requestCode = IdGenerator.next();
                            Playlist queuedList = playlist;
                            String queuedDescription = audioItem.title;

                            Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", itemType);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);

                            if (queuedList != null)
                            {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID", queuedList.id);
                            }

                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_MANAGER_PREFIX", Audio106976_PlaylistManager.getActionPrefix());

                            if (queuedDescription != null && !queuedDescription.isEmpty())
                            {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TITLE", queuedDescription);
                            }

                            Intent playlistManagerIntent = Audio106976_PlaylistManager.createLoadIntent(this, "Audio106976_playlist.json");
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with the AUTOPLAY flag and the pending play
                                // intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                trackEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemType);

                        // Downloads are offered only for downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemType);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15:
                {
                    playTrackAt(itemType);
                    trackEvent = true;
                    break;
                }

                case 16:
                {
                    // Pause and stop act only when the row is the current track of a service that
                    // holds this playlist; other rows are silently ignored.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemType))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemType))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 18:
                {
                    // Restart: for the service's current track it seeks to 0 and resets stored
                    // progress; for any other row it only resets stored progress, which needs the
                    // cache service. The list is redrawn only when something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean restarted = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemType))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(itemType), 0);
                            }

                            restarted = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(itemType), 0);
                            restarted = true;
                        }

                        if (restarted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemType);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteCacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", audioItem.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            if (trackEvent)
            {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order of setup: inflate the controls stub and wire the buttons, set up the list, restore
     * saved state, read the launch intent, choose the playlist source, and finally tint the
     * controls. The playlist comes from a load request when the manager is idle and the list is
     * expandable, is built inline from resource arrays when it is not expandable, or is left for
     * the running manager's broadcast when the manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio106976_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it.
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row additions do not change the RecyclerView's size, which lets it skip re-measuring.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // Also true when a fetch was in progress (pendingTrackItem saved), so the playlist
            // load below asks for a fresh file instead of accepting a day-old one.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null)
        {
            // Read on every creation, including recreation, unlike autoPlayPending.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // Auto play applies only to a fresh launch that did not come from a notification;
        // recreation after rotation never restarts playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, no second run is started, since its
        // broadcast will deliver the list.
        if (!Audio106976_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio106976_track_types, R.array.Audio106976_track_files);

            if (playlistExpandable)
            {
                // An expandable list brings the refresh menu item.
                needRefreshAction = true;

                // Reload right away when the track info dialog is being restored; otherwise allow a day-old playlist.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio106976/playlist_520699_57219_106976";
                // withResources builds the tracks directly from the four resource arrays, so no
                // service round trip is needed.
                playlistExpander = playlistExpander.withResources(this, R.array.Audio106976_track_files, R.array.Audio106976_track_titles, R.array.Audio106976_track_descriptions, R.array.Audio106976_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();

                playlist = playlistExpander.build();

                // The list is ready now, so the adapter is filled and pending auto play is tried,
                // which happens only if the service is already known.
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start computes the flag here; a recreated activity keeps the value
                // it restored.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio106976_track_types, R.array.Audio106976_track_files);
            }

            // A manager still expanding from before recreation gets its progress indicator back.
            if (Audio106976_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored for later comparison.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the platform calls onCreateDialog once per id until removeDialog, then
     * onPrepareDialog before every show. Id 2 is the track info dialog, whose OK button and cancel
     * clear showingTrackInfo; id 3 is an indeterminate progress dialog whose cancel aborts the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // Kept in a field because onPrepareDialog and onSaveInstanceState both need this
                // view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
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
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a task exists. removeDialog lets the next showDialog(3)
                        // recreate the dialog and start a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is forced into the action bar with an icon when showShareIcon is set and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and progress
     * requested before the menu existed is shown now that the item can hold it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIcon)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshActionPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and drops the item and the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items marked handled return true; everything else, including the two shuffle options after
     * they have been applied, goes to the superclass. The repeat options need a loaded playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                savePosition();
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.share:
            {
                String currentMediaDetails = "";

                // Share prefers the service's now-playing text plus the uri for streams, then the
                // local current item, then the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        currentMediaDetails = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isStream())
                    {
                        if (currentMediaDetails.length() > 0)
                        {
                            currentMediaDetails += " ";
                        }

                        currentMediaDetails += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    currentMediaDetails = getListeningToText(playlist.getCurrentItem());
                }

                if (currentMediaDetails.length() == 0)
                {
                    currentMediaDetails = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentMediaDetails);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the scroll position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For id 2 it fills each section (title, artist, album, year, stream status, description),
     * hiding the heading, line and text when a value is empty. For id 3 it starts the fetch for
     * pendingTrackItem: a stream status fetch for live streams not known to lack status, an asset
     * reader for bundled files, or a remote metadata task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingTextView != null)
                    {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingTextView != null)
                    {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingTextView != null)
                    {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingTextView != null)
                    {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingTextView != null)
                    {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingTextView != null)
                    {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingTextView != null)
                    {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the ScrollView has no content height until
                        // layout, and an earlier scrollTo would be clamped.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingTextView != null)
                    {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // A final local copy lets the anonymous listeners below use the item after the field
            // is cleared.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    // A stream already known to lack status skips the network and shows the
                    // title-only info straight away.
                    if (hasUnknownHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;

                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onError(String badUrl, int code)
                            {
                            }

                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo)
                            {
                                // Remember a stream without status so it is not queried again.
                                if (trackInfo == null || trackInfo == TrackInfo2.empty())
                                {
                                    lastBadHtml = trackItem.uri;
                                }

                                extractTrackInfoCompleted(trackItem, trackInfo);
                            }
                        });

                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    extractTrackInfoCompleted(trackItem, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = trackItem;

                // Shared by the asset and remote tasks. It clears task state, then posts the
                // dialog switch to the main thread.
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);

                                // An empty or missing title from the metadata falls back to the
                                // playlist title.
                                trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };

                if (trackItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try
                    {
                        String fileName = trackItem.uri;
                        // A playlist still loading gives no folder.
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                        // or empty folder uses "a.mp3" alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException ex)
                    {
                        // If the asset cannot be opened, the dialog still appears with the item's
                        // own title and description.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    fillTrackInfo(trackItem, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        return;
                    }
                }

                // Items that are neither live streams nor assets read their metadata from the uri.
                UrlMetadataTask remoteTask = new UrlMetadataTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }

            // With no pending item, as after a recreation where the fetch was not saved, the
            // progress dialog is removed on the next turn of the main thread.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects choices made through the buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null)
        {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int selectedSubMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem subMenuItem = subMenu.findItem(selectedSubMenuItemId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedSubMenuItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        selectedSubMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        selectedSubMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem subMenuItem = subMenu.findItem(selectedSubMenuItemId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1–3 come from requestRingtonePermission. A grant runs setRingtone for the pending row
     * with the mapped kind (3 maps to 4). A denial or an empty result array, as for an interrupted
     * request, does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, 1);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, 2);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, 4);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * For an expandable playlist it refreshes ads and acts on the manager's status: EXPANDED
     * starts a new expand, SAVED reloads the file with a one-day age limit, and any other status
     * leaves things as they are.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio106976_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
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
        // The flag is set when the platform retains state across a configuration change and is
        // reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate reads back. The scroll offset is read live from the open dialog,
     * so the restored description returns to where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollViewComponent = trackInfoView.findViewById(R.id.scrollview);

            if (scrollViewComponent != null)
            {
                trackInfoScrollY = scrollViewComponent.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service at most once per start/stop cycle, registers the service, ringtone and
     * playlist manager receivers through LocalBroadcastManager so they get only in-process
     * broadcasts, then refreshes the controls. The null checks stop a receiver from being
     * registered twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // The START intent binds with BIND_AUTO_CREATE, which creates the service if it is not
            // running.
            Intent audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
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

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters every receiver, drops the cached views, stops blinking and
     * collapses refresh progress, undoing onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio106976_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // Resetting both flags lets the next onStart bind again.
            serviceBindRequested = false;
        }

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

        // Dropping the views makes the next start look them up again and lets updatePlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
    {
        // -1 means the toolbar has no background colour, so the controls keep their own.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED adopts the loaded list with the stored shuffle and repeat modes, syncs it to the
     * service, redraws the list and the mode icons, and saves it back. NOT_LOADED falls back to
     * expanding from resources. EXPANDED adopts the list in the same way without saving and hides
     * progress. An ERROR broadcast with status ERROR_EXPANDING hides progress too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlayingPlaylist = true;

                // Judged against the old list before it is replaced: false when there is no
                // service or its non-null playlist does not match, true when the service has no
                // playlist at all.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    isPlayingPlaylist = false;
                }

                // The modes are read before the replacement so the user's stored choices override
                // those in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio106976_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if (isPlayingPlaylist)
                    {
                        // A service that was on this playlist, or on none, now gets the new list
                        // object.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist resumes the blinking time label after the
                    // refresh.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources, which also
                // shows refresh progress.
                startPlaylistExpand();
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingPlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    isPlayingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio106976_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if (!"com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps052.Audio106976.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws for a status name that names no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                        {
                            break;
                        }
                    }
                }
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
     * Ignores every broadcast while the service is not on this playlist. STATE_CHANGED updates
     * buttons, blinking, seek bar and title for the new state and redraws the list;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE");

                // Enum.valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // Preparing shows the pause button, as for playing, and resets the time to
                    // 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // If we have the default text on the label then for consistency clear it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    // A full refresh sets the seek bar maximum for the new track and starts the
                    // once-per-second updater.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused keeps the position shown and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String label = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT");

                if (label != null && label.length() != 0)
                {
                    // If the service has stopped while a real title is shown, the label is blanked
                    // instead of showing a stale track name; an empty label shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        label = "";
                    }
                }
                else
                {
                    label = getString(R.string.no_track);
                }

                setTrackTitleText(label);
            }
            else if (!"com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");

                if (errorText != null)
                {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records of every row with the files on disk and
     * the player state; activity must be assigned before execute. A cached flag is kept only if
     * caching is enabled and the file exists. DOWNLOADED but unflagged items are flagged when the
     * file exists and reset to NONE when not. QUEUED items are downloaded when downloads are
     * allowed. PLAYING or STREAMING states on non-current rows become STOPPED.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio106976 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updatedCacheLocal = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean onNetwork = NetworkUtils.isCacheEnabled();
                boolean wifiNetwork = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean playlistLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem currentStation = playlistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // isCancelled is checked on every row, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean isCurrentStation = item.matches(currentStation);

                            if (activity.audioCacheService.hasItem(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

                                if (cacheItem.cached)
                                {
                                    if (!(onNetwork && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        updatedCacheLocal = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onNetwork && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    }

                                    updatedCacheLocal = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (wifiNetwork && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistLoaded || !isCurrentStation))
                                {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                    updatedCacheLocal = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // row is skipped and keeps its record.
                            if (playlistLoaded && isCurrentStation)
                            {
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemState(filename, cacheState);
                                updatedCacheLocal = true;
                            }
                        }
                    }
                }
                else
                {
                    // The service is not running. Check the files that have been downloaded.
                    int count = activity.playlist.size();

                    // Without the service, only the cached flag and the DOWNLOADED state are
                    // reconciled against the files.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String filename = item.uri;

                            if (activity.audioCacheService.hasItem(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

                                if (cacheItem.cached)
                                {
                                    if (onNetwork && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(filename, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (onNetwork && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    }
                                }

                                updatedCacheLocal = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because this AsyncTask is raw-typed; onPostExecute unboxes it.
            return new Boolean(updatedCacheLocal);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object updatedCache)
        {
            // The list is redrawn only when the pass finished uncancelled and changed at least one
            // record.
            boolean updated = ((Boolean) updatedCache).booleanValue();

            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
