// Stand-in for Android's JET synthesizer (a device, not rebuilt): a Robolectric shadow of JetPlayer for
// the tests and the start, registered in src/test/resources/robolectric.properties. It plays nothing;
// it only answers from its input as JetPlayer would.
package com.dorvora.stubs;

import android.media.JetPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Implements(JetPlayer.class)
public class ShadowJetPlayer {
    private static final byte[] JET_HEADER = "JET ".getBytes(StandardCharsets.US_ASCII);
    private boolean loaded;
    private boolean queued;

    /** Loads only a readable file that begins with the JET header. */
    @Implementation
    protected boolean loadJetFile(String path) {
        byte[] head = new byte[JET_HEADER.length];
        try (InputStream in = new FileInputStream(path)) {
            loaded = in.readNBytes(head, 0, head.length) == head.length && Arrays.equals(head, JET_HEADER);
        } catch (IOException e) {
            loaded = false;
        }
        queued = false;
        return loaded;
    }

    @Implementation
    protected boolean queueJetSegment(int segmentNum, int libNum, int repeatCount, int transpose,
                                      int muteFlags, byte userID) {
        // Every argument is ignored and any segment queues once a file has loaded, whereas
        // JetPlayer queues the segment named.
        queued = loaded;
        return queued;
    }

    @Implementation
    protected boolean play() {
        // No sound is made, unlike JetPlayer's play.
        return queued;
    }
}
