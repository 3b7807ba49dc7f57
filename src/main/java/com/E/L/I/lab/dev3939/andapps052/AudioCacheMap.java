/*
 * Keeps one CacheItem per track URL in a ConcurrentHashMap. The setters create the entry on first
 * use, and the getters never add one. Setting a state also notifies statusListener when one is
 * attached. Paths are resolved against an audio_cache folder in the app's external files
 * directory, and write and read convert the whole map to and from UTF-8 JSON.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by track URL: each one's state, in-cache flag, file and saved position.
 * Safe to use from several threads. Its file form is JSON: the save time in milliseconds, then
 * the items.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String from_uri, String to_path, boolean result);
    }

    /**
     * One shared instance with no delete listener, created when the class loads.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener onDeletedListener;
    /**
     * May be null; setStatus checks it before every call.
     */
    public PlaylistLoader.StatusListener statusListener;

    /**
     * ConcurrentHashMap refuses null keys and values, so any method here given a null URL throws
     * NullPointerException.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener onDeletedListener) {
        this.onDeletedListener = onDeletedListener;
    }

    /**
     * Returns the entry for a URL, creating it if needed. When two threads race, putIfAbsent lets
     * only one new CacheItem in and the loser takes the winner's, so both write to the same
     * object.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            CacheItem previous = items.putIfAbsent(url, item);
            if (previous != null) {
                item = previous;
            }
        }
        return item;
    }

    /** Lays the other map's items over this one's. */
    public void updateFrom(AudioCacheMap other) {
        // Entries from other replace same-URL entries here. putAll stores the same CacheItem
        // objects in both maps, so a later change through either map shows in the other.
        items.putAll(other.items);
    }

    public boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * Unlike item, this never adds an entry; an unknown URL gets CacheItem.empty() instead.
     */
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates the entry if needed and notifies the listener on every call, even when the state is
     * unchanged.
     */
    public void setStatus(String url, CacheItem.CacheState state) {
        item(url).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public void setInCache(String url, boolean inCache) {
        item(url).cached = inCache;
    }

    public boolean isInCache(String url) {
        return getItem(url).cached;
    }

    /** Saves the playback position. */
    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setFilePath(String url, String path) {
        item(url).fileName = path;
    }

    /** The file of a URL that the map holds, or else the file that the key names in the cache directory. */
    public String getFilePath(String key) {
        // Example: a stored fileName of /data/x.mp3 is returned as it is, while a key with no
        // entry, such as song.mp3, becomes the cache directory joined with song.mp3.
        CacheItem item = items.get(key);
        if (item != null && item.fileName != null) {
            key = item.fileName;
        }
        return new File(key).isAbsolute() ? key : new File(getCacheDirectory(), key).getPath();
    }

    /** A new file in the cache directory for the URL, named after its last path segment. */
    public String getCacheFilePath(String url) {
        // The name is the URL's hashCode in hex, an underscore, then the last path segment with
        // every character other than a letter, digit, underscore, dot or hyphen turned into an
        // underscore. Example: a last segment song(1).mp3 gives hex_song_1_.mp3. A URL with no
        // path segment gives just the hex and the underscore.
        String name = Uri.parse(url).getLastPathSegment();
        // toHexString prints a negative hash in its unsigned two's-complement form, so the name
        // never starts with a minus sign.
        name = Integer.toHexString(url.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
        return new File(getCacheDirectory(), name).getPath();
    }

    public String getCacheDirectory() {
        // NetworkUtils.context must be set before any path method runs. If getExternalFilesDir
        // returns null, as it can when external storage is unavailable, File(null, name) yields
        // the relative path audio_cache.
        return new File(NetworkUtils.context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * Writes an object holding timestamp and items, where items maps each URL to fileName, cached,
     * state and progress. A null fileName drops that key, since JSONObject.put with a null value
     * removes it, and read then gets null back through optString.
     */
    void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Iterating a ConcurrentHashMap takes no lock, so entries changed during the loop may or
        // may not be written.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("cached", item.cached)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        out.write(new JSONObject()
                .put("timestamp", System.currentTimeMillis())
                .put("items", json)
                .toString().getBytes("UTF-8"));
    }

    /**
     * Reads the stream to its end into memory and then parses it; the timestamp is ignored and
     * only the items object is used. A missing cached, state or progress field throws
     * JSONException, and an unknown state name throws IllegalArgumentException.
     */
    static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream, and with a non-empty buffer it never returns
        // 0, so the test ends the loop only there.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }

        JSONObject json = new JSONObject(bytes.toString("UTF-8")).getJSONObject("items");
        AudioCacheMap audioCacheMap = new AudioCacheMap(null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject o = json.getJSONObject(url);
            CacheItem item = audioCacheMap.item(url);
            item.fileName = o.optString("fileName", null);
            item.cached = o.getBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
        }
        return audioCacheMap;
    }
}
