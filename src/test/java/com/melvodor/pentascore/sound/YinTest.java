/*
 * Feeds Yin a synthetic stream and checks the pitch callbacks that processStream makes. The stream
 * is 8192 samples of a 440 Hz sine, then silence, ending after 12288 samples. The anonymous stream
 * fills buffers from the shared pos counter and reports recording through the recording field.
 * Resetting _instance lets createInstance build an instance around this stream.
 */
package com.melvodor.pentascore.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class YinTest {
    static final int TONE = 8192, ALL = 12288; // 440 Hz, then silence, then the end (-1)

    int pos;
    boolean recording = true;

    @Test
    public void pitchesOfTheStream() throws Exception {
        ReflectionHelpers.setStaticField(Yin.class, "_instance", null);
        Yin.createInstance(22050, new IAudioFloatInputStream() {
            public void stopRecoding() { recording = false; }
            public void resumeRecoding() { recording = true; }
            public boolean isRecording() { return recording; }
            public int read(float[] b, int off, int len) {
                // Returning -1 once pos reaches ALL ends processing; otherwise the whole requested
                // length is filled.
                if (pos >= ALL) return -1;
                for (int i = off; i < off + len; i++, pos++) {
                    b[i] = pos < TONE ? (float) (0.5 * Math.sin(2 * Math.PI * 440 * pos / 22050)) : 0;
                }
                return len;
            }
        });
        assertTrue(Yin.isRecording());
        List<float[]> got = new ArrayList<>();
        Yin.processStream((time, pitch) -> got.add(new float[] {time, pitch}));
        // One frame of 1024 samples every 512; time is the frame's end in seconds
        assertEquals((ALL - 1024) / 512 + 1, got.size());
        for (float[] p : got) {
            int end = Math.round(p[0] * 22050);
            // Frames ending by sample 8192 must read 440 within 1%, and frames starting at or
            // after 8192 must give -1; frames spanning the edge are not checked.
            if (end <= TONE) assertEquals(440, p[1], 4.4);
            if (end - 1024 >= TONE) assertEquals(-1, p[1], 0);
        }
        // The first frame ends at 1024 / 22050 ≈ 0.0464 s.
        assertEquals(1024 / 22050f, got.get(0)[0], 1e-6);

        // stop() ends processing at once and the stream stops recording
        pos = 0;
        got.clear();
        Yin.processStream((time, pitch) -> {
            got.add(null);
            Yin.stop();
        });
        assertEquals(1, got.size());
        assertFalse(Yin.isRecording());
        // While the stream is stopped, a further processStream call makes no callback.
        Yin.processStream((time, pitch) -> got.add(null));
        assertEquals(1, got.size());
    }
}
