package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The three screens written from a sibling's template: each, opened from the launcher, plays the
 * row that is tapped, and Track info on its live stream shows the stream server's /7.html fields,
 * which reach the screen through its own download listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensIssue13Test {

	@Rule
	public final ScreenTestHelper screens = new ScreenTestHelper();

	private void playsRowAndShowsStreamInfo(Class<? extends Activity> type, String title) throws Exception {
		Activity screen = screens.open(type).get();
		screens.tapRow(screen, 0);
		assertEquals(AudioService.PlayerState.Playing, screens.audio.get().getState());
		assertEquals(title, ScreenTestHelper.titleLine(screen));

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
		MenuItem trackInfo = menu.getItem(0);
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
		screen.onContextItemSelected(trackInfo);
		screens.runServices();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 32)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void audio106981() throws Exception {
		playsRowAndShowsStreamInfo(Audio106981.class, "Tone 784 Hz");
	}

	@Test
	public void audio106983() throws Exception {
		playsRowAndShowsStreamInfo(Audio106983.class, "Tone 740 Hz");
	}

	@Test
	public void audio106984() throws Exception {
		playsRowAndShowsStreamInfo(Audio106984.class, "Tone 880 Hz");
	}
}
