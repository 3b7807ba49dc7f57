package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each of these screens, opened from the launcher, plays the row that is tapped. */
@RunWith(RobolectricTestRunner.class)
public class Screens106657To106966Test {

	@Rule
	public final ScreenTestHelper helper = new ScreenTestHelper();

	/** Taps the second row, as the first already plays when a screen opens. */
	private void playsTappedRow(Class<? extends Activity> screen, String title) throws Exception {
		Activity activity = helper.open(screen).get();
		helper.tapRow(activity, 1);
		assertEquals(AudioService.PlayerState.Playing, helper.audio.get().getState());
		assertEquals(title, ScreenTestHelper.titleLine(activity));
	}

	@Test
	public void audio106657() throws Exception {
		playsTappedRow(Audio106657.class, "Remote tone 494 Hz");
	}

	@Test
	public void audio106658() throws Exception {
		playsTappedRow(Audio106658.class, "Remote tone 523 Hz");
	}

	@Test
	public void audio106964() throws Exception {
		playsTappedRow(Audio106964.class, "Remote tone 587 Hz");
	}

	@Test
	public void audio106965() throws Exception {
		playsTappedRow(Audio106965.class, "Remote tone 659 Hz");
	}

	@Test
	public void audio106966() throws Exception {
		playsTappedRow(Audio106966.class, "Remote tone 698 Hz");
	}
}
