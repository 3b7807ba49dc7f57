package com.E.L.I.lab.dev3939.andapps052;

final class Audio106968$17 implements TrackInfoListener
{

    final Audio106968 this$0;
    final AudioItem val$a;
    
    Audio106968$17(Audio106968 audio, AudioItem audio1)
    {
        this$0 = audio;
        val$a = audio1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        Audio106968 audio = this$0;
        String s = val$a.description;
        audio.trackInfoDescription = s;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
