package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each of these screens, opened from the launcher, plays the row that is tapped. */
@RunWith(RobolectricTestRunner.class)
public class Screens106975To174616Test {

	@Rule
	public final ScreenTestHelper helper = new ScreenTestHelper();

	/**
	 * Taps the second row, the tone that the stand-in server hosts, and checks that the service
	 * plays it; the first row already plays when a screen opens.
	 */
	private void playsTappedRow(Class<? extends Activity> screen, String title) throws Exception {
		Activity activity = helper.open(screen).get();
		helper.tapRow(activity, 1);
		assertEquals(AudioService.PlayerState.Playing, helper.audio.get().getState());
		assertEquals(title, ScreenTestHelper.titleLine(activity));
	}

	@Test
	public void audio106975() throws Exception {
		playsTappedRow(Audio106975.class, "Tone 370 Hz, download");
	}

	/** Its playlist holds a podcast feed, so it shows once the PlaylistManager has expanded it. */
	@Test
	public void audio106976() throws Exception {
		playsTappedRow(Audio106976.class, "Tone 392 Hz, download");
	}

	@Test
	public void audio106986() throws Exception {
		playsTappedRow(Audio106986.class, "Tone 415 Hz, download");
	}

	@Test
	public void audio174609() throws Exception {
		playsTappedRow(Audio174609.class, "Tone 466 Hz, download");
	}

	@Test
	public void audio174611() throws Exception {
		playsTappedRow(Audio174611.class, "Tone 494 Hz, download");
	}

	@Test
	public void audio174616() throws Exception {
		playsTappedRow(Audio174616.class, "Tone 554 Hz, download");
	}
}
