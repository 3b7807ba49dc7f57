package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Audio106976 opens from the launcher and plays the row that is tapped. */
@RunWith(RobolectricTestRunner.class)
public class Audio106976Test {

	@Test
	public void playsTheTappedTrack() throws Exception {
		ScreenTestHelper helper = new ScreenTestHelper();
		ActivityController<Audio106976> controller = helper.open(Audio106976.class);
		try {
			helper.tapRow(controller.get(), 1);
			assertEquals(AudioService.PlayerState.Playing, helper.audio.get().getState());
			assertEquals("Tone 392 Hz, download", ScreenTestHelper.titleLine(controller.get()));
		} finally {
			// Its receivers stay registered with the app-wide LocalBroadcastManager until it stops.
			controller.pause().stop().destroy();
		}
	}
}
