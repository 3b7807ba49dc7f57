/*
 * Receives the result of a MetadataFetchTask download for one item: fetched info goes to
 * owner.showTrackInfo with that item, while an error records its url in lastHtml only for status
 * -3 or -1.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class TrackInfoLoadCallback implements MetadataFetchTask.DownloadListener
{
	final Audio106658 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio106658 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2)
	{
		this.owner.showTrackInfo(this.item, trackInfo2);
	}

	@Override
	public final void onError(String url, int buttonStatus)
	{
		if (buttonStatus == -3 || buttonStatus == -1)
		{
			owner.lastHtml = url;
		}
	}
}
