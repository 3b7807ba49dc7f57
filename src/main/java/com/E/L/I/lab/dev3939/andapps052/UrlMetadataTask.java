/*
 * An AsyncTask that opens a URI with MediaMetadataRetriever on a background thread, copies four
 * tags into a TrackInfo and hands the result to the listener on the main thread. tags and release
 * are static and package-visible, so they work with any retriever.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote or local audio file. The listener gets empty tags when the file can't
 * be read, as not every screen's listener checks for null.
 */
final class UrlMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    UrlMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read; any further arguments are ignored.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return tags(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo();
        } finally {
            // Runs after either return, so the retriever is released on success and on failure
            // alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /** The tags of the retriever's data source. */
    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, so each field may stay null;
        // description is never set here.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
