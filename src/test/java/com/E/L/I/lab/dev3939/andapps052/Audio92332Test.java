package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio92332 opened from the launcher plays the row that is tapped. */
@RunWith(RobolectricTestRunner.class)
public class Audio92332Test {

	@Test
	public void tappedRowPlays() throws Exception {
		ScreenTestHelper helper = new ScreenTestHelper();
		Audio92332 screen = helper.open(Audio92332.class).get();
		helper.tapRow(screen, 0);
		assertEquals(AudioService.PlayerState.Playing, helper.audio.get().getState());
		assertEquals("Tone", ScreenTestHelper.titleLine(screen));
	}
}
