/*
 * Robolectric tests of the download path end to end against a local HTTP server. The service
 * starts FileDownloader, records results in the map and the cache file, and broadcasts each step.
 * The tests cover two downloads with autoplay, rejected and absent content, the already-cached and
 * overwrite cases, refusal when offline, deletion that finishes after the service is destroyed,
 * and recording a download in the file it was started for. Most tests also check that no
 * notification is left behind.
 */
package com.solvivio.marshmelloringtone1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solvivio.marshmelloringtone1.CacheItem.ItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Response bodies keyed by path. The map is concurrent because the server thread reads it
     * while a test replaces an entry.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private Host host;

    @Before
    public void setUp() throws Exception {
        served.put("/a.mp3", "first a".getBytes());
        served.put("/b.mp3", "b".getBytes());
        served.put("/page.html", "<html></html>".getBytes());
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = served.get(path);
            if (body == null) {
                // An unknown path gets a 404 with no body (-1), which FileDownloader turns into an
                // ERROR whose message begins "HTTP 404".
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The .html body is served as text/html with a charset parameter, and
                // failedDownloadsAnswerErrorWithTheKey expects that download to end in ERROR;
                // every other body is served as audio/mpeg.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Sending a fixed length lets FileDownloader report a real TOTAL_BYTES instead of
                // -1.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds a DOWNLOAD start with the full URL as FROM_URI; the assertions also use that URL as
     * the cache key.
     */
    private Intent download(String name, boolean overwrite) {
        return new Intent("com.solvivio.marshmelloringtone1.AudioCache.action.DOWNLOAD")
                .putExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI", base + name)
                .putExtra("com.solvivio.marshmelloringtone1.extra.OVERWRITE", overwrite);
    }

    /**
     * True if the notification manager holds any notification; a foreground helper's notification
     * must be gone once the helper finishes.
     */
    private boolean notificationShown() {
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return !shadowOf(manager).getAllNotifications().isEmpty();
    }

    private byte[] cached(String name) throws Exception {
        // Reads the cached file from the path the service recorded for that key.
        return Files.readAllBytes(new File(host.service.getPath(base + name)).toPath());
    }

    @Test
    public void downloadsTwoFilesAndPlays() throws Exception {
        // An immutable broadcast PendingIntent with action test.PLAY; once sent, it shows up among
        // the application's broadcast intents.
        final PendingIntent play = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download("/a.mp3", false)
                .putExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY", true)
                .putExtra("com.solvivio.marshmelloringtone1.extra.AUTOPLAY_INTENT", play));
        host.start(download("/b.mp3", false));

        for (String name : new String[] {"/a.mp3", "/b.mp3"}) {
            assertEquals(ItemState.DOWNLOADED, host.service.getItem(base + name).state);
            assertTrue(host.service.isAvailable(base + name));
            assertArrayEquals(served.get(name), cached(name));
        }
        // For each file, the expected order is two STATUS_CHANGE broadcasts, then DOWNLOADING, one
        // more STATUS_CHANGE, and DOWNLOADED. The list is compared exactly, a's broadcasts first
        // and then b's.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED",
                "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), host.actions());
        final Intent done = host.last("DOWNLOADED");
        // The last DOWNLOADED reply echoes FROM_URI and the TO_PATH the service chose, which must
        // match the path the service now reports.
        assertEquals(base + "/b.mp3", done.getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI"));
        assertEquals(host.service.getPath(base + "/b.mp3"), done.getStringExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH"));
        assertFalse(notificationShown());
        // The first broadcast on the application is the autoplay PendingIntent, sent after a's
        // download.
        assertEquals("test.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void failedDownloadsAnswerErrorWithTheKey() {
        // page.html fails on its rejected content type and missing.mp3 on its 404. Each must leave
        // an ERROR reply naming the key in FILE, a non-empty message, the ERROR state, and no
        // file.
        for (String name : new String[] {"/page.html", "/missing.mp3"}) {
            host.start(download(name, false));
            final Intent error = host.last("ERROR");
            assertEquals(base + name, error.getStringExtra("com.solvivio.marshmelloringtone1.extra.FILE"));
            assertTrue(error.getStringExtra("com.solvivio.marshmelloringtone1.extra.ERROR_MESSAGE").length() > 0);
            assertEquals(ItemState.ERROR, host.service.getItem(base + name).state);
            // The transfer writes into a .part file, so a failed download never creates the target
            // path.
            assertFalse(new File(host.service.getPath(base + name)).exists());
        }
        assertFalse(notificationShown());
    }

    @Test
    public void cachedFileAnswersAlreadyInCacheAndOverwriteFetchesAgain() throws Exception {
        host.start(download("/a.mp3", false));
        // Changing the served body shows whether a later request really fetches again.
        served.put("/a.mp3", "second a".getBytes());

        host.start(download("/a.mp3", false));
        // Without OVERWRITE the file is not fetched again, the last reply is ALREADY_IN_CACHE, and
        // the content stays "first a".
        assertEquals("ALREADY_IN_CACHE", host.actions().get(host.actions().size() - 1));
        assertFalse(notificationShown());
        assertEquals("first a", new String(cached("/a.mp3")));

        // With OVERWRITE the file is replaced by the new body and the item stays DOWNLOADED.
        host.start(download("/a.mp3", true));
        assertEquals("second a", new String(cached("/a.mp3")));
        assertEquals(ItemState.DOWNLOADED, host.service.getItem(base + "/a.mp3").state);
        assertFalse(notificationShown());
    }

    @Test
    public void offlineStartIsRefused() {
        // Removing the active network makes NetworkChecker report that the device is disconnected.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // startDownload returns false and starts no service at all, so no foreground notification
        // can appear.
        assertFalse(host.service.startDownload(base + "/a.mp3", false, false, null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(notificationShown());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsAlsoWhenTheServiceIsDestroyedMeanwhile() {
        host.start(download("/a.mp3", false));
        host.start(download("/b.mp3", false));
        final String path = host.service.getPath(base + "/a.mp3");
        final String pathB = host.service.getPath(base + "/b.mp3");
        // A DELETE start for a removes its file, unpins it and resets its state to READY; the
        // DELETED reply carries both FROM_URI and TO_PATH.
        host.start(new Intent("com.solvivio.marshmelloringtone1.AudioCache.action.DELETE")
                .putExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI", base + "/a.mp3"));

        assertFalse(new File(path).exists());
        assertFalse(host.service.isAvailable(base + "/a.mp3"));
        assertEquals(ItemState.READY, host.service.getItem(base + "/a.mp3").state);
        final Intent deleted = host.last("DELETED");
        assertEquals(base + "/a.mp3", deleted.getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH"));

        // deleteFile returns true. Destroying the service right afterwards must not lose the
        // delete: b's file is still removed and DELETED is still broadcast.
        assertTrue(host.service.deleteFile(base + "/b.mp3"));
        host.controller.destroy();
        host.run();
        assertFalse(new File(pathB).exists());
        assertEquals(pathB, host.last("DELETED").getStringExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH"));
    }

    @Test
    public void downloadIsRecordedInTheFileItStartedFor() throws Exception {
        // "first" becomes the current file and is loaded, the download is started while "first" is
        // current, and the service then switches to "second" before that work runs.
        host.service.setCurrentFile("first", true);
        host.run();
        assertTrue(host.service.startDownload(base + "/a.mp3", false, false, null));
        host.service.setCurrentFile("second", false);
        host.run();

        // Read straight from disk: a's item in "first" is DOWNLOADED, pinned, and points at the
        // downloaded bytes, while the current map, now "second", does not hold the key.
        final CacheItem item = AudioCacheMap.read(RuntimeEnvironment.getApplication(), "first").getItem(base + "/a.mp3");
        assertEquals(ItemState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertArrayEquals(served.get("/a.mp3"), Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(base + "/a.mp3", host.last("DOWNLOADED").getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI"));
        assertFalse(host.service.hasItem(base + "/a.mp3"));
        assertFalse(notificationShown());
    }
}
