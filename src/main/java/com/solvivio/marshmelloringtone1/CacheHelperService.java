/*
 * Base class for the helper IntentServices. IntentService queues start intents onto one worker
 * thread and stops itself when the queue runs empty. Subclasses build their answers with reply(),
 * which echoes every extra from the start intent so the receiver can match an answer to its
 * request. They deliver the answers with send(), which reaches only receivers in this process.
 */
package com.solvivio.marshmelloringtone1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the downloader, loader, saver and updater share: each handles its start intents one at a
 * time off the main thread, stops itself when done, and answers AudioCacheService by local
 * broadcast with the start intent's extras.
 */
public abstract class CacheHelperService extends IntentService {
    /**
     * Set once by the subclass constructor; only the saver and the updater pass true.
     */
    private final boolean foreground;

    /**
     * A foreground helper is one started with startForegroundService: it calls startForeground at
     * once, on the "audio_cache" channel that AudioCacheService creates.
     */
    protected CacheHelperService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This must happen in onStartCommand, before the intent is queued. A service started with
        // startForegroundService has to call startForeground soon after it starts, and waiting for
        // onHandleIntent could be too late when earlier work is still queued.
        if (foreground) {
            // Every foreground helper uses this same notification id, so they share one
            // notification slot.
            startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        // The superclass call hands the intent to the worker thread, which later calls
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A reply to the start intent: the action, category DEFAULT and a copy of its extras.
     */
    protected final Intent reply(Intent start, String action) {
        final Intent local = new Intent(action);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the extras is why every reply carries FILENAME, FROM_URI and the other request
        // fields; replies such as PROGRESS add their own extras on top.
        local.putExtras(start);
        return local;
    }

    protected final void send(Intent local) {
        // LocalBroadcastManager delivers only within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
