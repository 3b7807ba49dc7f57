/*
 * Marks one URL as downloaded in a cache map and writes the map straight to its file, one request
 * at a time on the worker thread. It uses AudioCacheService's map when one is registered and
 * otherwise the file's. It calls AudioCacheLoader.read and AudioCacheSaver.write directly rather
 * than starting those services, and callers learn the outcome from a local broadcast that carries
 * every extra they sent.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache map file AUDIO_CACHE_FILENAME that KEY was downloaded to
 * PATH, and broadcasts SAVED (or ERROR) with the request's extras, AUTOPLAY and AUTOPLAY_INTENT
 * among them. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares the saver's notification and id, so both services show the same ongoing
        // notification while working.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any other action, or none, is dropped without a broadcast.
        if (!"com.E.L.I.lab.dev3939.andapps052.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.KEY");
        String action = "com.E.L.I.lab.dev3939.andapps052.AudioCacheUpdater.broadcast.SAVED";

        try {
            // the map in memory if there is one, else the file's, else a new one
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
            if (audioCacheMap == null) {
                try {
                    audioCacheMap = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    // A missing file counts as an empty map, so the first download creates the
                    // file; other read failures go to the ERROR broadcast.
                    audioCacheMap = new AudioCacheMap(null);
                }
            }

            audioCacheMap.setFilePath(key, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.PATH"));
            audioCacheMap.setInCache(key, true);
            // setStatus also calls the map's statusListener if one is set; a map newly read or
            // created here has none.
            audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            // The whole map is written on every update, not only the changed entry.
            AudioCacheSaver.write(this, filename, audioCacheMap);
        }
        catch (IOException | JSONException e) {
            action = "com.E.L.I.lab.dev3939.andapps052.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including the file name, KEY and PATH, into
        // the broadcast.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
