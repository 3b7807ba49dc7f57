package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio489418 opened from the launcher plays the row that is tapped. */
@RunWith(RobolectricTestRunner.class)
public class Audio489418Test {

	@Test
	public void tappedRowPlays() throws Exception {
		ScreenTestHelper helper = new ScreenTestHelper();
		Audio489418 screen = helper.open(Audio489418.class).get();
		helper.tapRow(screen, 0);
		assertEquals(AudioService.PlayerState.Playing, helper.audio.get().getState());
		assertEquals("Tone", ScreenTestHelper.titleLine(screen));
	}
}
