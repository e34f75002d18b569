/*
 * Runs in the foreground to record a finished download in one particular cache file. It uses the
 * map registered for that file if one is in memory, and otherwise reads the file or starts an
 * empty map. It then marks the key pinned and DOWNLOADED at the given path and writes the file.
 */
package com.solvivio.marshmelloringtone1;

import android.content.Intent;

import com.solvivio.marshmelloringtone1.CacheItem.ItemState;

/**
 * Records a finished download (KEY, PATH) as DOWNLOADED and pinned in the cache file
 * AUDIO_CACHE_FILENAME that it was started for, and writes that file.
 */
public class AudioCacheUpdater extends CacheHelperService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.KEY");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // When no map is registered, the file is read from disk, or an empty map is used
                // if the file is absent. So the record lands in the file the download was started
                // for even after the service has switched to another file, as
                // downloadIsRecordedInTheFileItStartedFor checks.
                cache = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            }
            cache.setPath(key, intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.PATH"));
            cache.setPinned(key, true);
            // State is set last, so a state listener already sees the new path and pin.
            cache.setItemState(key, ItemState.DOWNLOADED);
            cache.write(this, fileName);
            send(reply(intent, "com.solvivio.marshmelloringtone1.AudioCacheUpdater.broadcast.SAVED"));
        } catch (Exception e) {
            send(reply(intent, "com.solvivio.marshmelloringtone1.AudioCacheUpdater.broadcast.ERROR"));
        }
        stopForeground(true);
    }
}
