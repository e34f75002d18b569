/*
 * Runs in a background worker to download a URL to a path and reports each step by local
 * broadcast. It sends DOWNLOADING once the response is accepted, PROGRESS after every chunk, and
 * finally DOWNLOADED, CANCELLED, or ERROR with a message. If the target already exists and
 * OVERWRITE is not set, it answers DOWNLOADED at once without any network request. onDestroy sets
 * the stop flag that the copy loop checks.
 */
package com.solvivio.marshmelloringtone1;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH. The transfer goes into a ".part" file beside TO_PATH, which
 * replaces TO_PATH only when it is complete, so a failed or stopped download leaves no partial
 * file there.
 */
public class FileDownloader extends CacheHelperService {
    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it in
     * the copy loop.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    public void onDestroy() {
        // This only stops the copy loop between reads; a read that is blocked on the network
        // finishes first.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final File target = new File(intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.TO_PATH"));
        // OVERWRITE defaults to false, so a plain request skips a file that is already present and
        // keeps its old content, as the overwrite test shows with "first a".
        if (!intent.getBooleanExtra("com.solvivio.marshmelloringtone1.extra.OVERWRITE", false) && target.exists()) {
            send(reply(intent, "com.solvivio.marshmelloringtone1.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }

        // For a target of a.mp3, the transfer goes to a.mp3.part in the same directory, so the
        // final renameTo stays within one directory.
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.solvivio.marshmelloringtone1.extra.ACCEPT_HEADER"));

            // getResponseCode sends the request. HttpURLConnection follows redirects by default,
            // so status is that of the final response.
            final int status = connection.getResponseCode();
            // Integer division keeps only the status class. Codes 200 through 299 pass; 404 gives
            // 4 and throws with a message like "HTTP 404 Not Found".
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> deny = intent.getStringArrayListExtra("com.solvivio.marshmelloringtone1.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before comparing, so "text/html; charset=utf-8" is checked as
            // "text/html". The comparison is case-sensitive, and a response without a Content-Type
            // always passes.
            if (type != null && deny != null && deny.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }

            send(reply(intent, "com.solvivio.marshmelloringtone1.FileDownloader.broadcast.DOWNLOADING"));
            // getContentLength returns -1 when the length is unknown or larger than an int can
            // hold, and that -1 is sent as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[65536];
                int count;
                // The stop flag is tested before each read, and the loop ends when read returns -1
                // at the end of the stream.
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // One broadcast is sent per chunk of up to 64 KiB, carrying the running byte
                    // count; for a 7-byte body that is a single PROGRESS with 7 of 7.
                    send(reply(intent, "com.solvivio.marshmelloringtone1.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.solvivio.marshmelloringtone1.extra.PROGRESS_BYTES", done)
                            .putExtra("com.solvivio.marshmelloringtone1.extra.TOTAL_BYTES", total));
                }
            }
            // This branch is also taken when the flag was set just as the stream ended, so even a
            // complete part file is dropped.
            if (stopped) {
                part.delete();
                send(reply(intent, "com.solvivio.marshmelloringtone1.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            // renameTo reports failure only through its boolean, so the failure is turned into an
            // IOException to reach the shared error path.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            send(reply(intent, "com.solvivio.marshmelloringtone1.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // Only the part file is deleted. The target is never touched on failure, so an earlier
            // copy survives.
            part.delete();
            send(reply(intent, "com.solvivio.marshmelloringtone1.FileDownloader.broadcast.ERROR")
                    .putExtra("com.solvivio.marshmelloringtone1.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Runs on every path, including the early CANCELLED return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
