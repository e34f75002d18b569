/*
 * A command-line driver written as a test. It replays a string of am-style start arguments against
 * the service under Robolectric and prints the new broadcasts after each intent. Parsing builds
 * one Intent at a time and sends the previous one when a new action word appears, so the last
 * intent is sent after the loop. The printed field keeps output from repeating across calls.
 */
package com.solvivio.marshmelloringtone1;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The start: runs AudioCacheService in Robolectric, its host here, and sends it the start intents
 * given in -Dintents, as `am startservice` takes them: an action, then `-e KEY VALUE` and
 * `--ez KEY true|false`; a bare name stands for "com.solvivio.marshmelloringtone1.AudioCache.action."
 * or ".extra." and that name. With -Dcache=NAME, NAME is set as the current cache file first.
 * Prints every AudioCache local broadcast with its extras, and at the end the cache file. Run only
 * when named:
 * mvn -q test -Dtest=AudioCacheStart -Dcache=NAME -Dintents="DOWNLOAD -e FROM_URI http://..."
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
    /**
     * Index of the next broadcast to print, so each broadcast is printed only once.
     */
    private int printed;

    @Test
    public void start() throws IOException {
        final Host host = new Host();
        final String cache = System.getProperty("cache", "");
        if (cache.length() > 0) {
            // The cache file is set and its work is run before parsing, so the intents act on that
            // file.
            host.service.setCurrentFile(cache, true);
            host.run();
        }
        print(host);
        // With no -Dintents, the split yields one empty word, which the loop skips, so nothing is
        // sent.
        final String[] words = System.getProperty("intents", "").trim().split("\\s+");
        Intent intent = null;
        for (int i = 0; i < words.length; i++) {
            if (words[i].equals("-e") || words[i].equals("--es")) {
                intent.putExtra(name("extra.", words[++i]), words[++i]);
            } else if (words[i].equals("--ez")) {
                intent.putExtra(name("extra.", words[++i]), Boolean.parseBoolean(words[++i]));
            } else if (words[i].length() > 0 && !words[i].equals("-a")) {
                // Any other word starts a new intent after sending the one being built; the first
                // time, that intent is null and send ignores it.
                send(host, intent);
                intent = new Intent(name("AudioCache.action.", words[i]));
            }
        }
        send(host, intent);
        final File file = RuntimeEnvironment.getApplication().getFileStreamPath(cache.length() > 0 ? cache : "-");
        if (file.exists()) {
            System.out.println("cache file " + cache + ":\n" + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
    }

    private static String name(String prefix, String word) {
        // A word containing a dot is taken as a full name. "DOWNLOAD" with the action prefix
        // becomes com.solvivio.marshmelloringtone1.AudioCache.action.DOWNLOAD, while a word like
        // x.y.Z stays as written.
        return word.contains(".") ? word : "com.solvivio.marshmelloringtone1." + prefix + word;
    }

    private void send(Host host, Intent intent) {
        if (intent != null) {
            System.out.println("> " + intent.getAction() + " " + intent.getExtras());
            host.start(intent);
            print(host);
        }
    }

    private void print(Host host) {
        // Continues from printed, so each call prints only broadcasts not yet shown.
        for (; printed < host.broadcasts.size(); printed++) {
            final Intent broadcast = host.broadcasts.get(printed);
            final StringBuilder line = new StringBuilder(broadcast.getAction());
            final Bundle extras = broadcast.getExtras();
            for (String key : extras.keySet()) {
                // Keys are shortened to the text after their last dot, so the FROM_URI extra
                // prints as FROM_URI=value.
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }
}
