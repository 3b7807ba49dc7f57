/*
 * Exercises the Track info dialog against two sources: a local HTTP server that serves /7.html
 * with a code and page set per test, and tags registered with Robolectric's MediaMetadataRetriever
 * shadow. The server can hold its reply back on a latch. Tests pick Track info through
 * ScreenTestHelper, then poll the main looper in waitFor until the info dialog appears, because
 * the fetch runs on another thread. The screens' fields lastBadHtml, currentTask and
 * showingTrackInfo are read directly to check what a screen remembers. The two every-screen tests
 * collect failures for each screen and assert on the joined text, so one run reports all screens.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * "Track info" from a screen's context menu, as a person long-presses a row and picks it: the
 * stream's /7.html, the tags of an asset, and the progress dialog's cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	@Rule
	public final ScreenTestHelper screens = new ScreenTestHelper();

	/** The live stream's server: its /7.html answers code and page once hold is open. */
	private final HttpServer station;
	/**
	 * Counts requests to /7.html, so tests can show that a remembered bad page is not fetched
	 * again.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	/**
	 * These fields are volatile because the server's handler thread reads code, page and hold
	 * while the test thread sets them.
	 */
	private volatile int code = 200;
	private volatile String page;
	/**
	 * A latch of zero lets the handler answer at once; a test that installs a latch of one keeps
	 * the request waiting until it counts down.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);

	public TrackInfoTest() throws Exception {
		// Port 0 takes a free port, which is read back later through getAddress.
		station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		station.createContext("/7.html", exchange -> {
			// Counted before the hold, so a test sees the request arrive while its reply is still
			// held back.
			fetches.incrementAndGet();
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, matching the bytes written next.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		station.start();
	}

	@After
	public void stopStation() {
		// Releases a handler still waiting on the latch before the server stops.
		hold.countDown();
		station.stop(0);
	}

	/** Opens Audio106971, whose row 2 is its live stream, with that stream on the test's station. */
	private Audio106971 streamScreen() throws Exception {
		Audio106971 screen = screens.open(Audio106971.class).get();
		// The server's port is known only at run time, so the stream uri is rewritten after the
		// screen has opened.
		pointStreamAt(station.getAddress().getPort());
		return screen;
	}

	/** Points the playlist's stream, which the screen and the service share, at a server. */
	private void pointStreamAt(int port) {
		// Only the host and port matter here: the status page is fetched from /7.html on that
		// server, whatever the stream path is.
		screens.audio.get().getPlaylist().getItem(2).uri = "http://127.0.0.1:" + port + "/stream";
	}

	@Test
	public void streamShowsTheSevenFieldsOfItsStatusPage() throws Exception {
		// The assertions below map the seven fields: 3 listeners, status flag 1 for online, peak
		// 7, max 32, unique 2, bitrate 128, then the title, which keeps its own comma.
		page = "<html><body>3,1,7,32,2,128,Night Song, live</body></html>";
		Audio106971 screen = streamScreen();

		Dialog info = trackInfo(screen, 2);
		assertEquals("Live stream\n\nNight Song, live", text(info, R.id.title_text));
		assertEquals("Status: online\nListeners: 3 (unique: 2)\nPeak listeners: 7\nMax listeners: 32\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertEquals("A tone played in a loop", text(info, R.id.description_text));
		// A page that parses leaves lastBadHtml null.
		assertNull(screen.lastBadHtml);
	}

	@Test
	public void aBadStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
		page = "<html><body>No stream here</body></html>";
		Audio106971 screen = streamScreen();
		String bad = screens.audio.get().getPlaylist().getItem(2).uri;

		Dialog info = trackInfo(screen, 2);
		assertEquals("Live stream", text(info, R.id.title_text));
		// A page without the fields leaves shoutcast_text hidden, so text returns null.
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals(bad, screen.lastBadHtml);
		// button1 is the dialog's positive button; closing the dialog lets the next pick open a
		// new one.
		info.findViewById(android.R.id.button1).performClick();

		page = "<html><body>3,1,7,32,2,128,Night Song</body></html>";
		// The good page is never requested: the remembered uri makes the screen skip the fetch, so
		// fetches stays at 1.
		assertEquals("Live stream", text(trackInfo(screen, 2), R.id.title_text));
		assertEquals(1, fetches.get());
	}

	@Test
	public void aMissingStatusPageIsRememberedAnUnreachableServerIsNot() throws Exception {
		// A 404 reply is remembered as a bad page, just as a malformed page is.
		code = 404;
		page = "Not found";
		Audio106971 screen = streamScreen();
		String missing = screens.audio.get().getPlaylist().getItem(2).uri;
		trackInfo(screen, 2).findViewById(android.R.id.button1).performClick();
		assertEquals(missing, screen.lastBadHtml);

		// The socket is closed before the pick, so its port refuses connections. That failure
		// leaves lastBadHtml on the 404 uri.
		try (ServerSocket closed = new ServerSocket(0)) {
			pointStreamAt(closed.getLocalPort());
		}
		assertEquals("Live stream", text(trackInfo(screen, 2), R.id.title_text));
		assertEquals(missing, screen.lastBadHtml);
	}

	@Test
	public void anAssetShowsTheTagsTheRetrieverReads() throws Exception {
		// Robolectric keys a descriptor by its identity, which the test can't know: any descriptor
		// stands for the screen's one asset here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "Audio106969/tone.ogg");
		// Offset and length are arbitrary, because the transform maps any descriptor to the same
		// key that the metadata below is filed under.
		DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");
		Audio106969 screen = screens.open(Audio106969.class).get();

		Dialog info = trackInfo(screen, 0);
		assertEquals("Concert A", text(info, R.id.title_text));
		assertEquals("The Tuners", text(info, R.id.artist_text));
		assertEquals("Sines", text(info, R.id.album_text));
		assertEquals("1939", text(info, R.id.year_text));
		assertEquals("A short tone from the app", text(info, R.id.description_text));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
		// Holding the reply keeps the fetch running, so the cancel lands while it is under way.
		hold = new CountDownLatch(1);
		page = "<html><body>3,1,7,32,2,128,Night Song</body></html>";
		Audio106971 screen = streamScreen();

		ScreenTestHelper.pickTrackInfo(screen, 2);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Captured before the cancel, because cancelling clears currentTask.
		TrackInfoTask task = screen.currentTask;
		// Waits until the server has the request, so the cancel hits a fetch already in progress.
		waitFor(() -> fetches.get() == 1);
		progress.cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(task.isCancelled());
		assertNull(screen.currentTask);
		assertFalse(progress.isShowing());

		// Once released, the task ends in the background; the latest dialog is still the progress
		// dialog, so no info dialog followed the cancel.
		hold.countDown();
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(screen.showingTrackInfo);
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	/**
	 * On every screen, Track info shows the tags of an asset and of a remote file, does not fetch a
	 * stream's bad status page again, and leaves no progress dialog open for a missing asset. None
	 * of them stops a paused track's blink, rebuilds the list or leaves the fetch pending.
	 */
	@Test
	public void everyScreenShowsTagsSkipsABadPageAndClosesForAMissingAsset() throws Exception {
		// A page without fields makes the stream row a bad page on every screen.
		page = "<html><body>No stream here</body></html>";
		// Every descriptor maps to the key "asset", so the tags below match whatever asset a
		// screen opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		List<String> failures = new ArrayList<String>();
		for (Class<? extends Activity> type : screens.screenTypes()) {
			ActivityController<? extends Activity> controller = screens.open(type);
			Activity screen = controller.get();
			// The screen's own playlist, as the service may hold another copy of it.
			Field field = screen.getClass().getDeclaredField("playlist");
			field.setAccessible(true);
			Playlist playlist = (Playlist) field.get(screen);
			// Tags are filed under both the asset key and row 1's remote uri, so rows 0 and 1 both
			// have tags to show.
			for (String source : new String[] {"asset", playlist.getItem(1).uri}) {
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");
			}
			// The first row plays on opening; paused, its time blinks.
			screen.findViewById(R.id.pause).performClick();
			screens.runServices();
			RecyclerView list = screen.findViewById(R.id.recycler);
			RecyclerView.Adapter<?> adapter = list.getAdapter();
			// Counts whole-list notifications during Track info; since only onChanged is
			// overridden, changes to single rows are not counted.
			AtomicInteger rebuilds = new AtomicInteger();
			adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					rebuilds.incrementAndGet();
				}
			});
			// Rows 0 and 1 are the asset and the remote file; each dialog is closed before the
			// next pick.
			for (int row = 0; row < 2; row++) {
				Dialog info = trackInfo(screen, row);
				if (!"The Tuners Sines 1939".equals(text(info, R.id.artist_text) + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text))) {
					failures.add(type.getName() + ": row " + row + " shows no tags");
				}
				info.findViewById(android.R.id.button1).performClick();
				failures.addAll(leftBehind(controller, type.getName() + ": row " + row));
			}
			// Uses the screen's own playlist, read by reflection above, so that the copy Track
			// info reads is the one pointed at the station.
			playlist.getItem(2).uri = "http://127.0.0.1:" + station.getAddress().getPort() + "/stream";
			fetches.set(0);
			// The first of these two picks fetches the bad page and remembers it, and the second
			// must not fetch, so exactly one fetch is expected.
			trackInfo(screen, 2).findViewById(android.R.id.button1).performClick();
			trackInfo(screen, 2).findViewById(android.R.id.button1).performClick();
			if (fetches.get() != 1) {
				failures.add(type.getName() + ": bad page fetched " + fetches.get() + " times");
			}
			// A uri with no asset behind it makes the read fail, and that failure must still
			// remove the progress dialog 3.
			playlist.getItem(0).uri = "missing.ogg";
			ScreenTestHelper.pickTrackInfo(screen, 0);
			// Robolectric's removeDialog forgets the dialog without closing it, so the screen's
			// managed dialogs tell whether dialog 3 was removed.
			if (shadowOf(screen).getDialogById(3) != null) {
				failures.add(type.getName() + ": a missing asset leaves the progress dialog open");
			}
			failures.addAll(leftBehind(controller, type.getName() + ": a missing asset"));
			// The adapter identity check catches a list rebuilt by setting a new adapter, which
			// the observer would not see.
			if (rebuilds.get() != 0 || list.getAdapter() != adapter) {
				failures.add(type.getName() + ": Track info rebuilds the list");
			}
			// Each screen ends its lifecycle before the next type is opened.
			controller.pause().stop().destroy();
		}
		assertEquals("", String.join("\n", failures));
	}

	/**
	 * On every screen, turning the device while an asset's tags are read shows the progress dialog
	 * again before a playlist from the manager has arrived, and the screen carries on.
	 */
	@Test
	public void everyScreenTurnsWhileAnAssetsTagsAreRead() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		List<String> failures = new ArrayList<String>();
		for (Class<? extends Activity> type : screens.screenTypes()) {
			ActivityController<? extends Activity> controller = screens.open(type);
			// The read waits behind this task, so it is still under way when the screen turns.
			CountDownLatch reading = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs one task at a time, so this blocker keeps the tag read queued
			// until reading counts down.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					reading.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			try {
				ScreenTestHelper.pickTrackInfo(controller.get(), 0);
				// recreate destroys the activity and builds it again from saved state while the
				// read is still queued.
				controller.recreate();
				// Robolectric keeps managed dialogs in its shadow and does not bring them back, so
				// the test shows dialog 3 again as the restore would.
				controller.get().showDialog(3);
				screens.runServices();
			} catch (RuntimeException e) {
				failures.add(type.getName() + ": " + e);
			} finally {
				// Always released, so the blocker never stays on the serial executor for the next
				// screen.
				reading.countDown();
			}
			controller.pause().stop().destroy();
		}
		assertEquals("", String.join("\n", failures));
	}

	/**
	 * What Track info left behind on the screen: a paused time that no longer blinks, or a fetch
	 * still kept as pending, which the saved state would record as under way.
	 */
	private static List<String> leftBehind(ActivityController<? extends Activity> controller, String name) throws ReflectiveOperationException {
		Activity screen = controller.get();
		List<String> failures = new ArrayList<String>();
		int shown = screen.findViewById(R.id.time_current).getVisibility();
		// Advances 500 ms of looper time; the check takes a blink to change visibility within that
		// span, so an unchanged value means the blinking stopped.
		shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(500));
		if (screen.findViewById(R.id.time_current).getVisibility() == shown) {
			failures.add(name + ": the paused time stops blinking");
		}
		// Every field of type TrackInfoTask is checked, whatever its name, so no screen-specific
		// field name is needed.
		for (Field field : screen.getClass().getDeclaredFields()) {
			if (field.getType() == TrackInfoTask.class) {
				field.setAccessible(true);
				if (field.get(screen) != null) {
					failures.add(name + ": the finished fetch stays pending");
				}
			}
		}
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// GettingTrackInfo is the saved-state key whose presence marks a fetch as under way.
		if (state.containsKey("GettingTrackInfo")) {
			failures.add(name + ": the saved state records a fetch under way");
		}
		return failures;
	}

	/** Picks "Track info" on the row and waits for the info dialog. */
	private static Dialog trackInfo(Activity screen, int row) throws InterruptedException {
		ScreenTestHelper.pickTrackInfo(screen, row);
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A title_text view tells the info dialog apart from the progress dialog, which is the
			// latest dialog while the fetch runs.
			return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Runs the main looper until done holds, as the fetch runs on a thread of its own. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms each, about 10 seconds, before the final assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Idling after each sleep delivers the result posted from the fetch thread.
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The text of a field of the info dialog, or null while it is hidden. */
	private static String text(Dialog info, int id) {
		TextView view = info.findViewById(id);
		// Hidden fields give null, so tests can assert that a field is absent with assertNull.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
