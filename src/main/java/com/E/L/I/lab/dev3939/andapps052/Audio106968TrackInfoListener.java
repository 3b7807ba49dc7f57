/*
 * Handles one item's track info on Audio106968: it closes dialog 3, clears currentTask and
 * pendingItem, copies the result onto the activity and opens dialog 2. Unlike the fallback
 * runnable it also resets trackInfoScrollY, and it never touches the blink, the animation or the
 * list refresh.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106968TrackInfoListener implements TrackInfoListener
{

    final Audio106968 activity;
    final AudioItem val$a;
    
    Audio106968TrackInfoListener(Audio106968 audio, AudioItem audio1)
    {
        activity = audio;
        val$a = audio1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path, whatever the result.
        activity.trackInfoShoutcast = "";
        Audio106968 audio = activity;
        String s = val$a.description;
        audio.trackInfoDescription = s;
        // The scroll offset restarts at 0 for each result.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
