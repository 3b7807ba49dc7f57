/*
 * Every helper that acts on a screen ends in runServices. That loop feeds each queued start intent
 * either to the single AudioService controller or to one lazily built instance per PlaylistManager
 * class, and repeats until none are left, so the work a tap triggers has finished before the test
 * asserts. The constructor starts the media server at most once per JVM, gives every data source
 * the same media info, and registers the AudioService binder for bindService. Row and menu helpers
 * lay out the RecyclerView by hand before touching a row.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Opens a screen as a person does, from the launcher, and runs the services that it starts, which
 * Robolectric, the host, leaves to the test: one AudioService that the screens bind and start, and
 * the PlaylistManagers. Every track plays for two minutes; the remote ones come from
 * stubs/MediaServer.java on port 8000, as the sample playlists name it. As a test's rule, it closes
 * the screens it opened when the test ends, so that none goes on animating into the next test.
 */
public class ScreenTestHelper extends ExternalResource {

	/**
	 * Static and set only inside the synchronized startServer, so at most one server process runs
	 * per JVM. A shutdown hook destroys it.
	 */
	private static Process server;

	public final Application app = RuntimeEnvironment.getApplication();
	public final ServiceController<AudioService> audio;
	/**
	 * One instance per manager class, created on its first intent and kept for the rule's life, so
	 * later intents reach the same manager and its state.
	 */
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	public ScreenTestHelper() {
		startServer();
		// Zero preparation time for every data source, so a track prepares as soon as the looper
		// runs.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		Intent bind = new Intent("com.E.L.I.lab.dev3939.andapps052.audio.action.START", null, app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, bind).create();
		// Any bindService for AudioService gets this controller's binder, so the screens and the
		// helper share one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(bind));
	}

	/** Starts stubs/MediaServer.java on port 8000 over src/main/assets, once for the whole run. */
	static synchronized void startServer() {
		// Also skips the start when something already answers on the port, including a server this
		// helper did not start.
		if (server != null || answers()) {
			return;
		}
		try {
			server = new ProcessBuilder("java", "stubs/MediaServer.java", "8000", "src/main/assets")
					.redirectOutput(new File("target/media-server.log")).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Polls up to 300 times, 100 ms apart, about 30 s in all, and returns quietly if the
			// server still does not answer.
			for (int i = 0; i < 300 && !answers(); i++) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean answers() {
		try (Socket socket = new Socket()) {
			// A 200 ms connect timeout. Any exception counts as not answering.
			socket.connect(new InetSocketAddress("127.0.0.1", 8000), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The screens the manifest declares: every activity but the launcher. */
	public List<Class<? extends Activity>> screenTypes() throws Exception {
		List<Class<? extends Activity>> types = new ArrayList<Class<? extends Activity>>();
		for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			if (!info.name.equals(MainActivity.class.getName())) {
				// Class.forName needs every declared activity name to be a loadable Activity
				// class.
				types.add(Class.forName(info.name).asSubclass(Activity.class));
			}
		}
		return types;
	}

	/** Taps the screen's title in the launcher and starts what that opens. */
	public <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
		ListActivity launcher = (ListActivity) StartApp.launch();
		ListView list = launcher.getListView();
		String title = app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0).loadLabel(app.getPackageManager()).toString();
		for (int i = 0; i < list.getCount(); i++) {
			// Matches by the activity's manifest label. Every row with that label is clicked, and
			// only the first intent started is used.
			if (title.equals(list.getItemAtPosition(i).toString())) {
				list.performItemClick(null, i, i);
			}
		}
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// getNextStartedActivity gives null when no row matched the label.
		assertNotNull("the launcher does not list " + title, intent);
		// The screen is built from the intent the launcher started, so it sees the same extras.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		// Runs the services the screen started while it was being created and resumed.
		runServices();
		return controller;
	}

	@Override
	protected void after() {
		for (ActivityController<?> controller : opened) {
			// Skips screens that are already destroyed, such as one a test closed itself.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	/** Taps row position of the screen's playlist, then runs what that starts. */
	public void tapRow(Activity screen, int position) {
		row(screen, position).performClick();
		// Runs the services so that a track started by the tap is playing on return.
		runServices();
	}

	/**
	 * Opens the screen and taps its second row, as the first one already plays when a screen
	 * opens: the service plays that track and the title line shows it.
	 */
	public Activity playsTappedRow(Class<? extends Activity> type, String title) throws Exception {
		Activity screen = open(type).get();
		tapRow(screen, 1);
		assertEquals(AudioService.PlayerState.Playing, audio.get().getState());
		assertEquals(title, titleLine(screen));
		return screen;
	}

	/** Long-presses the row and picks "Track info" in the context menu that opens. */
	public static void pickTrackInfo(Activity screen, int position) {
		row(screen, position).performLongClick();
		// Lets the long press post its menu. The latest dialog is expected to be an AlertDialog
		// with a list.
		ShadowLooper.idleMainLooper();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			// The menu item is matched by its string resource text, not by its position.
			if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItemAtPosition(i).toString())) {
				menu.performItemClick(null, i, i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The laid out row of the screen's playlist. */
	private static View row(Activity screen, int position) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		// findViewHolderForAdapterPosition gives null for a row not laid out within the 800 px
		// height, and itemView would then throw.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The title line of the screen's controls. */
	public static String titleLine(Activity screen) {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	/**
	 * Hands every intent that was started to its service, the way the system would, until no more
	 * come: AudioService and the PlaylistManagers; the screens bind no other service.
	 */
	public void runServices() {
		ShadowLooper.idleMainLooper();
		// Loops while the shadow application holds queued started-service intents. Idling the main
		// looper after each one queues any intents that were started in response.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			Class<?> type;
			try {
				// The component's class name must be loadable.
				type = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (type == AudioService.class) {
				// Every start uses startId 1.
				audio.withIntent(intent).startCommand(0, 1);
			} else if (IntentService.class.isAssignableFrom(type) && type.getSimpleName().endsWith("_PlaylistManager")) {
				Service manager = services.get(type);
				if (manager == null) {
					manager = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
					services.put(type, manager);
				}
				manager.onStartCommand(intent, 0, 1);
				idle(manager);
			}
		}
		// 10 ms more on the main clock lets short delayed posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Waits until the IntentService's worker has handled all it was given. */
	private static void idle(Service manager) {
		try {
			// IntentService keeps its worker looper in the private field mServiceLooper. Idling
			// that looper's shadow runs every queued message, so onHandleIntent has run for each
			// intent sent.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			shadowOf((Looper) field.get(manager)).idle();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
