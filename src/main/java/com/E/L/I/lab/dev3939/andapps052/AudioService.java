/*
 * Keeps one MediaPlayer at a time for the current track of a Playlist. Start intents, MediaPlayer
 * callbacks and hand-overs posted from PlaylistManager threads drive it, all on the main thread.
 * Every state change goes through setState, which copies the state into the playlist, updates or
 * removes the foreground notification and broadcasts it; track changes, seeks and errors are
 * broadcast too. A PLAY for a playlist the service does not hold is deferred: it sends that
 * playlist's load intent, and playing starts only when takePlaylist receives a playlist with the
 * same id.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a screen's Playlist with MediaPlayer. The screens bind to it (action START) to read its
 * state, start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, and hear from it through
 * local broadcasts. It stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * playTrack sets Preparing, and so does a resume that comes before preparation ends;
     * onPrepared or resume sets Playing, pause sets Paused and stop sets Stopped.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "com.E.L.I.lab.dev3939.andapps052.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.E.L.I.lab.dev3939.andapps052.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.E.L.I.lab.dev3939.andapps052.audio.action.STOP";
    private static final String ACTION_NEXT = "com.E.L.I.lab.dev3939.andapps052.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.E.L.I.lab.dev3939.andapps052.audio.action.PREVIOUS";

    // The running service, for the statics that the PlaylistManagers call
    private static AudioService instance;

    // The screens reset it to 0 whenever they hand over a playlist
    public int startPosition;

    /**
     * Tied to the main looper, so hand-overs posted from manager threads run on the same thread as
     * onStartCommand and the player code.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer; position, duration and seek use the player
     * only while it holds.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Read only while no playlist is set; once there is one, the playlist's own repeatMode counts.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    // A deferred PLAY waits for the playlist with this id, which its load intent brings
    private boolean autoPlay;
    /**
     * The id a deferred PLAY waits for, and the index it will then play.
     */
    private String autoPlayPlaylistId;
    private int autoPlayIndex;

    /** A PlaylistManager has loaded this playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A PlaylistManager has expanded this playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // The managers call from their worker threads. A deferred PLAY takes the playlist it waits for.
    private static void handOver(final Playlist playlist) {
        // Does nothing when no service is running or the playlist is null; otherwise the work is
        // posted to the main thread.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    private void takePlaylist(Playlist newPlaylist) {
        // A playlist with another id is ignored, and so is any hand-over while nothing is
        // deferred. Clearing autoPlay first means a playlist that is loaded and then expanded
        // starts its track once, on the first hand-over.
        if (autoPlay && newPlaylist.id != null && newPlaylist.id.equals(autoPlayPlaylistId)) {
            autoPlay = false;
            setPlaylist(newPlaylist);
            playTrack(autoPlayIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel id "audio_player" is the one the notification in setState uses; channels
        // exist only from Android O, and low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before the static is cleared, and the static is cleared only if
        // it still points at this service.
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing and still returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // NEXT and PREVIOUS are ignored without a playlist; the playlist picks the new index,
            // and playTrack ignores it if it is invalid.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        // After the system kills the service it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // The track index defaults to 0 when the extra is missing.
        int index = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.extra.TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps052.extra.PLAYLIST_LOAD_INTENT");
        // Defers only when both the id and the load intent are given and the service holds no
        // playlist or a different one. E.g. holding "A" and asked for "B", it sends B's load
        // intent; asked for "A", it plays at once.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Sent after a download, maybe with no screen alive: the playlist is loaded first and
            // onPlaylistLoaded plays the track.
            autoPlay = true;
            autoPlayPlaylistId = playlistId;
            autoPlayIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the deferred PLAY, so nothing plays.
                autoPlay = false;
            }
            return;
        }
        // A PLAY for the paused track (same URI and type at that index) resumes it; any other
        // index starts over, even while paused.
        if (state == PlayerState.Paused && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // With no playlist or an invalid index, the current player and state are left untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one player exists at a time; releasing it also resets prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Falls back to the URI when the track has no title; the text is set before setState so
        // the notification shows the new track.
        nowPlayingText = currentItem.title != null ? currentItem.title : currentItem.uri;
        broadcast(new Intent("com.E.L.I.lab.dev3939.andapps052.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.E.L.I.lab.dev3939.andapps052.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.E.L.I.lab.dev3939.andapps052.extra.NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset path is the playlist folder plus the URI, e.g. folder "songs" and URI
                // "a.mp3" give "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Every other type passes the URI to MediaPlayer as a path or URL.
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows in a later callback.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening the source goes the same way as a player error: stop, then
            // an ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even while paused, so a later resume starts the player directly.
        prepared = true;
        // A pause while preparing holds the track until the next PLAY.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat mode picks the next track; past the last one with OFF there is none.
        if (playlist != null) {
            // With a null playlist the advance is skipped and control falls through to stop below.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The URI is read before stop clears currentItem; with no track it is empty.
        String uri = currentItem != null ? currentItem.uri : "";
        stop();
        broadcast(new Intent("com.E.L.I.lab.dev3939.andapps052.broadcast.ERROR")
                .putExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE", getString(R.string.error_getting_track, uri)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a Playing player is told to pause, since a Preparing one has not started; both
        // become Paused, and onPrepared then leaves the track unstarted.
        if (state == PlayerState.Playing) {
            player.pause();
        }
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // If preparation finished while paused, the player starts now; otherwise the state goes
        // back to Preparing, so onPrepared starts it when it is ready.
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // stopSelf ends the started state; a screen that is still bound keeps the service alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so hasTrack and the position getters report nothing.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state for whoever holds that playlist.
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Stopped || newState == PlayerState.Paused) {
            // Stopped and Paused leave the foreground and remove the notification; Preparing and
            // Playing post or update it under the same id, titled with the current nowPlayingText.
            stopForeground(true);
        } else {
            startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, "audio_player")
                    .setContentTitle(nowPlayingText)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentIntent(getOwnerIntent())
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        }
        broadcast(new Intent("com.E.L.I.lab.dev3939.andapps052.broadcast.STATE_CHANGED")
                .putExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATE", newState.name()));
    }

    // Opens the screen that owns the playlist, which then does not auto-play.
    private PendingIntent getOwnerIntent() {
        // Without a playlist id there is no content intent, so tapping the notification opens
        // nothing.
        if (playlist == null || playlist.id == null) {
            return null;
        }
        // A playlist's id is the class name of its screen.
        Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of a matching existing
        // PendingIntent; FLAG_IMMUTABLE is added only from Android M, where it exists.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These getters let other classes build start intents without reaching the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /** The playlist the service plays, the very instance it was given. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Stores the playlist to play from; playing starts only with a PLAY. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a playlist handed over later may start playing by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** Whether the current track comes from the network rather than the app's assets. */
    public boolean isStreaming() {
        // False when there is no current track, so a stopped service never reports streaming.
        return currentItem != null && !currentItem.isAsset();
    }

    /** Whether a track is prepared, so that its duration and position hold. */
    public boolean hasTrack() {
        return prepared;
    }

    /** In ms, or -1 with no prepared track. */
    public int getDuration() {
        // Both position getters return -1 before onPrepared and after a release, even while a
        // player object exists.
        return prepared ? player.getDuration() : -1;
    }

    /** In ms, or -1 with no prepared track. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is dropped and nothing is broadcast; otherwise the requested
        // position in ms is sent.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent("com.E.L.I.lab.dev3939.andapps052.broadcast.POSITION_CHANGED")
                    .putExtra("com.E.L.I.lab.dev3939.andapps052.extra.SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track loaded or playing, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored both here and in the current playlist; getRepeatMode prefers the playlist's
        // value.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL applies when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
