/*
 * Turns a request naming a cache file into a loaded AudioCacheMap registered with
 * AudioCacheService, and tells local listeners how it went. Every handled request ends in exactly
 * one broadcast, whatever the outcome.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME from the app's files, one request at a time, hands the map to
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Opens the app-private file by name and parses it with AudioCacheMap.read. The stream is
     * closed even when parsing throws. A missing file surfaces as FileNotFoundException from
     * openFileInput.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in);
        }
        finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");
        String action;

        try {
            // putCacheMap is reached only after the whole file has parsed, so a broken or missing
            // file leads to no putCacheMap call at all.
            AudioCacheService.putCacheMap(filename, read(this, filename));
            action = "com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // a subclass of it. That order keeps a missing file reported apart from other read
            // errors.
            action = "com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException covers, among other things, CacheState.valueOf rejecting a
            // state name it does not know.
            action = "com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.ERROR";
        }

        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME", filename);
        // The flag is passed back as received, and defaults to false when the request lacks it.
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
