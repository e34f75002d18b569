/*
 * Declares everything a bound client can do with the cache through the service: read an item's
 * state, path and availability, change its state, progress and pin, and start downloads or
 * deletions of files keyed by download URI.
 */
package com.solvivio.marshmelloringtone1;

import android.app.PendingIntent;

import com.solvivio.marshmelloringtone1.CacheItem.ItemState;

/**
 * What a client bound to AudioCacheService reads and sets through the service.
 */
public interface AudioCacheController {

    interface StateListener {
        void onStateChanged(String fileName, ItemState state);
    }

    /**
     * Hears every item state change of the current map; null stops it.
     */
    void setStateListener(StateListener listener);

    void setProgress(String key, int percent);

    void setState(String key, ItemState state);

    void setPinned(String key, boolean pinned);

    boolean downloadFile(String fromKey);

    boolean deleteFile(String fromKey);

    /**
     * DownloadTest expects false when no network is connected, and in that case no helper service
     * is started.
     */
    boolean startDownload(String fromKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isAvailable(String key);

    String getPath(String key);
}
