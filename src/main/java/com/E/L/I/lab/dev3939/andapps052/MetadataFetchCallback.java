/*
 * Passes one MetadataFetchTask's outcome to the Audio489411 screen: track info goes to
 * showTrackInfo together with the item fixed at construction, and some failures leave the reported
 * string in the screen's lastBadHtml field.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Binds one AudioItem, so the downloaded info reaches the screen paired with the item it was
 * requested for.
 */
final class MetadataFetchCallback implements MetadataFetchTask.DownloadListener {
	
	private final Audio489411 outer;
	private final AudioItem item;
	
	MetadataFetchCallback(Audio489411 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int badHtmlReason) {
		// Only the failure codes -3 and -1 keep the returned HTML
		switch (badHtmlReason) {
		// -3 and -1 are MetadataFetchTask's NO_STATUS_PAGE and BAD_HTML; NO_CONNECTION (-2)
		// matches no case, and nothing is kept.
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
	
}
