/*
 * Fills outer's track-info fields for the captured item from its title and description alone,
 * blanks artist, album, year and Shoutcast text, resets scroll, clears the pending loader and
 * item, then replaces dialog 3 with dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class ShowTrackInfoFallback implements Runnable
{
    final Audio106965 outer;
    final AudioItem item;
    ShowTrackInfoFallback(Audio106965 audio106965, AudioItem anItem) {
        outer = audio106965;
        item = anItem;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingLoader = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
