/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio106649 activity;
	
	TrackInfoErrorTask(Audio106649 activity) {
	 this.activity = activity;
    }
    
	@Override
	final public void run()	{
		activity.removeDialog(3);
		Toast.makeText(activity,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
