/*
 * Holds the Audio106968 activity and one AudioItem in val$a. A success passes both to
 * showTrackInfo, and a failure may keep the returned text.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106968DownloadListener implements MetadataFetchTask.DownloadListener
{
final Audio106968 activity;
    final AudioItem val$a;
    
    Audio106968DownloadListener(Audio106968 audio, AudioItem audio1)
    {
        activity = audio;
        val$a = audio1;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        // The result is forwarded as received, with no null check.
        activity.showTrackInfo(val$a, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Any other code is ignored.
        if(i != -3 && i != -1)
        {
            return;
        }
        activity.lastBadHtml = s;
    }
}
