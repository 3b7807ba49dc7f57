package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each screen opens from the launcher, and a tapped row plays and shows on the title line. */
@RunWith(RobolectricTestRunner.class)
public class Audio106657To106966PlayTest {

	private static void tapFirstRowPlays(Class<? extends Activity> screenClass, String title) throws Exception {
		ScreenTestHelper helper = new ScreenTestHelper();
		ActivityController<? extends Activity> controller = helper.open(screenClass);
		Activity screen = controller.get();
		helper.tapRow(screen, 0);
		assertEquals(AudioService.PlayerState.Playing, helper.audio.get().getState());
		assertEquals(title, ScreenTestHelper.titleLine(screen));
		// A screen left running would keep its receivers in the app's LocalBroadcastManager.
		controller.pause().stop().destroy();
	}

	@Test
	public void audio106657() throws Exception {
		tapFirstRowPlays(Audio106657.class, "Tone 494 Hz");
	}

	@Test
	public void audio106658() throws Exception {
		tapFirstRowPlays(Audio106658.class, "Tone 523 Hz");
	}

	@Test
	public void audio106964() throws Exception {
		tapFirstRowPlays(Audio106964.class, "Tone 587 Hz");
	}

	@Test
	public void audio106965() throws Exception {
		tapFirstRowPlays(Audio106965.class, "Tone 659 Hz");
	}

	@Test
	public void audio106966() throws Exception {
		tapFirstRowPlays(Audio106966.class, "Tone 698 Hz");
	}
}
