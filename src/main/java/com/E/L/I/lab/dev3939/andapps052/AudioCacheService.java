/*
 * Runs an Android service that holds the in-memory audio cache map for one current cache file and
 * hands the slow work to other services: AudioCacheLoader reads cache files, AudioCacheSaver
 * writes them, FileDownloader fetches audio and AudioCacheUpdater records downloads made for a
 * cache file that is not current. Those services report back through local broadcasts, which four
 * inner receivers match against the filename being loaded, saved or current, then re-broadcast as
 * AudioCache events for the rest of the app. A static filename-to-map registry lets maps outlive a
 * switch of cache or the service itself. lastChangeTime and lastSaveTime mark unsaved edits. A
 * counter of active downloads and a set of queued URLs keep the service in the foreground while
 * downloads run, and the last download to end triggers a save. onCreate must run before anything
 * else, because it sets up the broadcast manager, network helper, notification channel and
 * receivers that every other path uses.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Cache file whose map is held in cacheMap. It stays empty until selectCache or switchCache
     * names one. It tags download requests and decides which downloader broadcasts belong to the
     * current cache.
     */
    private String currentFilename = "";
    /**
     * File the saver was last started for. Saver broadcasts that carry any other name are ignored.
     * It is reset to empty when the save ends, so startSaver can run again for the same name.
     */
    private String savingFilename;
    /**
     * File the loader was last started for through startLoader. Loader CANCELLED, FILE_NOT_FOUND
     * and ERROR broadcasts for plain loads are acted on only when they carry this name.
     */
    private String loadingFilename;
    /**
     * File to load once the running save ends, whether that save succeeded, was cancelled or
     * failed. It is cleared when that load starts or when the file finishes loading.
     */
    private String pendingFilename = "";
    /**
     * Wall-clock millis of the last map change and of the last confirmed save. hasUnsavedChanges
     * compares them, and because both start at zero a fresh service has nothing to save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads started by enqueueDownload that have not ended yet. Each end event for a queued or
     * current-cache URL takes one off, and the count is clamped at zero. Reaching zero saves
     * pending changes and leaves foreground mode.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight, so enqueueDownload does not start a second one for the same
     * URL. It is set back to null whenever it empties, and isQueued treats null as empty.
     */
    private Set<String> queuedUrls;

    /**
     * Handles AudioCacheSaver results. Each of the three actions is acted on only when its
     * filename equals savingFilename. It then clears savingFilename and starts the pending load,
     * if one is set, so a load never starts while a save is still running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps052.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {

                    // Only a confirmed save moves lastSaveTime. A cancelled or failed save leaves
                    // the changes counted as unsaved, so the next saveIfChanged or onDestroy tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();

                    // re-broadcast
                    Intent i = new Intent();
                    i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);

                    // Cleared before the pending load starts, so a later startSaver for the same
                    // file is not skipped as a duplicate.
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps052.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {
                    // The generic error carries an empty FILE extra, not the name of the file that
                    // failed to save.
                    broadcastError();
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load: plain loads started by startLoader
     * and merge loads started by mergeAndDeleteCache. The MERGE_AND_DELETE extra tells them apart.
     * Merge results always return early and never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");

                if(filename != null && filename.length() > 0) {

                    boolean updateMerged = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.extra.MERGE_AND_DELETE", false);
                    // Merge load: the map registered under the loaded filename replaces the
                    // current map. It is first updated through updateFrom with the map in use,
                    // then registered under currentFilename. The merged file is then deleted from
                    // disk and dropped from the registry.
                    if(updateMerged)
                    {
                        boolean merged = false;

                        // Nothing happens and nothing is broadcast when the loaded name is the
                        // current file or when no map is registered under it.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap audioCacheMap = getCacheMap(filename);
                            if (audioCacheMap != null) {

                                // Listeners are reattached because a map taken from the registry
                                // may have none. Without them, status changes and deletions in the
                                // merged map would not reach this service.
                                audioCacheMap.onDeletedListener = mapListener;
                                audioCacheMap.statusListener = itemStatusListener;

                                if (audioCacheMap != cacheMap && cacheMap != null) {
                                    audioCacheMap.updateFrom(cacheMap);
                                }

                                cacheMap = audioCacheMap;

                                // Registered under currentFilename, not the merged name, so a
                                // later getCacheMap or switchCache for the current file returns
                                // the merged map.
                                putCacheMap(currentFilename, cacheMap);

                                final File file = getFileStreamPath(filename);
                                final String to_path = file.getAbsolutePath();

                                // check if file exists - start delete task to delete
                                if (file.exists()) {
                                    // The delete runs as a background task and its result is
                                    // ignored. The merge counts as done whether or not the file is
                                    // removed.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    });

                                    task.execute(to_path);
                                }

                                // Flags the merged name in preferences so mergeAndDeleteCache will
                                // not load it again, even if the delete failed.
                                markNotFound(AudioCacheService.this, filename);


                                if (filename.length() > 0 && sCacheMaps != null) {
                                    sCacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // A successful merge marks the current map as changed, so the merged
                        // content is written by the next saveIfChanged or by onDestroy.
                        if(merged) {
                            // mark change time now
                            lastChangeTime = System.currentTimeMillis();

                            // re-broadcast
                            broadcastLoaded(filename);
                        }

                        return;
                    }

                    // A plain load is applied only if the file is still current. If another file
                    // was selected while it loaded, the result stays in the registry but is not
                    // made current, and loadingFilename is left as it was.
                    if(filename.equals(currentFilename)) {

                        // clone is true: if the map now registered for the file is not the map in
                        // use, updateFrom is called on it with the map in use before it becomes
                        // current. That map in use is the placeholder switchCache created when it
                        // started the load.
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // mark change time now
                        lastChangeTime = System.currentTimeMillis();

                        // re-broadcast
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");

                if(filename != null && filename.equals(loadingFilename)) {

                    // re-broadcast
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");

                // For a merge load, a missing file is recorded so later merges of the same name
                // are skipped. No broadcast is sent.
                if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if(filename != null && filename.equals(loadingFilename)) {

                    // re-broadcast
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");

                // Merge load errors are dropped silently. The name is not flagged, so a later
                // mergeAndDeleteCache call will try it again.
                if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if(filename != null && filename.equals(loadingFilename)) {

                    // re-broadcast
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which report downloads recorded into a cache file other
     * than the current one. The KEY extra is the source URL; if that key is still in queuedUrls,
     * this event ends one active download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps052.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.KEY");
                if(key == null || key.length() == 0) {
                    return;
                }

                String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                // The autoplay intent is sent before any queue bookkeeping. A cancelled
                // PendingIntent is ignored so the rest of the handling still runs.
                if(autoplay) {

                    PendingIntent pendingIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {

                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A key that is still queued counts toward activeDownloads. A key the downloader
                // receiver already removed from the queue only gets the re-broadcast at the end.
                if(isQueued(key)) {

                    queuedUrls.remove(key);
                    if (queuedUrls.isEmpty()) {
                        // Set to null rather than left empty; addQueued creates a new set on
                        // demand.
                        queuedUrls = null;
                    }

                    // re-broadcast
                    broadcastDownloaded(key, path);

                    // decrement active downloads
                    activeDownloads--;

                    // see if no active downloads, so we can turn off foreground mode
                    if (activeDownloads <= 0) {
                        // Clamped at zero so an extra end event cannot drive the count negative.
                        // Then any unsaved changes are saved, and stopForeground(true) also
                        // removes the progress notification.
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                    return;
                }

                // re-broadcast
                broadcastDownloaded(key, path);

            }
            else if("com.E.L.I.lab.dev3939.andapps052.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.KEY");
                if(key == null || key.length() == 0) {
                    return;
                }

                // Cancel and error results only release the queue entry and the active-download
                // count. No AudioCache event is re-broadcast for them.
                if(isQueued(key)) {

                    queuedUrls.remove(key);
                    if (queuedUrls.isEmpty()) {
                        queuedUrls = null;
                    }

                    // decrement active downloads
                    activeDownloads--;

                    // see if no active downloads, so we can turn off foreground mode
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }
            }
            else if("com.E.L.I.lab.dev3939.andapps052.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.KEY");
                if(key == null || key.length() == 0) {
                    return;
                }

                if(isQueued(key)) {

                    queuedUrls.remove(key);
                    if (queuedUrls.isEmpty()) {
                        queuedUrls = null;
                    }

                    // decrement active downloads
                    activeDownloads--;

                    // see if no active downloads, so we can turn off foreground mode
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is processed when its AUDIO_CACHE_FILENAME extra
     * names the current cache, or when the current map has the URL. Processed events update item
     * status and the download bookkeeping. Completed downloads that were requested for another
     * cache are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String from_uri;
            String to_path;
            String action = intent.getAction();

            // True only when the download was requested while this same cache file was current. It
            // also decides, together with isQueued, whether an end event may decrement
            // activeDownloads.
            boolean action_for_current = false;
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUDIO_CACHE_FILENAME");
            if(filename != null && filename.equals(currentFilename)){
                action_for_current = true;
            }

            if("com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                from_uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI");

                if(from_uri != null && from_uri.length() > 0) {

                    boolean processed   = action_for_current;
                    if(!processed) {
                        processed = cacheMap.hasItem(from_uri);
                    }

                    if(processed) {

                        to_path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.TO_PATH");

                        cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);

                        // The URL is queued on DOWNLOADING too, so downloads for a URL in this map
                        // are tracked even if this service did not queue them. The set ignores a
                        // URL it already holds.
                        addQueued(from_uri);

                        // re-broadcast
                        Intent i = new Intent();
                        i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", from_uri);
                        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TO_PATH", to_path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }

            if("com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                from_uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI");

                if(from_uri != null && from_uri.length() > 0) {

                    boolean processed   = action_for_current;
                    if(!processed) {
                        processed = cacheMap.hasItem(from_uri);
                    }

                    if(processed) {

                        to_path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.TO_PATH");

                        cacheMap.setInCache(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
                        if(autoplay) {

                            PendingIntent pendingIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {

                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URL is removed from the queue below. After the
                        // removal, isQueued would return false and the download would never be
                        // released.
                        boolean single = action_for_current || isQueued(from_uri);

                        if (queuedUrls != null) {
                            queuedUrls.remove(from_uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // re-broadcast
                        broadcastDownloaded(from_uri, to_path);

                        if (single) {
                            // decrement active downloads
                            activeDownloads--;

                            // see if no active downloads, so we can turn off foreground mode
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download was requested for a different cache file, so AudioCacheUpdater
                    // is started to record it there. This also runs when the current map holds the
                    // URL and was already updated above.
                    if(!action_for_current) {

                        to_path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.TO_PATH");

                        if(filename != null && !filename.isEmpty() &&
                            from_uri != null && !from_uri.isEmpty() &&
                            to_path != null && !to_path.isEmpty()) {

                            // update the cache file the download was requested for
                            Intent i = new Intent("com.E.L.I.lab.dev3939.andapps052.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All original extras are copied first, including any AUTOPLAY and
                                // AUTOPLAY_INTENT. The three keys the updater reads are then set
                                // on top of them.
                                i.putExtras(intent.getExtras());
                            }

                            i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.KEY", from_uri);
                            i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.PATH", to_path);

                            // ContextCompat uses startForegroundService on Android O and later,
                            // and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.PROGRESS".equals(action)) {

                from_uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI");

                if(from_uri != null && from_uri.length() > 0) {

                    boolean processed   = action_for_current;
                    if(!processed) {
                        processed = cacheMap.hasItem(from_uri);
                    }

                    if(processed) {

                        long progress_bytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps052.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps052.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.TO_PATH");
                        // Only the last path segment is shown. A TO_PATH of /data/cache/song.mp3
                        // shows song.mp3, a path with no slash of either kind is shown whole, and
                        // a missing path shows empty text.
                        String filepart = "";

                        if (path != null) {

                            filepart = path;

                            int slashIndex = path.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = path.lastIndexOf('\\');
                            }

                            if (slashIndex >= 0) {
                                filepart = path.substring(slashIndex + 1);
                            }
                        }

                        // The shared builder keeps its title and icon; only the text and the
                        // progress change. The byte counts are cast to int for setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filepart)
                                .setProgress((int) total_bytes, (int) progress_bytes, false)
                                .build();

                        // Posting with the same id that startForeground used replaces the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.CANCELLED".equals(action)) {

                from_uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI");

                if(from_uri != null && from_uri.length() > 0) {

                    boolean processed   = action_for_current;
                    if(!processed) {
                        processed = cacheMap.hasItem(from_uri);
                    }

                    if(processed) {

                        cacheMap.setStatus(from_uri, CacheItem.CacheState.CANCELLED);

                        // As with DOWNLOADED, the queue and counter are only touched for downloads
                        // of the current cache or URLs that are still queued. No AudioCache event
                        // is re-broadcast for a cancel.
                        boolean single = action_for_current || isQueued(from_uri);

                        if (single) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(from_uri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            // decrement active downloads
                            activeDownloads--;

                            // see if no active downloads, so we can turn off foreground mode
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.ERROR".equals(action)) {

                from_uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI");

                if(from_uri != null && from_uri.length() > 0) {

                    boolean processed   = action_for_current;
                    if(!processed) {
                        processed = cacheMap.hasItem(from_uri);
                    }

                    if(processed) {

                        cacheMap.setStatus(from_uri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the URL as FILE. Without
                        // a message, the generic error with an empty FILE is sent.
                        if(message != null && message.length() > 0) {

                            // re-broadcast
                            Intent i = new Intent();
                            i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE", message);
                            i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILE", from_uri);
                            broadcastManager.sendBroadcast(i);
                        }
                        else
                        {
                            // re-broadcast
                            broadcastError();
                        }

                        boolean single = action_for_current || isQueued(from_uri);

                        if (single) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(from_uri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            // decrement active downloads
                            activeDownloads--;

                            // see if no active downloads, so we can turn off foreground mode
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    LocalBroadcastManager broadcastManager;

    /**
     * Maps keyed by cache filename and shared by every caller of the static methods, so they
     * survive this service's destruction. The field is null until the first putCacheMap with a
     * non-empty name, which creates a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> sCacheMaps;

    /**
     * A null map removes the entry. A null or empty filename is ignored, so nothing is ever stored
     * under an empty key.
     */
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {

        if (filename != null && filename.length() > 0) {

            if (null == sCacheMaps) {
                sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if(null != sCacheMaps) {
                if (null != audioCacheMap) {
                    sCacheMaps.put(filename, audioCacheMap);
                } else {
                    sCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0) {
            if(null != sCacheMaps) {
                return sCacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * Sets notfound_ plus the filename to true in the private AudioCacheService preferences. apply
     * writes to disk asynchronously but updates the in-memory value at once, so
     * mergeAndDeleteCache sees the flag immediately.
     */
    private static void markNotFound(Context context, String filename) {

        if(filename != null && filename.length() > 0) {

            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(null != preferences) {

                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Optional extra listener. itemStatusListener forwards each status change to it, after the
     * broadcast, whenever it is not null.
     */
    private PlaylistLoader.StatusListener statusListener;

    /**
     * Attached to the current map. Every item status change counts as an unsaved change and is
     * re-broadcast as STATUS_CHANGE, with the state's enum name and the URL.
     */
    private PlaylistLoader.StatusListener itemStatusListener = new PlaylistLoader.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status) {

            // mark change time now
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.STATUS", status.name());
            i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILE", url);
            broadcastManager.sendBroadcast(i);

            if(statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Attached to maps so that their own deletions become DELETED broadcasts, or an error message
     * naming the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String from_uri, String to_path, boolean result) {
            if(result) {
                broadcastDeleted(from_uri, to_path);
            }
            else {
                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
            }
        }
    };

    /**
     * Built with the delete listener at construction; the status listener is attached only in
     * onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Makes filename the current cache. An empty name or the name already current does nothing.
     * With no current name yet, the target's map is cloned from the map in use. Otherwise the old
     * map is re-registered under its own name and a save of it is started, then the switch happens
     * without cloning, so edits to the old cache stay with its file.
     */
    public final void selectCache(String filename) {

        if(filename.length() == 0) {
            return;
        }

        if(cacheMap != null) {

            if (filename.equals(this.currentFilename)) {
                return;
            }

            if(this.currentFilename == null || this.currentFilename.length() <=0) {

                switchCache(filename, true);

                return;
            }

            // re-add old into map
            putCacheMap(this.currentFilename, cacheMap);

            // save old cache
            saveCache(this.currentFilename);
        }

        // switch to the new cache
        switchCache(filename, false);

    }

    /**
     * Makes the registered map for filename current. If none is registered, it registers a new
     * empty map as a placeholder and starts loading the file; when LOADED arrives, the loader
     * receiver calls back here with clone true. With clone true, an existing map is updated
     * through updateFrom with the map in use. currentFilename is set last in both branches.
     */
    private void switchCache(String filename, boolean clone) {
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if(audioCacheMap == null) {

            // create new map for the new cache
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemStatusListener;

            // add new map into map
            putCacheMap(filename, cacheMap);

            startLoader(filename);
        }
        else {

            // Listeners are set on every switch because a map from the registry may have none, for
            // example one detached in onDestroy by an earlier instance of this service.
            audioCacheMap.onDeletedListener = mapListener;
            audioCacheMap.statusListener = itemStatusListener;

            if(clone && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.updateFrom(cacheMap);
            }

            cacheMap = audioCacheMap;
        }

        this.currentFilename = filename;

    }

    /**
     * Each AudioCache event below carries CATEGORY_DEFAULT and goes out through the local
     * broadcast manager, so only receivers in this app's process get it. broadcastManager must
     * already have been set by onCreate.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
        Intent i = new Intent();
        i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", from_uri);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Generic failure with an empty FILE extra, used when no message or file can be named.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILE", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String from_uri, String to_path) {

        android.content.Intent i = new android.content.Intent();
        i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", from_uri);
        i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(i);

    }

    /**
     * Returns false when nothing is queued or from_uri is null; it never throws on null.
     */
    final boolean isQueued(String from_uri) {
        return queuedUrls != null && from_uri != null && queuedUrls.contains(from_uri);
    }

    /**
     * Creates the set on first use, because queuedUrls is reset to null whenever it empties.
     */
    private void addQueued(String from_uri) {

        if(null == queuedUrls) {
            queuedUrls = new ArraySet<>();
        }

        queuedUrls.add(from_uri);
    }

    /**
     * Starts AudioCacheLoader for a plain load. A null or empty name, or the name already being
     * loaded, is ignored. A pending filename equal to this one is cleared, since its load is now
     * under way.
     */
    final void startLoader(String filename) {

        if(filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            return;
        }

        final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME", filename);

        // remembered so the loader's broadcasts can be matched to this request
        this.loadingFilename = filename;

        startService(serviceIntent);

        if(filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Starts AudioCacheSaver for filename. The call is skipped for an empty name, a null map, or a
     * name that is already being saved. The map is registered under the name first so it can be
     * found through getCacheMap. Saving a different name replaces savingFilename, so the earlier
     * save's result no longer matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {

        if(filename == null || filename.length() == 0 || audioCacheMap == null || filename.equals(savingFilename)) {
            return;
        }

        final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(filename, audioCacheMap);

        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME", filename);
        this.savingFilename = filename;

        ContextCompat.startForegroundService(this, serviceIntent);

    }

    /**
     * Saves the cache but keeps it still in memory.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * PlaylistLoader callbacks: updateProgress, setItemState and setItemFlag apply only to the
     * current map and do nothing when it is null.
     */
    @Override
    public final void updateProgress(String url, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final void setItemState(String url, CacheItem.CacheState state) {
        if(cacheMap != null) {
            cacheMap.setStatus(url, state);
        }
    }


    /**
     * Merges the cache associated with the specified filename into the current cache and
     * then deletes the filename's cache from disk.
     */
    public final void mergeAndDeleteCache(String filename) {

        // Skipped for an empty name, for a name already flagged by markNotFound, and for the
        // current file, which cannot be merged into itself. loadingFilename is not set here, so
        // this can run alongside a plain load; the loader receiver recognises the result by its
        // MERGE_AND_DELETE extra.
        if(filename.length() <= 0) {
            return;
        }

        boolean notFound = false;

        if(filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(null != preferences) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        if(notFound) {
            return;
        }

        if(filename.equals(currentFilename)) {
            return;
        }

        final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME", filename);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.MERGE_AND_DELETE", true);
        startService(serviceIntent);

    }



    /**
     * Built once and reused, so each progress update changes only the text and the progress.
     * setOnlyAlertOnce stops updates from alerting again. The audio_cache channel it names is
     * created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * True only when a change came after the last confirmed save. For example, a change at 2000 ms
     * after a save at 1500 ms gives true; a save at 2500 ms makes it false again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {

        // if something just turned off and data hasn't been just saved, then save it
        if (hasUnsavedChanges()) {


            System.currentTimeMillis();

            // Saves currentFilename with the current map. startSaver skips this while a save of
            // that same name is still running.
            startSaver(currentFilename, cacheMap);
        }

    }

    /**
     * Shortcut for enqueueDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String from_uri) {

        return enqueueDownload(from_uri, false, false, null);

    }

    /**
     * Returns true when the URL is already queued, already cached on disk, or a new download was
     * started. Returns false when there is no map, the URL is null or empty, or no network is
     * available.
     */
    public final boolean enqueueDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if(isQueued(from_uri)) {
            return true;
        }

        if(cacheMap != null && from_uri != null && from_uri.length() > 0)
        {
            // Without overwrite, a cached item whose file still exists is marked READY and
            // announced as ALREADY_IN_CACHE instead of being downloaded again. If the file is
            // gone, a new download follows.
            if(!overwrite && cacheMap.isInCache(from_uri)) {

                String path = cacheMap.getFilePath(from_uri);

                File file = new File(path);
                if (file.exists()) {

                    cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);

                    // re-broadcast
                    Intent i = new Intent();
                    i.setAction("com.E.L.I.lab.dev3939.andapps052.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", from_uri);
                    i.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);

                    return true;
                }
            }

            if(NetworkUtils.isNetworkAvailable()) {

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Incremented before startForeground, so every download that puts the service in
                // the foreground is counted once. One end event in the receivers releases it.
                activeDownloads++;

                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(from_uri, CacheItem.CacheState.QUEUED);

                File dir = new File(cacheMap.getCacheDirectory());
                // mkdirs also returns false when the directory already exists; its result is not
                // used.
                dir.mkdirs();

                String to_path = cacheMap.getCacheFilePath(from_uri);

                cacheMap.setFilePath(from_uri, to_path);

                // create the FileDownloader request
                final Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", from_uri);

                // Read back from the map so the request carries the path the map stored for the
                // URL.
                to_path = cacheMap.getFilePath(from_uri);

                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TO_PATH", to_path);
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", autoplay);
                // The current cache name travels with the request and comes back on the
                // downloader's broadcasts, where it sets action_for_current.
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null) {
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

                unacceptableMimeTypes.add("text/html");

                serviceIntent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps052.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(serviceIntent);

                // Queued after the start request. The downloader's DOWNLOADING broadcast adds the
                // same URL again without creating a duplicate.
                addQueued(from_uri);

                return true;
            }
        }

        return false;

    }

    /**
     * Returns true whenever the URL is marked in cache, even before the background delete
     * finishes, and even when the stored path is empty and nothing is done. Returns false for a
     * missing map, an empty URL, or an item not in cache.
     */
    public final boolean deleteCache(String from_uri) {

        if(cacheMap == null || from_uri == null || from_uri.length() <= 0) {
            return false;
        }

        if(cacheMap.isInCache(from_uri)) {

            final String path = cacheMap.getFilePath(from_uri);
            if(path != null && path.length() > 0) {

                File file = new File(path);
                if (file.exists()) {

                    // On success the callback unflags the item, sets it READY and sends DELETED.
                    // On failure it sends only an error message naming the path, and the flags
                    // stay as they were.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if(result) {
                                cacheMap.setInCache(from_uri, false);
                                cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
                                broadcastDeleted(from_uri, path);
                            }
                            else
                            {
                                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);
                } else {
                    // The file is already gone, so the flags are cleared at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setInCache(from_uri, false);
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The outcome arrives later as a
     * downloader CANCELLED broadcast, which updates the status and the counters.
     */
    public final void cancelDownload(String from_uri) {

        if(cacheMap == null || from_uri == null || from_uri.length() <= 0) {
            return;
        }

        CacheItem.CacheState status = cacheMap.getStatus(from_uri);

        if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

            final Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps052.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI", from_uri);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.TIMESTAMP", System.currentTimeMillis());
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(serviceIntent);
        }
    }

    /**
     * With no map held, these read accessors return an empty CacheItem, false, or an empty path.
     */
    public final CacheItem getCacheItem(String from_uri) {

        if(cacheMap != null) {
            return cacheMap.getItem(from_uri);
        }

        return CacheItem.empty();
    }

    public final boolean hasItem(String from_uri) {

        if(cacheMap != null) {
            return cacheMap.hasItem(from_uri);
        }

        return false;
    }

    public final boolean isInCache(String from_uri) {

        if(cacheMap != null) {
            return cacheMap.isInCache(from_uri);
        }

        return false;
    }

    public final String getFilePath(String from_uri) {

        if(cacheMap != null) {
            return cacheMap.getFilePath(from_uri);
        }

        return "";
    }

    @Override
    public final void setItemFlag(String from_uri, boolean inCache) {
        if(cacheMap != null) {
            cacheMap.setInCache(from_uri, inCache);
        }
    }

    /**
     * Each bind gets a new ServiceBinder constructed with this service.
     */
    @Override
    public IBinder onBind (Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The broadcast manager is set before anything can send a broadcast, and NetworkUtils is
        // initialised before enqueueDownload checks the network.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced, so edits go to a map owned by this
        // service.
        if(null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = itemStatusListener;

        // Each receiver is created and registered once, guarded by its null field. onDestroy
        // unregisters it and clears the field.
        if(null == downloaderReceiver) {

            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(null == saverReceiver) {

            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save or load can be outstanding for a newly registered receiver, so the
                // tracked names start empty.
                savingFilename = "";
            }
        }

        if(null == loaderReceiver) {

            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if(null == updaterReceiver) {

            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps052.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps052.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }



    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME extra is given.
        // SAVE_CACHE with ONLY_IF_CHANGED true saves only when hasUnsavedChanges. START and
        // SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();

        if(action.equals("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.START")) {
        }
        else if(action.equals("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            boolean changed = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.extra.ONLY_IF_CHANGED", false);

            if(!changed || hasUnsavedChanges()) {
                saveCache(filename);
            }

        }
        else if (action.equals("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            startLoader(filename);

        } else if (action.equals("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.SET_ITEM")) {



        } else if (action.equals("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DOWNLOAD")) {

            String from_uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps052.extra.AUTOPLAY_INTENT");

            enqueueDownload(from_uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps052.AudioCache.action.DELETE")) {

            String from_uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.extra.FROM_URI");

            deleteCache(from_uri);
        }

        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

    }

    /**
     * Nothing is released here; the current map and the static registry stay in memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no late broadcast reaches handlers that use
        // cacheMap after it is cleared below.
        if(null != downloaderReceiver)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(null != saverReceiver)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared so the final save below is not skipped as a duplicate. Its SAVED broadcast
            // will not be received, so lastSaveTime is not updated.
            savingFilename = "";
        }

        if(null != loaderReceiver)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(null != updaterReceiver)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // if data hasn't been saved since the last change, then save it
        if(hasUnsavedChanges()) {

            saveCache(currentFilename);
        }

        // Listeners are detached because the map can stay in the static registry after this
        // service is gone; otherwise its callbacks would reach this destroyed instance.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.onDeletedListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }
}
