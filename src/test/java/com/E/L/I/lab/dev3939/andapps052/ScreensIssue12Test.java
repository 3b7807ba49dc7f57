package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The three screens written as copies of a template: each, opened from the launcher, plays the row
 * that is tapped, and Track info in its stream row's context menu shows the stream's /7.html fields,
 * which reach the screen through its own download listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensIssue12Test {

	@Rule
	public final ScreenTestHelper screens = new ScreenTestHelper();

	private void playsRowAndShowsStreamInfo(Class<? extends Activity> type, String title) throws Exception {
		Activity screen = screens.open(type).get();
		screens.tapRow(screen, 0);
		assertEquals(AudioService.PlayerState.Playing, screens.audio.get().getState());
		assertEquals(title, ScreenTestHelper.titleLine(screen));

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(2).itemView.performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItemAtPosition(0).toString());
		menu.performItemClick(null, 0, 0);
		screens.runServices();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// The counts and the status are the server's own.
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.matches(String.join(System.lineSeparator(), "Status: (online|offline)",
				"Listeners: \\d+ \\(unique: \\d+\\)", "Peak listeners: \\d+", "Max listeners: 32", "Bitrate: 128 kbps")));
	}

	@Test
	public void audio106650() throws Exception {
		playsRowAndShowsStreamInfo(Audio106650.class, "Tone 698 Hz");
	}

	@Test
	public void audio174613() throws Exception {
		playsRowAndShowsStreamInfo(Audio174613.class, "Tone 622 Hz");
	}

	@Test
	public void audio106649() throws Exception {
		playsRowAndShowsStreamInfo(Audio106649.class, "Tone 831 Hz");
	}
}
