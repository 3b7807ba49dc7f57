package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each of these screens, opened from the launcher, plays the row that is tapped. */
@RunWith(RobolectricTestRunner.class)
public class Screens106967To106972Test {

	@Rule
	public final ScreenTestHelper helper = new ScreenTestHelper();

	/** Taps the second row, the remote tone, and checks that the service plays it. */
	private void playsTappedRow(Class<? extends Activity> screen, String title) throws Exception {
		Activity activity = helper.open(screen).get();
		helper.tapRow(activity, 1);
		assertEquals(AudioService.PlayerState.Playing, helper.audio.get().getState());
		assertEquals(title, ScreenTestHelper.titleLine(activity));
	}

	@Test
	public void audio106967() throws Exception {
		playsTappedRow(Audio106967.class, "Remote tone 330 Hz");
	}

	@Test
	public void audio106968() throws Exception {
		playsTappedRow(Audio106968.class, "Remote tone 392 Hz");
	}

	@Test
	public void audio106969() throws Exception {
		playsTappedRow(Audio106969.class, "Remote tone 494 Hz");
	}

	@Test
	public void audio106971() throws Exception {
		playsTappedRow(Audio106971.class, "Remote tone 523 Hz");
	}

	@Test
	public void audio106972() throws Exception {
		playsTappedRow(Audio106972.class, "Remote tone 587 Hz");
	}
}
