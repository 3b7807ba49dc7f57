/*
 * Runs each screen through ScreenTestHelper.playsTappedRow, passing the screen class and the title
 * the tapped row must play, and gets back the opened activity. For six screens that activity then
 * goes to showsStreamInfo, which picks Track info on row 2 and matches the status dialog's text
 * against a pattern. The helper rule opens screens, taps rows, runs the services and exposes the
 * audio service through its audio field, and every test depends on it. The last test opens every
 * screen twice and checks that a row started on the first opening still plays after the second.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each screen, opened from the launcher, plays the row that is tapped (Audio106652's test does
 * this with the jobs that all screens share). The six screens written from a sibling's template
 * also show Track info of their live stream, which reaches them through their own helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public final ScreenTestHelper helper = new ScreenTestHelper();

	/** Track info on the live stream row shows the stand-in station's /7.html fields. */
	private void showsStreamInfo(Activity screen) {
		// Runs AsyncTask work synchronously on the calling thread, so the status fetch needs no
		// waiting loop.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Row 2 is taken as the live stream row on these screens, and picking Track info there
		// starts the fetch.
		ScreenTestHelper.pickTrackInfo(screen, 2);
		// Lets pending work run before the latest dialog is read.
		helper.runServices();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		// Only Max listeners and Bitrate are fixed, while the status and counts vary, so they are
		// matched by a pattern whose lines are joined with the platform line separator. For
		// example, "Status: online", "Listeners: 3 (unique: 2)", "Peak listeners: 7" would pass.
		// Passing status as the message shows the real text when the match fails.
		assertTrue(status, status.matches(String.join(System.lineSeparator(), "Status: (online|offline)",
				"Listeners: \\d+ \\(unique: \\d+\\)", "Peak listeners: \\d+", "Max listeners: 32", "Bitrate: 128 kbps")));
	}

	@Test
	public void audio106657() throws Exception {
		// Each test names a screen class and the title of the row it expects to play.
		helper.playsTappedRow(Audio106657.class, "Remote tone 494 Hz");
	}

	@Test
	public void audio106658() throws Exception {
		helper.playsTappedRow(Audio106658.class, "Remote tone 523 Hz");
	}

	@Test
	public void audio106964() throws Exception {
		helper.playsTappedRow(Audio106964.class, "Remote tone 587 Hz");
	}

	@Test
	public void audio106965() throws Exception {
		helper.playsTappedRow(Audio106965.class, "Remote tone 659 Hz");
	}

	@Test
	public void audio106966() throws Exception {
		helper.playsTappedRow(Audio106966.class, "Remote tone 698 Hz");
	}

	@Test
	public void audio106967() throws Exception {
		helper.playsTappedRow(Audio106967.class, "Remote tone 330 Hz");
	}

	@Test
	public void audio106968() throws Exception {
		helper.playsTappedRow(Audio106968.class, "Remote tone 392 Hz");
	}

	@Test
	public void audio106969() throws Exception {
		helper.playsTappedRow(Audio106969.class, "Remote tone 494 Hz");
	}

	@Test
	public void audio106971() throws Exception {
		helper.playsTappedRow(Audio106971.class, "Remote tone 523 Hz");
	}

	@Test
	public void audio106972() throws Exception {
		helper.playsTappedRow(Audio106972.class, "Remote tone 587 Hz");
	}

	@Test
	public void audio106975() throws Exception {
		helper.playsTappedRow(Audio106975.class, "Tone 370 Hz, download");
	}

	@Test
	public void audio106976() throws Exception {
		helper.playsTappedRow(Audio106976.class, "Tone 392 Hz, download");
	}

	@Test
	public void audio106986() throws Exception {
		helper.playsTappedRow(Audio106986.class, "Tone 415 Hz, download");
	}

	@Test
	public void audio174609() throws Exception {
		helper.playsTappedRow(Audio174609.class, "Tone 466 Hz, download");
	}

	@Test
	public void audio174611() throws Exception {
		helper.playsTappedRow(Audio174611.class, "Tone 494 Hz, download");
	}

	@Test
	public void audio174616() throws Exception {
		helper.playsTappedRow(Audio174616.class, "Tone 554 Hz, download");
	}

	@Test
	public void audio174617() throws Exception {
		helper.playsTappedRow(Audio174617.class, "Remote tone 1175 Hz");
	}

	@Test
	public void audio489411() throws Exception {
		helper.playsTappedRow(Audio489411.class, "Remote tone 1047 Hz");
	}

	@Test
	public void audio489413() throws Exception {
		helper.playsTappedRow(Audio489413.class, "Remote tone 1109 Hz");
	}

	@Test
	public void audio489418() throws Exception {
		helper.playsTappedRow(Audio489418.class, "Remote tone 988 Hz");
	}

	@Test
	public void audio92332() throws Exception {
		helper.playsTappedRow(Audio92332.class, "Remote tone 932 Hz");
	}

	@Test
	public void audio106650() throws Exception {
		// Chains the activity returned by playsTappedRow into the stream check, so the check runs
		// on the screen that was left playing.
		showsStreamInfo(helper.playsTappedRow(Audio106650.class, "Remote tone 698 Hz"));
	}

	@Test
	public void audio174613() throws Exception {
		showsStreamInfo(helper.playsTappedRow(Audio174613.class, "Remote tone 622 Hz"));
	}

	@Test
	public void audio106649() throws Exception {
		showsStreamInfo(helper.playsTappedRow(Audio106649.class, "Remote tone 831 Hz"));
	}

	@Test
	public void audio106981() throws Exception {
		showsStreamInfo(helper.playsTappedRow(Audio106981.class, "Remote tone 784 Hz"));
	}

	@Test
	public void audio106983() throws Exception {
		showsStreamInfo(helper.playsTappedRow(Audio106983.class, "Remote tone 740 Hz"));
	}

	@Test
	public void audio106984() throws Exception {
		showsStreamInfo(helper.playsTappedRow(Audio106984.class, "Remote tone 880 Hz"));
	}

	/** Opened afresh from the launcher while a row of its list plays, each screen lets that row play on. */
	@Test
	public void reopenedScreensKeepPlaying() throws Exception {
		// Collects the names of screens that stopped or switched track, so one run reports all of
		// them instead of failing at the first.
		List<String> restarted = new ArrayList<String>();
		for (Class<? extends Activity> type : helper.screenTypes()) {
			// open returns the controller, so this first instance can be taken through its
			// lifecycle below.
			ActivityController<? extends Activity> first = helper.open(type);
			helper.tapRow(first.get(), 1);
			// Kept from the first opening so the second opening's current item can be compared
			// against it with matches.
			AudioItem playing = helper.audio.get().getCurrentItem();
			// Ends the first instance fully, as leaving the screen would, before a second one of
			// the same class is built.
			first.pause().stop().destroy();
			helper.open(type);
			// Both checks are needed: the service must still be playing, and its current item must
			// match the one that was started.
			if (!helper.audio.get().isPlaying() || !playing.matches(helper.audio.get().getCurrentItem())) {
				restarted.add(type.getSimpleName());
			}
		}
		// Comparing against an empty list prints every failing screen name in the assertion
		// message.
		assertEquals(new ArrayList<String>(), restarted);
	}
}
