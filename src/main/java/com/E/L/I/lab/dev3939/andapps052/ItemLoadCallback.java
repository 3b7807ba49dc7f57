/*
 * Forwards a MetadataFetchTask result for one AudioItem to its Audio106976 owner: track info goes
 * to extractTrackInfoCompleted together with the item, and an error at most records the failed
 * document in the owner's lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class ItemLoadCallback
		implements MetadataFetchTask.DownloadListener {
	final Audio106976 owner;
	final AudioItem item;

	ItemLoadCallback(Audio106976 parOwner, AudioItem parItem) {
		this.owner = parOwner;
		this.item = parItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo2 parTrackInfo ) {
		this.owner.extractTrackInfoCompleted( this.item, parTrackInfo );
	}

	@Override
	public final void onError( String parDocument, int parReason ) {
		// only reasons -3 and -1 keep the failed document
		switch( parReason ) {
			case -3 :
			case -1 :
				this.owner.lastBadHtml = parDocument;
				break;
			default :
				break;
		} // switch reason
	}
}
