/*
 * Subclasses plug into a fixed start-up order. onCreate sets the layout through the abstract hook
 * and then installs the toolbar, so whenever isToolbarEnabled is true the hook must leave a view
 * with R.id.toolbar in place. onPostCreate runs after the subclass's own onCreate, so the colour
 * callback can already reach the screen's views. The ad hook is posted to the decor view and runs
 * on a later pass of the main thread. Up navigation and ParentChecker both read only the final
 * entry of getParentClassNamesArray.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every playlist screen. It sets the screen's layout through the setContentView()
 * hook, makes the layout's toolbar the action bar, hands the toolbar colour to
 * onToolbarSwatchReady once the screen has built its views, and takes Up to the last class that
 * getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before any view lookup, including the toolbar lookup just below, because
		// findViewById finds nothing until a layout is set.
		setContentView();
		if (isToolbarEnabled()) {
			// The R.id.toolbar view is cast to the support Toolbar and made the action bar, which
			// is what getSupportActionBar returns on the next line.
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			// The Up arrow shows only when ParentChecker finds the parent activity declared in the
			// manifest; onOptionsItemSelected repeats the same check before navigating.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar has one colour, its theme's colorPrimary; -1 lets the screen take the text
		// colour from the toolbar theme itself.
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		}
		// Posting to the decor view queues onDelayedAdLoad on the main thread instead of running
		// it inside onPostCreate.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu) after it has inflated its own menu. The base adds
	 * no items of its own, whatever extraItems says.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the toolbar's home button is handled here, and only while the parent resolves.
		// Every other item, and home with no reachable parent, goes to the superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String[] parents = getParentClassNamesArray();
			// isParentReachable has already checked that the array is non-empty and that its last
			// name is a declared activity, so parents.length - 1 is in range.
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing parent in the task to the front and
			// closes the activities above it, instead of stacking a new copy.
			startActivity(new Intent().setClassName(this, parents[parents.length - 1]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// finish closes this screen even when the parent was not already in the task and a new
			// instance of it was started.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called once the screen's views exist; the ad stand-in loads nothing into them. */
	public void onDelayedAdLoad() {
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** The screen's ancestors, as fully qualified class names; the last is its parent. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/** Gives the toolbar colour and its text colour; -1 stands for none. */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor);

	/** Tells whether a screen's parent is an activity of this app. */
	public static class ParentChecker {

		/**
		 * True when the activity names a parent and the manifest declares that parent. Every screen
		 * asks for the "material" style, the only one this app has.
		 */
		public boolean isReachable(Activity activity, String style) {
			// Only AndromoActivity subclasses can name their parents, so any other activity counts
			// as having none.
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				// getActivityInfo throws NameNotFoundException when the package declares no
				// activity with this class name. The returned info is not used; only whether the
				// lookup succeeds matters.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[parents.length - 1]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
}
