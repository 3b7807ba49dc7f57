package com.E.L.I.lab.dev3939.andapps052;

final class Audio106968$18 implements Runnable
{

    final Audio106968 this$0;
    final AudioItem val$a;
    
    Audio106968$18(Audio106968 audio, AudioItem audio1)
    {
        this$0 = audio;
        val$a = audio1;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetBlink();
        this$0.startRefreshAnimation();
        // Same display as a failed lookup: only the title and description are filled in, and every
        // other field is blank.
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        Audio106968 audio = this$0;
        String s = val$a.description;
        audio.trackInfoDescription = s;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
