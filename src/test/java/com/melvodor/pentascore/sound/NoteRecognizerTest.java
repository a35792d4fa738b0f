package com.melvodor.pentascore.sound;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoteRecognizerTest {

    private static void check(float hz, String note, double deviation) {
        NoteRecognizer.ComparisonResult r = NoteRecognizer.identifyNote(hz);
        assertEquals(note, r.note == null ? null : r.note.getString(r.note.getCode()));
        assertEquals(deviation, r.deviation, 0.011);
    }

    @Test
    public void nearestNoteAndDeviation() {
        check(445, "A4 ", 38.17); // the code's worked example
        // Just above and below the window borders (scale indices 6, 13, 20)
        check(278, "C4 #", 9.70);
        check(276, "C4 #", -15.38);
        check(416, "G4 #", 5.67);
        check(623, "E5 b", 3.78);
        // The ends take the scale limits 174.6 and 2093 as neighbours, not halved
        check(190, "G3 ", -28.04);
        check(174.6f, "G3 ", -100);
        check(2000, "B6 ", 20.51);
        check(2093, "B6 ", 100);
        // on the inner side of the ends, the half gap to the next note
        check(200, "G3 ", 68.38);
        check(1960, "B6 ", -28.83);
        check(174.5f, null, Double.MAX_VALUE);
        check(2094, null, Double.MAX_VALUE);
    }
}
