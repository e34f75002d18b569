/*
 * Runs in the background to load a saved cache file into memory and answers with exactly one local
 * broadcast. It sends FILE_NOT_FOUND before any read is tried, LOADED once the parsed map is
 * registered with the service, or ERROR if reading or parsing throws.
 */
package com.solvivio.marshmelloringtone1;

import android.content.Intent;

/**
 * Reads the cache file FILENAME and registers its map under that name. Every reply echoes
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheHelperService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");
        // Either the service's own not-found record or the file's absence answers at once, so no
        // read is attempted.
        if (AudioCacheService.isNotFound(this, fileName) || !getFileStreamPath(fileName).exists()) {
            send(reply(intent, "com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
            return;
        }
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            send(reply(intent, "com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.LOADED"));
        } catch (Exception e) {
            send(reply(intent, "com.solvivio.marshmelloringtone1.AudioCacheLoader.broadcast.ERROR"));
        }
    }
}
