/*
 * Tests the bound-client interface and AudioCacheMap's merge rules. The first test gets the
 * controller through onBind and checks that setters create items, that only state changes reach
 * the listener and are broadcast as STATUS_CHANGE, and that availability follows the pin. The
 * second test builds two maps by hand and checks that mergeFrom replaces items and deletes only
 * the files that replaced items no longer point at.
 */
package com.solvivio.marshmelloringtone1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solvivio.marshmelloringtone1.CacheItem.ItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsReadsAndHearsItems() {
        final Host host = new Host();
        // onBind returns a ServiceBinder whose service is cast here to the controller interface.
        final AudioCacheController controller = ((ServiceBinder<AudioCacheController>) host.service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        // In this test, the listener's first argument receives the item key.
        controller.setStateListener(new AudioCacheController.StateListener() {
            @Override
            public void onStateChanged(String fileName, ItemState state) {
                heard.add(fileName + " " + state);
            }
        });

        controller.setState("http://h/a.mp3", ItemState.DOWNLOADED);
        controller.setPinned("http://h/a.mp3", true);
        // Pin and progress changes do not notify, so these four calls produce only two listener
        // calls.
        controller.setProgress("http://h/a.mp3", 100);
        controller.setState("http://h/b.mp3", ItemState.ERROR);
        host.run();

        assertEquals(ItemState.DOWNLOADED, controller.getItem("http://h/a.mp3").state);
        assertEquals(100, controller.getItem("http://h/a.mp3").progress);
        // a is available because it is pinned. b has an item but no pin, so it is not available. c
        // was never set, so hasItem is false.
        assertTrue(controller.isAvailable("http://h/a.mp3"));
        assertTrue(controller.hasItem("http://h/b.mp3"));
        assertFalse(controller.isAvailable("http://h/b.mp3"));
        assertFalse(controller.hasItem("http://h/c.mp3"));
        assertEquals(Arrays.asList("http://h/a.mp3 DOWNLOADED", "http://h/b.mp3 ERROR"), heard);
        // Each state change also sends one STATUS_CHANGE broadcast. The last one carries b's key
        // in FILE and its state name in STATUS.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), host.actions());
        final Intent last = host.last("STATUS_CHANGE");
        assertEquals("http://h/b.mp3", last.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILE"));
        assertEquals("ERROR", last.getStringExtra("com.solvivio.marshmelloringtone1.extra.STATUS"));
    }

    @Test
    public void mapAddsOnStateAndMergeReplacesAndDeletes() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Records the key, path and result of each file that mergeFrom deletes.
        final AudioCacheMap loaded = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean success) {
                deleted.add(key + " " + path + " " + success);
            }
        });
        final File old = File.createTempFile("old", ".mp3");
        final File kept = File.createTempFile("kept", ".mp3");
        // setItemState creates a and b; only a is pinned, so only a is available.
        loaded.setItemState("a", ItemState.DOWNLOADED);
        loaded.setPath("a", old.getPath());
        loaded.setPinned("a", true);
        loaded.setItemState("b", ItemState.DOWNLOADED);
        loaded.setPath("b", kept.getPath());
        assertTrue(loaded.isAvailable("a"));
        assertFalse(loaded.isAvailable("b"));

        final AudioCacheMap live = new AudioCacheMap(null);
        live.setItemState("a", ItemState.QUEUED);
        // a moves to a new path built from its URI, so its old temp file must be deleted. b keeps
        // the same path, so its file stays.
        live.setPath("a", loaded.buildPath("http://h/a.mp3"));
        live.setItemState("b", ItemState.READY);
        live.setPath("b", kept.getPath());
        live.setItemState("c", ItemState.READY);
        // Merges live into loaded: live's items replace loaded's, and c, which only live holds, is
        // added.
        loaded.mergeFrom(live);

        assertEquals(ItemState.QUEUED, loaded.getItem("a").state);
        // a loses its pin because live's unpinned item replaced the whole entry.
        assertFalse(loaded.isAvailable("a"));
        assertEquals(ItemState.READY, loaded.getItem("b").state);
        assertTrue(loaded.hasItem("c"));
        assertFalse(old.exists());
        assertTrue(kept.exists());
        // Exactly one deletion is reported: a's old path, deleted successfully.
        assertEquals(Arrays.asList("a " + old.getPath() + " true"), deleted);
    }
}
