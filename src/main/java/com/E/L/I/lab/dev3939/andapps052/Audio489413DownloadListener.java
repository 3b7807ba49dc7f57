/*
 * Built once per fetch with the Audio489413 and the AudioItem it serves; neither reference changes
 * afterwards. A later error with a matching code overwrites lastBadHtml, so only the most recent
 * text is kept.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Passes loaded track info back to outer for this item.
 */
final class Audio489413DownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio489413 outer;
	final AudioItem item;
	Audio489413DownloadListener(Audio489413 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String err, int httpStatusCode) {
		// Only codes -3 and -1 keep the error text. All other errors are ignored.
		if(httpStatusCode == -3 || httpStatusCode == -1)
			outer.lastBadHtml = err;
	}
}
