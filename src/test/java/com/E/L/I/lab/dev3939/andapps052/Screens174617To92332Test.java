package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each of these screens, opened from the launcher, plays the row that is tapped. */
@RunWith(RobolectricTestRunner.class)
public class Screens174617To92332Test {

	@Rule
	public final ScreenTestHelper helper = new ScreenTestHelper();

	/** Taps the first row, the tone in the screen's asset folder, and checks that the service plays it. */
	private void playsTappedRow(Class<? extends Activity> screen, String title) throws Exception {
		Activity activity = helper.open(screen).get();
		helper.tapRow(activity, 0);
		assertEquals(AudioService.PlayerState.Playing, helper.audio.get().getState());
		assertEquals(title, ScreenTestHelper.titleLine(activity));
	}

	@Test
	public void audio174617() throws Exception {
		playsTappedRow(Audio174617.class, "Tone 1175 Hz");
	}

	@Test
	public void audio489411() throws Exception {
		playsTappedRow(Audio489411.class, "Tone 1047 Hz");
	}

	/** Its playlist holds a podcast feed, so it shows once the PlaylistManager has expanded it. */
	@Test
	public void audio489413() throws Exception {
		playsTappedRow(Audio489413.class, "Tone 1109 Hz");
	}

	@Test
	public void audio489418() throws Exception {
		playsTappedRow(Audio489418.class, "Tone 988 Hz");
	}

	@Test
	public void audio92332() throws Exception {
		playsTappedRow(Audio92332.class, "Tone 932 Hz");
	}
}
