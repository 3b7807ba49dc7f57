/*
 * Relays a MetadataFetchTask's outcome for one item to the Audio106972 activity. A successful
 * TrackInfo2 goes to showTrackInfo together with the item. An error only records the returned
 * HTML, and only for certain codes.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106972DownloadListener
implements MetadataFetchTask.DownloadListener
{
	final Audio106972             owner;
	final AudioItem       item;
	Audio106972DownloadListener(Audio106972 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

    @Override
	public final void onTrackInfo(
		TrackInfo2 trackInfo
	){
		owner.showTrackInfo(item,trackInfo);
	}

    @Override
	public final void onError(
		final String html, final int code
	){
		switch(code)
		{
		// Only these two codes keep the failing HTML in owner.lastBadHtml; other codes are
		// ignored.
		case -3:
		case -1:
			owner.lastBadHtml = html;
		}
	}

}
