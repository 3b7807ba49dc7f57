package com.E.L.I.lab.dev3939.andapps052;

/**
 * Ties one screen and one item to a metadata download. A status result goes, with that item, to
 * the screen's prepareAndStartTrackInfoIntent. An error can only update lastBadHtml.
 */
final class Audio174611DownloadListener
 implements MetadataFetchTask.DownloadListener
{
	final Audio174611 owner;
	final AudioItem item;
	Audio174611DownloadListener(Audio174611 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo)
	{
		owner.prepareAndStartTrackInfoIntent(item, trackinfo); 
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep s; other failure codes leave lastBadHtml unchanged.
		if(i == -3 || i == -1) 
		   owner.lastBadHtml = s; 
	}
}
