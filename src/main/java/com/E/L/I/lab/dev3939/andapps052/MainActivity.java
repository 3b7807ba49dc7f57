/*
 * At creation, reads every activity the package declares from the PackageManager, skips itself,
 * and shows their labels in a simple list.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher, the parent that R.array.activity_000_classes names: it lists the playlist screens
 * that the manifest declares, by their titles, and opens the one tapped.
 */
public class MainActivity extends ListActivity {

	/**
	 * Class names kept in the same order as the adapter's titles, so one list position indexes
	 * both.
	 */
	private final List<String> screens = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<CharSequence> titles = new ArrayList<CharSequence>();
		try {
			// The check by class name leaves this screen out of the list it shows.
			for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				if (!info.name.equals(getClass().getName())) {
					screens.add(info.name);
					titles.add(info.loadLabel(getPackageManager()));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A failure to find its own package is rethrown unchecked and ends onCreate.
			throw new IllegalStateException(e);
		}
		setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the screen whose class name is stored at the tapped position, with no extras.
		startActivity(new Intent().setClassName(this, screens.get(position)));
	}
}
