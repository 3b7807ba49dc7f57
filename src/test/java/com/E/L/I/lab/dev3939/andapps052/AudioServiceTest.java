/*
 * Drives AudioService through the same start intents a screen sends, with Robolectric's shadowed
 * MediaPlayer and a paused main looper, so time only moves when idle is called. setUp records
 * every broadcast in arrival order, builds the service, reaches the instance through its binder
 * and hands it a three-track playlist. Each test then sends actions, advances the clock and checks
 * three things: the service's state, the playlist's index and the recorded broadcasts. Every
 * helper uses the controller and service that setUp stores, so setUp must run first.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by the intents a screen sends, with 2 s tracks that take 100 ms to prepare. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix shared by the service's action, broadcast and extra names. actions() strips P
     * + "broadcast." from each recorded action, so the prefix must match the names the service
     * uses.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps052.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every intent the local receiver gets, in arrival order. Tests clear it before a step whose
     * broadcasts they check, since actions() reads the whole list.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String name : new String[] {"one", "two", "three"}) {
            // Each track is 2000 ms long and takes 100 ms to prepare. That is why play() idles 100
            // ms and the track-end checks idle 2000 + 100.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(name)), new ShadowMediaPlayer.MediaInfo(2000, 100));
        }
        // The DEFAULT category is added so that broadcasts carrying it still match. Intents with
        // no categories match either way.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind is expected to return a ServiceBinder, and its serviceRef is dereferenced to get
        // the instance the tests call directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        playlist = TestPlaylists.urls("one", "two", "three");
        // The playlist must be set before any play, since play() only sends a track index into it.
        service.setPlaylist(playlist);
    }

    private static String url(String name) {
        return "http://localhost:8000/" + name + ".ogg";
    }

    private static void idle(long millis) {
        // Advances the shadowed main clock by millis and runs whatever falls due. idle(0) runs
        // only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void send(String action) {
        // Delivers the action as startService would, always with startId 1. The zero-length idle
        // then runs the work the service posted for now.
        controller.withIntent(new Intent(action, null, context, AudioService.class)).startCommand(0, 1);
        idle(0);
    }

    private void play(int index) {
        // Uses the service's own play action, not a literal. The 100 ms idle covers the shadowed
        // prepare, so playback has begun on return.
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        idle(100);
    }

    private void assertPlaying(int index) {
        // Checks the service and the playlist together. The current item must be the very same
        // object, and the playlist's index must agree with the service.
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertSame(playlist.getItem(index), service.getCurrentItem());
        assertEquals(index, playlist.getCurrentIndex());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // All recorded actions carry the prefix, since the filter admits only those five. For
            // example, STATE_CHANGED with a STATE extra of Playing becomes "STATE_CHANGED
            // Playing".
            String action = intent.getAction().substring((P + "broadcast.").length());
            String state = intent.getStringExtra(P + "extra.STATE");
            actions.add(state != null ? action + " " + state : action);
        }
        return actions;
    }

    @Test
    public void playPauseResumeAndStop() {
        play(1);
        assertPlaying(1);
        assertTrue(service.hasTrack());
        // The duration comes from the 2000 ms media info registered in setUp.
        assertEquals(2000, service.getDuration());
        // The notification opens the owning screen, which then does not auto-play.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent's component class is expected to equal playlist.id, so the playlist
        // id serves as the screen's class name.
        assertEquals(playlist.id, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        idle(500);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        int position = service.getCurrentPosition();
        // The shadowed player counts only looper time, so after 500 ms of playback the position is
        // exactly 500. The further 500 ms while paused must leave it there.
        assertEquals(500, position);
        idle(500);
        assertEquals(position, service.getCurrentPosition());

        // PLAY of the paused track resumes it where it was.
        play(1);
        assertPlaying(1);
        // play() idles another 100 ms, which the position gains: 500 + 100 = 600, rather than
        // starting again from zero.
        assertEquals(position + 100, service.getCurrentPosition());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        // -1 is the position expected when no track is loaded.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenRepeatingAll() {
        play(0);
        send(service.getNextAction());
        // send() idles only 0 ms, so this extra 100 ms lets the new track finish preparing.
        idle(100);
        assertPlaying(1);
        send(service.getPrevAction());
        idle(100);
        assertPlaying(0);
        // Before the first track, PREVIOUS plays the first one again.
        send(service.getPrevAction());
        idle(100);
        assertPlaying(0);

        // setRepeatMode is expected to write through to the playlist's repeatMode field.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        send(service.getPrevAction());
        idle(100);
        // With ALL_TRACKS, PREVIOUS from index 0 wraps to 2, and NEXT from 2 wraps back to 0.
        assertPlaying(2);
        send(service.getNextAction());
        idle(100);
        assertPlaying(0);
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        play(1);
        // 2000 ms plays track 1 to its end, and 100 ms more prepares track 2.
        idle(2000 + 100);
        assertPlaying(2);
        idle(2000);
        // With repeat off, the end of track 2, the last of three, stops the service. The playlist
        // mirrors the Stopped state.
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        idle(2000 + 100);
        // ONE_TRACK prepares the ended track again instead of moving to 2.
        assertPlaying(1);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(2000 + 100);
        // ALL_TRACKS wraps from the last track to the first when it ends.
        assertPlaying(0);
    }

    @Test
    public void broadcastsWhatTheScreensRead() {
        play(0);
        // The order is fixed: track change, then title text, then Preparing before Playing.
        // broadcasts.get(1) below relies on the title text being second.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), actions());
        assertEquals(playlist.getItem(0).title, broadcasts.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(playlist.getItem(0).title, service.getNowPlayingText());

        broadcasts.clear();
        service.seekTo(1500);
        // idle(0) lets any broadcast delivery posted to the main looper run.
        idle(0);
        assertEquals(List.of("POSITION_CHANGED"), actions());
        assertEquals(1500, broadcasts.get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(1500, service.getCurrentPosition());

        // A track that cannot be played stops the service with an error naming it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("three")), new IOException());
        broadcasts.clear();
        play(2);
        assertTrue(service.isStopped());
        // Only the last broadcast is checked, since others, such as the track change, may come
        // before the error.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(url("three")));
    }

    @Test
    public void deferredPlayLoadsItsPlaylistFirst() {
        service.setPlaylist(null);
        // A PendingIntent for a service named Loader. Only its action is read back, from the
        // shadow application's record of started services.
        Intent load = new Intent("load").setClassName(context, "Loader");
        Intent intent = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 2);
        intent.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        assertEquals("load", shadowOf(context).getNextStartedService().getAction());
        // With no playlist, the PLAY waits: the service stays stopped until the named playlist is
        // supplied.
        assertTrue(service.isStopped());

        // onPlaylistLoaded is called statically, yet it must reach this running service. The 100
        // ms idle then covers preparing track 2.
        AudioService.onPlaylistLoaded(playlist);
        idle(100);
        assertSame(playlist, service.getPlaylist());
        assertPlaying(2);
    }
}
