/*
 * A one-method callback through which the background tag readers hand their result back.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Receives the tags that AssetInfoTask or UrlMetadataTask read, on the UI thread. The info is null
 * when the file could not be read.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
