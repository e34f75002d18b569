/*
 * A mutable record of one cached download. AudioCacheMap and its callers write its public fields
 * directly.
 */
package com.solvivio.marshmelloringtone1;

/**
 * One entry of an AudioCacheMap: the download URI that keys it, the file it is cached in, whether
 * it is pinned (kept in the cache), its state and its download progress.
 */
public class CacheItem {
    public enum ItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    /**
     * An empty string, never null, means there is no file yet; mergeFrom and getPath rely on this.
     */
    public String path = "";
    public boolean pinned;
    public ItemState state = ItemState.READY;
    /**
     * A percentage, held only in memory; AudioCacheMap's file format leaves it out.
     */
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item returned for a key the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
