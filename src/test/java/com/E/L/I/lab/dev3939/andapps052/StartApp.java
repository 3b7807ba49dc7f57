/*
 * Boots the app under Robolectric from the launch intent that the package manager builds from the
 * manifest, and prints the text the first screen shows. launch resolves the activity class by
 * name, runs it through setup and drains the main looper. shown walks the view tree depth first.
 * The start test only prints and asserts nothing.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app with Robolectric as its host: the activity that the manifest names for
 * MAIN/LAUNCHER, then prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Starts the manifest's LAUNCHER activity, as the home screen does. */
	public static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the screen is laid out
		// before its views are read.
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Runs anything posted to the main looper during start-up, so shown sees its result.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The texts that the view tree shows, in order. */
	public static String shown(View view) {
		StringBuilder text = new StringBuilder();
		// A view that is not visible yields nothing, and neither do its children, because the
		// recursion stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Empty texts are skipped so blank labels add no empty lines; every text that is kept ends
		// with a newline.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		System.out.println(activity.getClass().getSimpleName() + " shows:\n" + shown(activity.getWindow().getDecorView()));
	}
}
