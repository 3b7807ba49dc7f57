package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each of the screens written for issue 12, opened from the launcher, plays the row that is tapped,
 * and Track info on its stream row shows the stream's /7.html status through the screen's own
 * track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensIssue12Test {

	/** Taps the asset row, then asks for the stream row's track info. */
	private static void playsRowAndShowsStreamInfo(Class<? extends Activity> type, String title) throws Exception {
		ScreenTestHelper screens = new ScreenTestHelper();
		ActivityController<? extends Activity> controller = screens.open(type);
		try {
			showsStreamInfo(screens, controller.get(), title);
		} finally {
			// A screen left open keeps animating on the main looper into the tests that follow.
			controller.pause().stop().destroy();
		}
	}

	private static void showsStreamInfo(ScreenTestHelper screens, Activity screen, String title) throws Exception {
		screens.tapRow(screen, 0);
		assertEquals(AudioService.PlayerState.Playing, screens.audio.get().getState());
		assertEquals(title, ScreenTestHelper.titleLine(screen));

		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(2).itemView.performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", menu.getItemAtPosition(0).toString());
		menu.performItemClick(null, 0, 0);

		TextView status = null;
		for (int i = 0; i < 100 && status == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			Dialog dialog = ShadowDialog.getLatestDialog();
			status = dialog.isShowing() ? (TextView) dialog.findViewById(R.id.shoutcast_text) : null;
		}
		assertNotNull("the track info dialog did not open", status);
		// The server on port 8000 may be another checkout's, so the counts and the status are its own.
		String text = status.getText().toString();
		assertTrue(text, text.matches(String.join(System.lineSeparator(), "Status: (online|offline)",
				"Listeners: \\d+ \\(unique: \\d+\\)", "Peak listeners: \\d+", "Max listeners: 32", "Bitrate: 128 kbps")));
	}

	@Test
	public void audio106650() throws Exception {
		playsRowAndShowsStreamInfo(Audio106650.class, "Tone 880 Hz");
	}

	@Test
	public void audio174613() throws Exception {
		playsRowAndShowsStreamInfo(Audio174613.class, "Tone 740 Hz");
	}

	@Test
	public void audio106649() throws Exception {
		playsRowAndShowsStreamInfo(Audio106649.class, "Tone 831 Hz");
	}
}
