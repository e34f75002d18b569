/*
 * Robolectric tests of how cache files move between disk and the service. They cover saving and
 * reloading, a file that was never written, merging an old file into the live map, a load waiting
 * for a save in flight, and a change made during a save being saved next time. Each test drives
 * the service through a Host and checks the recorded broadcast actions and what the files hold.
 */
package com.solvivio.marshmelloringtone1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.solvivio.marshmelloringtone1.CacheItem.ItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /**
     * Builds a service action carrying FILENAME. An empty name is passed where the current file is
     * meant, and the SAVED reply in savesAndLoadsTwoItems then reports "two".
     */
    private static Intent action(String name, String fileName) {
        return new Intent("com.solvivio.marshmelloringtone1.AudioCache.action." + name)
                .putExtra("com.solvivio.marshmelloringtone1.extra.FILENAME", fileName);
    }

    @Test
    public void savesAndLoadsTwoItems() {
        host.service.setCurrentFile("two", true);
        host.service.setState("a", ItemState.DOWNLOADED);
        host.service.setPinned("a", true);
        host.service.setState("b", ItemState.ERROR);
        // The empty FILENAME still saves the current file, "two", and the reply names that file.
        host.start(action("SAVE_CACHE", ""));
        assertEquals("two", host.last("SAVED").getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME"));

        // Clearing the registered map means the next setCurrentFile has to read "two" from disk,
        // which ends in a LOADED broadcast.
        AudioCacheService.registerCache("two", null);
        host.service.setCurrentFile("two", true);
        host.run();

        assertEquals("LOADED", host.actions().get(host.actions().size() - 1));
        // Availability survives the round trip because the pin is written to the file; b's ERROR
        // state survives too.
        assertTrue(host.service.isAvailable("a"));
        assertEquals(ItemState.ERROR, host.service.getItem("b").state);
    }

    @Test
    public void missingFileAnswersError() {
        // A file that was never written ends in a single ERROR broadcast.
        host.start(action("LOAD_CACHE", "missing"));
        assertEquals(Arrays.asList("ERROR"), host.actions());
    }

    @Test
    public void mergeAndDeleteTakesInTheOldFile() throws Exception {
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setItemState("old", ItemState.DOWNLOADED);
        // Writes a one-item file directly, without going through the service.
        old.write(app, "old-file");
        host.service.setState("live", ItemState.READY);

        // The loader is started directly with MERGE_AND_DELETE. Afterwards both the old and the
        // live keys are in the service's map, the old file is gone and recorded as not found, and
        // the LOADED reply still names the file.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra("com.solvivio.marshmelloringtone1.extra.FILENAME", "old-file")
                .putExtra("com.solvivio.marshmelloringtone1.extra.MERGE_AND_DELETE", true));
        host.run();

        assertTrue(host.service.hasItem("old"));
        assertTrue(host.service.hasItem("live"));
        assertFalse(app.getFileStreamPath("old-file").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old-file"));
        assertEquals("old-file", host.last("LOADED").getStringExtra("com.solvivio.marshmelloringtone1.extra.FILENAME"));
    }

    @Test
    public void loadWaitsForTheSaveInFlight() {
        host.service.setCurrentFile("busy", true);
        host.run();
        host.service.setState("a", ItemState.READY);
        // Calling onStartCommand directly with distinct start ids queues a save and then a load of
        // the same file. Only the saver is started at first, so the load has to wait.
        host.service.onStartCommand(action("SAVE_CACHE", "busy"), 0, 101);
        host.service.onStartCommand(action("LOAD_CACHE", "busy"), 0, 102);
        final List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

        host.run();
        final int saved = host.actions().lastIndexOf("SAVED");
        // LOADED must come after the last SAVED, which shows the load ran after the write finished
        // and not alongside it.
        assertTrue(saved >= 0 && host.actions().lastIndexOf("LOADED") > saved);
    }

    @Test
    public void changeWhileASaveIsInFlightIsSavedNextTime() throws Exception {
        host.service.setCurrentFile("f", true);
        host.run();
        host.service.setState("a", ItemState.READY);
        host.service.onStartCommand(action("SAVE_CACHE", ""), 0, 103);
        // Runs the saver synchronously on the started intent, so that save is complete before b is
        // added.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        host.service.setState("b", ItemState.READY);
        host.run();

        // ONLY_IF_CHANGED must still save here because b was added after the last save, and the
        // file read back holds b.
        host.start(action("SAVE_CACHE", "").putExtra("com.solvivio.marshmelloringtone1.extra.ONLY_IF_CHANGED", true));
        assertTrue(AudioCacheMap.read(app, "f").hasItem("b"));
    }
}
