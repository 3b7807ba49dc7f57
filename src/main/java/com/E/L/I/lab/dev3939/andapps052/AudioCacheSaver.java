/*
 * Persists an in-memory cache map to internal storage on request. Requests queue on the
 * IntentService's worker thread. Each start first puts the service in the foreground with the
 * notification from getNotification, which AudioCacheUpdater reuses under the same id. The map is
 * taken from AudioCacheService, never from the intent, so it must be registered under FILENAME
 * before the request is handled.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCacheMap(FILENAME) holds into the app's file FILENAME,
 * one request at a time, and broadcasts SAVED or ERROR with FILENAME. It is started in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Builds an ongoing notification on the audio_cache channel with no timestamp. On Android O
     * and later, that channel must already exist for the notification to appear.
     */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Shared with AudioCacheUpdater. It closes the stream in finally, so the file is released even
     * when serializing throws.
     */
    static void write(Context context, String filename, AudioCacheMap audioCacheMap) throws IOException, JSONException {
        // MODE_PRIVATE truncates the file, so the old contents are gone as soon as it opens.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            audioCacheMap.write(out);
        }
        finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread at each start, before super queues the intent for onHandleIntent
        // on the worker thread.
        startForeground(R.id.audio_cache_save_notification, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");
        // This is null when no map is registered under the name; the request then reports ERROR
        // without touching the file.
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a missing map and a failed write both report it; only a
        // completed write switches the action to SAVED.
        String action = "com.E.L.I.lab.dev3939.andapps052.AudioCacheSaver.broadcast.ERROR";

        if (audioCacheMap != null) {
            try {
                write(this, filename, audioCacheMap);
                action = "com.E.L.I.lab.dev3939.andapps052.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | JSONException e) {
            }
        }

        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
