/*
 * Shows dialog 2 for the item in val$a without fetched info, after removing dialog 3, resetting
 * the blink and starting the refresh animation.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106968FallbackInfoRunnable implements Runnable
{

    final Audio106968 activity;
    final AudioItem val$a;
    
    Audio106968FallbackInfoRunnable(Audio106968 audio, AudioItem audio1)
    {
        activity = audio;
        val$a = audio1;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetBlink();
        activity.startRefreshAnimation();
        // Same display as a failed lookup: only the title and description are filled in, and every
        // other field is blank.
        activity.trackInfoTitle = val$a.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // The local alias is the same object as activity; it only carries the description write.
        Audio106968 audio = activity;
        String s = val$a.description;
        audio.trackInfoDescription = s;
        // The list is refreshed after the fields are set and before the dialog opens.
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
