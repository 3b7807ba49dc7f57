/*
 * Handles download requests one by one, in arrival order, on the IntentService worker thread.
 * onStartCommand, on the main thread, records each CANCEL time in cancelTimes as soon as it
 * arrives, so a cancel can reach a download that is already running. onHandleIntent checks that
 * map before starting and after every read, streams the body into a .part file, then renames it
 * into place. Every reply copies all extras of its request, so receivers can tell which URI and
 * path it concerns.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. It broadcasts DOWNLOADING, PROGRESS
 * (bytes as longs), then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 * A CANCEL request is caught as it arrives: it stops the running or queued download of its URI
 * that was requested before it.
 */
public class FileDownloader extends IntentService {

    /**
     * The TIMESTAMP of the last CANCEL received for each FROM_URI; a concurrent map because the
     * main thread writes it while the worker thread reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Recorded here rather than in onHandleIntent, which would only see the cancel after the
        // running download had ended.
        if ("com.E.L.I.lab.dev3939.andapps052.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI"),
                    intent.getLongExtra("com.E.L.I.lab.dev3939.andapps052.extra.TIMESTAMP", 0));
        }

        // the cancel is queued too, so the service stops only after the last request
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from_uri, long timestamp) {
        Long cancelTime = cancelTimes.get(from_uri);
        // A request is cancelled when a cancel for its URI carries a time at or after its own.
        // E.g. a request at 1000 is stopped by a cancel at 1200, while a new request at 1500 still
        // runs. A missing TIMESTAMP counts as 0.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(Intent request, String action) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including FROM_URI, TO_PATH and TIMESTAMP.
        i.putExtras(request);
        return i;
    }

    private void broadcast(Intent i) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void broadcastError(Intent request, String message) {
        Intent i = reply(request, "com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.ERROR");
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE", message);
        broadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if ("com.E.L.I.lab.dev3939.andapps052.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The cancel already took effect in onStartCommand; here it only passes through the
            // queue.
            return;
        }

        String from_uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI");
        String to_path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps052.extra.TIMESTAMP", 0);

        if (isCancelled(from_uri, timestamp)) {
            broadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.CANCELLED"));
            return;
        }

        File file = new File(to_path);
        // Without OVERWRITE, an existing file counts as done and nothing is fetched.
        if (!intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.extra.OVERWRITE", false) && file.exists()) {
            broadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }

        broadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.DOWNLOADING"));

        // the body goes to a part file first, so a file at TO_PATH is always whole
        File part = new File(to_path + ".part");
        HttpURLConnection connection = null;
        boolean cancelled = false;

        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();

            String accept = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any code other than 200 is reported as an error such as "404 Not Found"; nothing has
            // been written at this point.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, code + " " + connection.getResponseMessage());
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.E.L.I.lab.dev3939.andapps052.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, lower-cased, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type: " + type);
                return;
            }

            // This is -1 when the server sends no length, and it is passed on unchanged.
            long total_bytes = connection.getContentLength();
            long progress_bytes = 0;
            long lastProgressTime = 0;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = in.read(buffer)) > 0) {

                    // Checked before writing, so a chunk read after the cancel is dropped.
                    if (isCancelled(from_uri, timestamp)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    progress_bytes += count;

                    long now = System.currentTimeMillis();
                    // At most one PROGRESS is sent every 500 ms; the first chunk always sends one
                    // because lastProgressTime starts at 0.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;

                        Intent i = reply(intent, "com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.PROGRESS");
                        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PROGRESS_BYTES", progress_bytes);
                        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TOTAL_BYTES", total_bytes);
                        broadcast(i);
                    }
                }
            }
            finally {
                // These closes also run when a write fails, before the catch below deletes the
                // part file.
                out.close();
                in.close();
            }

            if (cancelled) {
                part.delete();
                broadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.CANCELLED"));
                return;
            }

            // A failed rename leaves TO_PATH untouched and is reported as an error.
            if (!part.renameTo(file)) {
                broadcastError(intent, "Unable to write " + to_path);
                return;
            }

            broadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.DOWNLOADED"));
        }
        catch (IOException e) {
            // Any network or disk failure deletes the partial file and reports the exception text.
            part.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            // Runs on every return path, including the early error returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
