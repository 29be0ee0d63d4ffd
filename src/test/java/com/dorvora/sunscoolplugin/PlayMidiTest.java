/*
 * Tests PlayMidi's two sources: an http link, downloaded from a JDK HttpServer bound to loopback
 * on a free port, and a path to a file already on external storage. Playback is answered by
 * ShadowJetPlayer, which loads only files starting with the JET header. Failures are read from the
 * latest alert dialog's message.
 */
package com.dorvora.sunscoolplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayMidiTest {
    /**
     * ISO_8859_1 turns each character into one byte, so the four-byte header comes first and the
     * rest is filler that the stubbed player never reads.
     */
    private static final byte[] JET = "JET \0\0\0\u0018segments".getBytes(StandardCharsets.ISO_8859_1);
    private KeybP keyb;
    private HttpServer server;

    @Before
    public void start() throws Exception {
        keyb = ((OverrideUnityActivity) StartExample.launch()).keyb;
        // Port 0 lets the system pick a free port, read back in serve; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Serves the bytes at the path on this machine, and gives their link. */
    private String serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The status and exact length must be sent before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private boolean play(String link) {
        // Only the link varies; the other arguments are the same in every test.
        return keyb.PlayMidi(link, 0, -1, 0, 0, 0);
    }

    private static String lastAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aJetFileIsDownloadedToTheJetFolderAndPlayed() throws IOException {
        assertTrue(play(serve("/song.jet", JET)));
        // The download is expected under Jet/ on external storage, keeping the file name from the
        // link.
        File saved = new File(Environment.getExternalStorageDirectory(), "Jet/song.jet");
        assertArrayEquals(JET, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aDownloadThatIsNotJetIsNotPlayed() {
        assertFalse(play(serve("/notes.txt", "plain text".getBytes(StandardCharsets.US_ASCII))));
        // The text lacks the JET header, so loading fails and the plug-in shows this alert instead
        // of playing.
        assertEquals("loadJetFile not loaded!", lastAlert());
    }

    @Test
    public void aLinkThatIsNoUrlIsPlayedAsALocalPathIfTheFileIsThere() throws IOException {
        File local = new File(Environment.getExternalStorageDirectory(), "local.jet");
        Files.write(local.toPath(), JET);
        assertTrue(play(local.getPath()));

        // A relative path that does not exist gives false and an alert naming the path.
        assertFalse(play("no/such/song.jet"));
        assertEquals("Путь no/such/song.jet не найден!", lastAlert());
    }
}
