/*
 * Receives the result of a track-info lookup for one item and shows it in Audio174617's dialog 2.
 * Artist, album and year are copied from the TrackInfo when there is one. The title and
 * description always come from the item, and the shoutcast field is blanked. pendingTrackInfoItem
 * is cleared only after showingTrackInfo is set, just before the dialog opens.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio174617TrackInfoListener implements com.E.L.I.lab.dev3939.andapps052.TrackInfoListener {

	final com.E.L.I.lab.dev3939.andapps052.AudioItem item;
	final Audio174617 outer;

	Audio174617TrackInfoListener(Audio174617 outer, com.E.L.I.lab.dev3939.andapps052.AudioItem audioitem)
	{
		this.outer = outer;item = audioitem;
	}

	@Override
	public final void onTrackInfo(com.E.L.I.lab.dev3939.andapps052.TrackInfo trackinfo)
    	    {
    	    	// Dialog 3 is removed before dialog 2 is shown for the result.
    	    	outer.removeDialog(3);
    	    	// currentTask is cleared before any field is written, so the activity no longer
    	    	// holds the finished lookup when dialog 2 opens.
    	    	outer.currentTask = null;
    	    	outer.trackInfoTitle = item.title;
    	    	// With no track info, blank strings replace any values left over from a previous
    	    	// track.
    	    	if(trackinfo != null)
    	    	{
    	    		outer.trackInfoArtist = trackinfo.artist;
    	    		outer.trackInfoAlbum = trackinfo.album;
    	    		outer.trackInfoYear = trackinfo.year;
    	    	} else
    	    	{
    	    		outer.trackInfoArtist = "";
    	    		outer.trackInfoAlbum = "";
    	    		outer.trackInfoYear = "";
    	    	}
    	    	outer.trackInfoShoutcast = "";
    	    	outer.trackInfoDescription = item.description;
    	    	// Every field is assigned before the scroll is reset, and the flag is set
    	    	// before the dialog is shown.
    	    	outer.trackInfoScrollY = 0;
    	    	outer.showingTrackInfo = true;
    	    	outer.pendingTrackInfoItem = null;
    	    	outer.showDialog(2);
    	    }

		}
