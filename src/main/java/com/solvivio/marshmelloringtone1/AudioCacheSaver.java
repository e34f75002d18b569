/*
 * Runs in the foreground to write the in-memory map registered under a file name to app storage.
 * It answers SAVED, ERROR on an IOException, or CANCELLED when no map is registered under that
 * name, in which case nothing is written.
 */
package com.solvivio.marshmelloringtone1;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app-private file of that name. Every reply
 * carries FILENAME.
 */
public class AudioCacheSaver extends CacheHelperService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            send(reply(intent, "com.solvivio.marshmelloringtone1.AudioCacheSaver.broadcast.CANCELLED"));
        } else {
            try {
                cache.write(this, fileName);
                send(reply(intent, "com.solvivio.marshmelloringtone1.AudioCacheSaver.broadcast.SAVED"));
            } catch (IOException e) {
                send(reply(intent, "com.solvivio.marshmelloringtone1.AudioCacheSaver.broadcast.ERROR"));
            }
        }
        // Runs after every outcome and removes the notification that onStartCommand put up;
        // passing true removes it.
        stopForeground(true);
    }
}
