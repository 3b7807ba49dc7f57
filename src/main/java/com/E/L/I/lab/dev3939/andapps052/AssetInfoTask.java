/*
 * Reads tags in doInBackground and hands the result to a TrackInfoListener in onPostExecute. Only
 * files[0] is used. The finally block releases the retriever and closes that descriptor whether or
 * not the read succeeded. Tag mapping and retriever release are shared with UrlMetadataTask.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound bundled in the app's assets, then closes its descriptor. The listener
 * gets empty tags when the sound can't be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    /**
     * Called from onPostExecute with the tags, which are never null: a failed read gives an empty
     * TrackInfo.
     */
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor covers a region of a larger file, so the start offset and length
            // limit the read to this one sound.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return UrlMetadataTask.tags(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo();
        } finally {
            UrlMetadataTask.release(retriever);
            try {
                // Only files[0] is closed, matching the single descriptor that execute is given.
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
