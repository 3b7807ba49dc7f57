/*
 * Plain mutable record of one track's cache entry (file name, kept flag, a CacheState and a saved
 * position), with one shared EMPTY instance for URIs the cache does not hold.
 */
package com.E.L.I.lab.dev3939.andapps052;

/** What the cache knows about one track, keyed by the track's URI. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED
    }

    /**
     * empty() returns this same instance every time, with state NONE, progress 0 and no file name.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The cached file's name. */
    public String fileName;
    /** Whether the file is kept in the cache. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The saved playback position. */
    public int progress;

    /** The item for a URI the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
