/*
 * Drives Audio106652_PlaylistManager with LOAD, SAVE, EXPAND and CANCEL start intents, and reads
 * each outcome from the local broadcasts it sends. The result may come later than the start call
 * returns, so send() and next() poll: they sleep briefly and drain the main looper until a
 * broadcast lands, and fail at a deadline. The current playlist goes in and out through static
 * accessors on the manager class, so each test sets it just before the intent that uses it. EXPAND
 * reads its four arrays from resources, which the Manager subclass replaces with arrays the test
 * sets.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio106652's PlaylistManager, driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final String P = "com.E.L.I.lab.dev3939.andapps052.";
    /**
     * Action and broadcast names carry the screen's prefix, while all extras use one shared
     * PlaylistManager prefix.
     */
    static final String ACTION = P + "Audio106652.PlaylistManager.action.";
    static final String BROADCAST = P + "Audio106652.PlaylistManager.broadcast.";
    static final String EXTRA = P + "PlaylistManager.extra.";
    static final String FILE = "Audio106652_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86 400 000 ms, computed in long arithmetic.
     */
    static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /** The manager, with the four track arrays of an EXPAND given by the test as ids 1 to 4. */
    public static class Manager extends Audio106652_PlaylistManager {
        /**
         * Set by expandIntent before each EXPAND: files, titles, descriptions and types, looked up
         * at resource id minus one.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // Keeps the real assets, metrics and configuration, so every other lookup resolves
            // normally and only getStringArray is replaced. Any id outside 1 to 4 throws
            // ArrayIndexOutOfBoundsException.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    Manager manager;
    int startId;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(BROADCAST + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The subclass is built, so the manager's getResources calls land on the override.
        manager = Robolectric.buildService(Manager.class).create().get();
    }

    static Intent intent(String action) {
        // The component names the base class. The tests call onStartCommand on the subclass
        // instance directly, though, so the component plays no part in routing.
        return new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), Audio106652_PlaylistManager.class);
    }

    /** Starts the intent as startService would, and waits for the manager's next broadcast. */
    Intent send(Intent intent) throws InterruptedException {
        // Old broadcasts are cleared, so the one returned belongs to this intent. startId rises on
        // every call, giving each start a fresh id.
        broadcasts.clear();
        manager.onStartCommand(intent, 0, ++startId);
        return next(10000);
    }

    Intent next(long millis) throws InterruptedException {
        // The deadline uses the wall clock, not the looper's. Each pass sleeps 10 ms, then runs
        // the main looper so that posted broadcasts are delivered.
        long end = System.currentTimeMillis() + millis;
        while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no broadcast within " + millis + " ms", !broadcasts.isEmpty());
        // Returns the oldest broadcast and leaves later ones for the next call, such as
        // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return broadcasts.remove(0);
    }

    Intent load(long maxAge) throws InterruptedException {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", FILE);
        // Limits how old the file's save time may be. load(0) below still loads a two-day-old
        // file, so 0 imposes no limit.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return send(load);
    }

    Intent save(Playlist playlist) throws InterruptedException {
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        // SAVE writes the playlist that is current at class level, so it is set before the intent
        // is sent.
        Audio106652_PlaylistManager.setCurrentPlaylist(playlist);
        return send(save);
    }

    /** The screen's empty template for EXPAND, as its expandPlaylist builds it, and the intent. */
    Intent expandIntent(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio106652/playlist_520699_57219_106652";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // className is what comes back as the expanded playlist's id.
        expander.className = P + "Audio106652";
        Audio106652_PlaylistManager.setCurrentPlaylist(expander.build());
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++)
            types[i] = files[i].startsWith("http") ? (files[i].endsWith(".rss") ? "podcast" : "stream") : "asset";
        // The file names double as titles and descriptions.
        Manager.arrays = new String[][] {files, files, files, types};
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", 1);
        expand.putExtra(EXTRA + "TITLES_RES_ID", 2);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag set, PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED, which the expansion
        // test reads with a second next().
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void loadsAFreshFileAndReportsStaleMissingAndUnreadableOnes() throws Exception {
        // Saves three tracks first, so the file exists for the loads that follow.
        assertEquals(BROADCAST + "PLAYLIST_SAVED", save(PlaylistTest.playlist(3)).getAction());

        Intent loaded = load(ONE_DAY);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        // PlaylistTest.playlist builds a playlist whose id and folder come back as "Test".
        assertEquals("Test", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio106652_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("track2.ogg", playlist.getItem(2).uri);
        assertEquals("Test", playlist.folder);

        // The same file saved two days ago: stale for a one-day limit, still read with none.
        File file = context.getFileStreamPath(FILE);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Replaces the first run of digits with a time two days back. This relies on the save time
        // being the first number in the saved text.
        String old = text.replaceFirst("\\d+", Long.toString(System.currentTimeMillis() - 2 * ONE_DAY));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(old.getBytes(StandardCharsets.UTF_8));
        }
        Intent stale = load(ONE_DAY);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // Max age 0 reads the same stale file.
        assertEquals(BROADCAST + "PLAYLIST_LOADED", load(0).getAction());

        assertTrue(file.delete());
        Intent missing = load(ONE_DAY);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // A header without its save time can't be read: an error, with no load left running.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes an empty JSON object on each of two lines.
            out.write("{}\n{}".getBytes(StandardCharsets.UTF_8));
        }
        Intent unreadable = load(ONE_DAY);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
        // isLoading is static and takes the manager. After the failed load it must report false.
        assertFalse(Audio106652_PlaylistManager.isLoading(manager));
    }

    @Test
    public void expandsAPodcastIntoItsEpisodesThenSavesAndLoadsThemBack() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        Files.write(new File(dir, "one.ogg").toPath(), new byte[] {1, 2, 3});
        // Two small files for the stub server to serve.
        Files.write(new File(dir, "two.ogg").toPath(), new byte[] {4, 5, 6});
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            // Binding port 0 yields a free port, which is closed again so the server can bind it.
            port = free.getLocalPort();
        }
        // Runs the stub as a single-file source program with this JDK's java launcher, passing it
        // the port and the directory.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MediaServer.java",
                Integer.toString(port), dir.getPath()).redirectErrorStream(true).start();
        try {
            // Blocks until the server prints its first line, so that no request is sent before it
            // listens.
            assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("MediaServer on"));
            String host = "http://127.0.0.1:" + port + "/";
            // An asset, a feed and a stream. The feed must expand into two episodes, giving four
            // items in all.
            Intent expanded = send(expandIntent("a.ogg", host + "feed.rss", host + "stream/one.ogg"));
            assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expanded.getAction());
            assertEquals(P + "Audio106652", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(BROADCAST + "PLAYLIST_SAVED", next(10000).getAction());
            // Clears the current playlist, so the load below has to rebuild it from the saved
            // file.
            Audio106652_PlaylistManager.setCurrentPlaylist(null);

            assertEquals(BROADCAST + "PLAYLIST_LOADED", load(ONE_DAY).getAction());
            Playlist back = Audio106652_PlaylistManager.getCurrentPlaylist();
            assertEquals(P + "Audio106652", back.id);
            assertEquals("Audio106652", back.folder);
            assertEquals(4, back.size());
            assertTrue(back.getItem(0).isAsset());
            assertEquals(host + "one.ogg", back.getItem(1).uri);
            assertEquals("one", back.getItem(1).title);
            assertEquals(host + "two.ogg", back.getItem(2).uri);
            assertTrue(back.getItem(2).isDownloadable());
            // Items 1 and 2 are the feed's episodes, titled from it. Item 3, the stream, must be
            // live.
            assertTrue(back.getItem(3).type.isLiveStream());

            // A feed the server cannot find ends in an ERROR broadcast with ERROR_EXPANDING, not
            // in PLAYLIST_EXPANDED.
            Intent failed = send(expandIntent(host + "none.rss"));
            assertEquals(BROADCAST + "ERROR", failed.getAction());
            assertEquals("ERROR_EXPANDING", failed.getStringExtra(EXTRA + "STATUS"));
        } finally {
            // The server process is destroyed even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnItsFeed() throws Exception {
        // A feed host that starts its answer and never finishes it.
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            broadcasts.clear();
            // Started directly, not through send(), because send would wait for a broadcast that
            // only comes after the cancel.
            manager.onStartCommand(expandIntent("a.ogg", "http://127.0.0.1:" + host.getLocalPort() + "/feed.rss"), 0, ++startId);
            // accept fails after 10 s if the manager never connects.
            host.setSoTimeout(10000);
            try (Socket request = host.accept()) {
                assertTrue(new BufferedReader(new InputStreamReader(request.getInputStream()))
                        .readLine().startsWith("GET /feed.rss"));
                // Sends the headers and an unclosed rss tag, then keeps the socket open, so the
                // reader waits for more.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n<rss><channel>".getBytes(StandardCharsets.UTF_8));
                request.getOutputStream().flush();
                // Half a second lets the manager start reading the partial feed before CANCEL is
                // sent.
                Thread.sleep(500);
                manager.onStartCommand(intent("CANCEL"), 0, ++startId);
                // Well before the feed's 15 s read timeout.
                Intent cancelled = next(5000);
                assertEquals(BROADCAST + "ERROR", cancelled.getAction());
                // A cancelled expansion reports ERROR with CANCELLED_EXPANDING.
                assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
            }
        }
    }
}
