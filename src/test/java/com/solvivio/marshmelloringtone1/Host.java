package com.solvivio.marshmelloringtone1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays Android's part for the tests and AudioCacheStart: creates AudioCacheService, hands it start
 * intents, creates and starts each service that is started, idles the main looper until nothing
 * moves, and records every AudioCache local broadcast.
 */
final class Host extends BroadcastReceiver {
    /**
     * Suffixes appended to the AudioCache broadcast prefix to form the actions; actions() and
     * last() reduce full actions back to these names.
     */
    static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Services started during run(); they are kept for the whole test so each pass can check
     * whether any has not yet stopped itself.
     */
    private final List<Service> helpers = new ArrayList<>();
    /**
     * One counter for the tested service and all helpers, pre-incremented so the first start id is
     * 1 and no two starts share an id.
     */
    private int startId;

    Host() {
        // The support library's singleton outlives Robolectric's application from test to test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        final IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction("com.solvivio.marshmelloringtone1.AudioCache.broadcast." + name);
        }
        // A filter that lists the default category also matches intents that carry it; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        // Created only once, so onCreate runs a single time however often start() is called.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
    }

    /**
     * The AudioCache broadcasts seen, by their short action names.
     */
    List<String> actions() {
        final List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, an action ending in ".broadcast.SAVED" is cut after its last dot,
            // giving "SAVED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * Scans every broadcast so the latest match wins; returns null when none matches.
     */
    Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + name)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Sends AudioCacheService a start intent, as Android does, and runs what follows.
     */
    void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        run();
    }

    /**
     * Until nothing has moved for 300 ms (20 s at most): idles the main looper, and creates and
     * starts each service that was started; busy while a helper or an AsyncTask still works.
     */
    @SuppressWarnings("unchecked")
    void run() {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        final long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        // Ends once 300 ms pass with no activity, or silently at the 20 s deadline, even if work
        // remains.
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < deadline) {
            // Sampled before idle() drains the looper, so queued messages still count this pass as
            // busy.
            boolean busy = !looper.isIdle() || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            looper.idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                try {
                    final Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                    // Each queued service is created and started at once; its own starts are
                    // picked up on this or a later pass.
                    helpers.add(Robolectric.buildService(type, next).create().startCommand(0, ++startId).get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            for (Service helper : helpers) {
                // A helper that has not called stopSelf keeps resetting the quiet timer.
                busy |= !shadowOf(helper).isStoppedBySelf();
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            try {
                // Gives background threads time to post results before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
