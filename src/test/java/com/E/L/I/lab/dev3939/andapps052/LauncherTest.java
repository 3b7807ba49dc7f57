/*
 * Walks the activities that the package manager reports for the app, skipping MainActivity. For
 * each one, it checks that the launcher's row at the same position shows its title and that
 * tapping the row starts exactly that activity. Finally it pins the number of screens.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher, started from the manifest's LAUNCHER entry, lists the screens that are built. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsEachScreenByItsTitleAndOpensTheOneTapped() throws Exception {
		ListActivity launcher = (ListActivity) StartApp.launch();
		ListView list = launcher.getListView();
		int row = 0;
		for (ActivityInfo info : launcher.getPackageManager().getPackageInfo(launcher.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			if (info.name.equals(MainActivity.class.getName())) {
				continue;
			}
			String screen = info.name.substring(info.name.lastIndexOf('.') + 1);
			// The title resource is found by convention: the activity's simple class name plus
			// "_activity_title". getIdentifier gives 0 when no such resource exists, and
			// getString(0) then throws.
			int title = launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName());
			assertEquals(launcher.getString(title), list.getItemAtPosition(row).toString());
			// A null view is enough for the list's click listener. Each tap must start one
			// activity, read back in order.
			list.performItemClick(null, row, row);
			assertEquals(info.name, shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
			row++;
		}
		// The count of manifest screens and the list's row count must both equal SCREENS, so
		// adding or removing a screen means changing it.
		assertEquals(SCREENS, row);
		assertEquals(SCREENS, list.getCount());
	}

	/** The playlist screens that the build holds. */
	private static final int SCREENS = 28;
}
