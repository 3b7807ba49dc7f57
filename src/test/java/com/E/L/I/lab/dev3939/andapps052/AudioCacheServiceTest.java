/*
 * Tests AudioCacheService under Robolectric by sending it action intents, delivering the services
 * it starts by hand, and recording the local broadcasts it sends. A separate JVM process serves a
 * random 100000-byte song over HTTP on a free port for the whole class. setUp registers the
 * receiver and creates the service under test. pump hands queued startService intents to one
 * controller per service class and then idles the main looper, and await repeats pump until a
 * condition holds or 20 seconds pass. tearDown destroys every controller the test created.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * AudioCacheService driven by its own intents, as the screens send them. The services it starts
 * are run as the system would run them, and stubs/MediaServer.java serves the files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix shared by all action and extra names; send builds names like P +
	 * "AudioCache.action.DOWNLOAD" and P + "extra.FROM_URI".
	 */
	private static final String P = "com.E.L.I.lab.dev3939.andapps052.";

	/**
	 * Shared by all tests: the server process, its base URL, and the exact bytes of song.ogg for
	 * comparing downloads.
	 */
	private static Process server;
	private static String base;
	private static byte[] song;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = Files.createTempDirectory("media").toFile();
		song = new byte[100000];
		// Seed 1 gives the same bytes on every run.
		new Random(1).nextBytes(song);
		Files.write(new File(dir, "song.ogg").toPath(), song);
		int port;
		// Binding port 0 lets the OS choose a free port; the socket is closed so the server
		// process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Uses the JDK's single-file source launcher on MediaServer.java with the port and
		// directory as arguments; its output is discarded.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MediaServer.java", "" + port, dir.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		base = "http://127.0.0.1:" + port + "/";
		// Polls every 100 ms until a connection succeeds; at i = 301, after about 30 seconds, the
		// last IOException is rethrown and the class fails to start.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (i > 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name so pump sends every intent for a class to one instance, as the system
	 * would; it holds the service under test plus any service it starts.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioCacheService service;
	/**
	 * Grows across all deliveries so each onStartCommand receives a distinct start id.
	 */
	private int startId;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts accumulate for the whole test and are never removed here, so later waits
			// also see earlier matches.
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR",
				"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
				"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCacheLoader.broadcast.LOADED",
				"AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR"}) {
			filter.addAction(P + action);
		}
		// An intent's categories must all be in the filter, so adding the default category lets
		// broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// create() runs only onCreate; commands reach the service later through pump.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class.getName(), controller);
		service = controller.get();
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
	}

	/** Sends the service an intent as the screens do. */
	private void send(String action, String extra, String value) {
		// Robolectric only queues this start request; nothing runs until pump delivers it.
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
	}

	/** Delivers the started services' intents, each to its one instance, and runs the main looper. */
	private void pump() throws ClassNotFoundException {
		Intent intent;
		// Drains the queue completely, so services started while handling one intent are delivered
		// in the same pump.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				// A service seen for the first time is loaded by its component class name and
				// created once.
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
				services.put(name, controller);
			}
			controller.get().onStartCommand(intent, 0, ++startId);
		}
		// Runs tasks posted to the main looper, which is where LocalBroadcastManager delivers
		// queued broadcasts to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before each pump, so one that already holds returns
		// immediately; once 20000 ms pass, the assertion fails with "timed out".
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			pump();
		}
	}

	/** Waits for a broadcast and returns the last one with that action. */
	private Intent await(final String action) throws Exception {
		// Array holder lets the lambda record its match; the scan keeps the last matching
		// broadcast, and an earlier one with the same action also satisfies the wait.
		final Intent[] found = new Intent[1];
		await(() -> {
			for (Intent intent : broadcasts) {
				if ((P + action).equals(intent.getAction())) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private void assertNotificationEnded() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every end of a download, whether success, failure or refusal, is expected to remove the
		// notification with this id.
		assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
	}

	private String download(String url) throws Exception {
		send("DOWNLOAD", "FROM_URI", url);
		await("AudioCache.broadcast.DOWNLOADED");
		// Returns the local path the service maps to the URL, whether or not a file exists there.
		return service.getFilePath(url);
	}

	@Test
	public void downloadStoresTheFileAndTheMapKeepsItThroughSaveAndLoad() throws Exception {
		String url = base + "song.ogg";
		String path = download(url);

		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
		assertNotificationEnded();

		send("SAVE_CACHE", "FILENAME", "saved_cache.dat");
		assertEquals("saved_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		send("LOAD_CACHE", "FILENAME", "saved_cache.dat");
		await("AudioCacheLoader.broadcast.LOADED");

		AudioCacheMap loaded = AudioCacheService.getCacheMap("saved_cache.dat");
		// The loader stores its own map under the file name, separate from the service's live map.
		assertNotSame(service.cacheMap, loaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(url));
		assertTrue(loaded.isInCache(url));
		assertEquals(path, loaded.getFilePath(url));
	}

	@Test
	public void downloadThatCannotStartLeavesNoNotification() throws Exception {
		String url = base + "song.ogg";
		download(url);

		// already cached
		send("DOWNLOAD", "FROM_URI", url);
		assertEquals(url, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		// A repeated download of a cached URL leaves the item READY instead of starting a new
		// transfer.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
		assertNotificationEnded();

		// no network
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send("DOWNLOAD", "FROM_URI", base + "other.ogg");
		pump();
		// No map entry is added for a download refused offline.
		assertFalse(service.hasItem(base + "other.ogg"));
		assertNotificationEnded();
	}

	@Test
	public void failedDownloadsReportTheirMessage() throws Exception {
		String missing = base + "missing.ogg";
		send("DOWNLOAD", "FROM_URI", missing);
		Intent error = await("AudioCache.broadcast.ERROR");
		assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
		assertFalse(new File(service.getFilePath(missing)).exists());
		assertNotificationEnded();

		// a web page is not taken for audio
		broadcasts.clear();
		String page = base + "7.html";
		send("DOWNLOAD", "FROM_URI", page);
		assertTrue(await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(service.getFilePath(page)).exists());
		assertNotificationEnded();
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		final String url = base + "stream/song.ogg";
		send("DOWNLOAD", "FROM_URI", url);
		await("AudioCache.broadcast.DOWNLOADING");

		// a bound screen cancels through the binder
		AudioCacheService bound = (AudioCacheService) ((ServiceBinder) service.onBind(null)).serviceRef.get();
		bound.cancelDownload(url);
		await(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);

		String path = service.getFilePath(url);
		assertFalse(new File(path).exists());
		// Neither the finished file nor its partial ".part" file may remain after cancelling.
		assertFalse(new File(path + ".part").exists());
		assertNotificationEnded();
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = base + "song.ogg";
		String path = download(url);

		// the cached file is local, so it is deleted offline too
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send("DELETE", "FROM_URI", url);
		Intent deleted = await("AudioCache.broadcast.DELETED");
		assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(url));
		// A deleted item stays in the map in READY state but is no longer in the cache.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);

		// a path that cannot be deleted: a directory that holds a file
		File dir = new File(path);
		// A directory with a file inside cannot be removed by File.delete, so this delete must
		// fail; setInCache makes the service attempt it.
		new File(dir, "inside").mkdirs();
		service.cacheMap.setInCache(url, true);
		send("DELETE", "FROM_URI", url);
		Intent error = await("AudioCache.broadcast.ERROR");
		assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		// A failed delete leaves the item marked as cached.
		assertTrue(service.isInCache(url));
	}

	@Test
	public void downloadForACacheFileLeftMeanwhileIsRecordedInThatFile() throws Exception {
		String url = base + "song.ogg";
		// a bound screen downloads, then switches cache files before the downloader runs
		service.selectCache("first_cache.dat");
		service.download(url);
		service.selectCache("second_cache.dat");
		await("AudioCache.broadcast.DOWNLOADED");
		assertNotificationEnded();
		// The finished download must not appear in the cache file selected afterwards.
		assertFalse(service.hasItem(url));

		// Read back from storage to confirm the result was written to the first file.
		AudioCacheMap first = AudioCacheLoader.read(app, "first_cache.dat");
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(url));
		assertTrue(first.isInCache(url));
		assertArrayEquals(song, Files.readAllBytes(new File(first.getFilePath(url)).toPath()));
	}

	@Test
	public void loaderReportsMissingAndDamagedFiles() throws Exception {
		send("LOAD_CACHE", "FILENAME", "missing_cache.dat");
		assertEquals("missing_cache.dat", await("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(P + "extra.FILENAME"));

		try (FileOutputStream out = app.openFileOutput("damaged_cache.dat", Context.MODE_PRIVATE)) {
			// Truncated JSON: the items value is missing, so parsing fails.
			out.write("{\"timestamp\":1,\"items\":".getBytes("UTF-8"));
		}
		send("LOAD_CACHE", "FILENAME", "damaged_cache.dat");
		assertEquals("damaged_cache.dat", await("AudioCacheLoader.broadcast.ERROR").getStringExtra(P + "extra.FILENAME"));
		// A file that fails to parse leaves no map stored under its name.
		assertNull(AudioCacheService.getCacheMap("damaged_cache.dat"));
	}
}
