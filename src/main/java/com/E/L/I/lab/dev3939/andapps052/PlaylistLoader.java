/*
 * Track cache updates keyed by track URL; inside Playlist, the nested Playlist.PlaylistLoader
 * class shadows this name.
 */
package com.E.L.I.lab.dev3939.andapps052;

/** What a screen tells the cache about its tracks. AudioCacheService implements it. */
public interface PlaylistLoader {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }

    void updateProgress(String url, int progress);

    void setItemState(String url, CacheItem.CacheState state);

    void setItemFlag(String url, boolean flag);
}
