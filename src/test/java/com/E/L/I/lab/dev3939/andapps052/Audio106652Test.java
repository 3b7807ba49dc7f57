/*
 * Drives Audio106652 together with the real AudioService through ScreenTestHelper: taps and menu
 * picks go to the screen, then runServices delivers the intents they started so the player state
 * can be asserted. Every test begins with the second row playing. Main-looper time is advanced by
 * hand to check the blinking time while paused, and some tests recreate or reopen the activity to
 * check that state survives a new screen instance.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that every playlist screen shares, through Audio106652: its sample playlist is an asset,
 * a remote file, a live stream of stubs/MediaServer.java and a podcast feed, so it loads through
 * its PlaylistManager's expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio106652Test {

	@Rule
	public final ScreenTestHelper helper = new ScreenTestHelper();

	private ActivityController<Audio106652> controller;
	private Audio106652 screen;

	/** Opens the screen, which plays its first row, and taps the second. */
	@Before
	public void openAndPlaySecondRow() throws Exception {
		controller = helper.open(Audio106652.class);
		screen = controller.get();
		// Row index 1 is the remote tone that the assertions expect to be playing.
		helper.tapRow(screen, 1);
	}

	private AudioService service() {
		return helper.audio.get();
	}

	private void tap(int id) {
		// The click goes through the view's own listener, and runServices then lets AudioService
		// handle what the click sent before anything is asserted.
		screen.findViewById(id).performClick();
		helper.runServices();
	}

	private void menu(int id) {
		// Calls the handler directly with a fake item, skipping the menu UI; only the item's id
		// matters.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		helper.runServices();
	}

	private static void idle(long millis) {
		// Advances the paused main looper by the given time, so scheduled UI callbacks such as the
		// blink run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static int visibility(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	private static int iconOf(Activity screen, int id) {
		// Reads the resource id the drawable was created from, which tells the repeat icons apart.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The options menu as the screen shows it when opened. */
	private static Menu shownMenu(Activity screen) {
		// A PopupMenu supplies a real Menu to inflate into, and running prepare after create
		// applies the checked states the screen sets.
		Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void tappedRowPlaysAndTitleLineShowsIt() {
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Remote tone 440 Hz", ScreenTestHelper.titleLine(screen));
		assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
		assertEquals(View.GONE, visibility(screen, R.id.play));
	}

	@Test
	public void pauseBlinksTheTimeUntilPlayResumes() {
		tap(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
		// Each 500 ms step toggles the time's visibility while paused: invisible after one step,
		// visible again after two.
		idle(500);
		assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
		idle(500);
		assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
		idle(500);
		tap(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		// Three blink periods after resuming, the time must still be visible.
		idle(1500);
		assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
	}

	@Test
	public void nextPreviousAndStop() {
		// Next moves from row 1 to row 2, the live stream on the local stub server.
		tap(R.id.next);
		assertEquals("Live stream", ScreenTestHelper.titleLine(screen));
		assertEquals("http://localhost:8000/stream/Audio106652/tone.ogg", service().getCurrentItem().uri);
		tap(R.id.prev);
		assertEquals("Remote tone 440 Hz", ScreenTestHelper.titleLine(screen));
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
		assertEquals(View.GONE, visibility(screen, R.id.pause));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The seek bar's max is the track's duration in milliseconds, 120000 for two minutes.
		assertEquals(120000, seekBar.getMax());
		// fromUser true marks the change as a drag; 30000 ms must then show as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		helper.runServices();
		// Uses >= because playback may already have moved past the seek point.
		assertTrue(service().getCurrentPosition() >= 30000);
		assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsSurviveARestart() throws Exception {
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(screen, R.id.indicator_repeat));

		// A full teardown and a fresh open, after which the modes must come back into the new
		// activity's menu and indicators.
		controller.pause().stop().destroy();
		helper.runServices();
		controller = helper.open(Audio106652.class);
		screen = controller.get();
		Menu menu = shownMenu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(screen, R.id.indicator_repeat));

		// Tapping the shuffle indicator turns shuffle off, the reverse of the menu pick made
		// earlier.
		tap(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		assertNotNull(shownMenu(screen).findItem(R.id.refresh));
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Refresh expands the playlist again into new AudioItem objects, so row 1 must be a
		// different object with the same URI.
		AudioItem before = ((PlaylistAdapter) recycler.getAdapter()).getItem(1);
		menu(R.id.refresh);
		AudioItem after = ((PlaylistAdapter) recycler.getAdapter()).getItem(1);
		assertNotSame(before, after);
		assertEquals(before.uri, after.uri);
		assertEquals(PlaylistStatus.SAVED, Audio106652_PlaylistManager.getStatus(screen));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** Long-presses the row and picks Track info, then runs its fetch to the end. */
	private void showTrackInfoOfRow(int position) throws Exception {
		// Runs AsyncTasks directly on the calling thread, so the fetch completes during
		// pickTrackInfo.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ScreenTestHelper.pickTrackInfo(screen, position);
		helper.runServices();
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
		// Row 2 is the live stream, whose info dialog shows its status page with a bitrate of 128.
		showTrackInfoOfRow(2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void opensWithItsTitleAndUpGoesToTheLauncher() {
		assertEquals(screen.getString(R.string.Audio106652_activity_title), screen.getSupportActionBar().getTitle().toString());
		// Up arrives as android.R.id.home and must start MainActivity and finish this screen.
		menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void rotationKeepsThePausedTrackAndItsControls() {
		tap(R.id.next);
		tap(R.id.pause);
		// recreate acts as a rotation: the new instance must show the paused track, play control,
		// duration and blink again.
		screen = controller.recreate().get();
		helper.runServices();
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertEquals("Live stream", ScreenTestHelper.titleLine(screen));
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
		assertEquals(120000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		idle(500);
		assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
	}
}
