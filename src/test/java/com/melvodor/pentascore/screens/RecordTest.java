/*
 * Checks, through Device, what recording and the scale key leave on the composer's score. The
 * first test feeds a tone sequence to the microphone between two Record taps. It then reads the
 * current page's notes by reflection, inspects their sprites through is and has, and reads the
 * pitches that Play writes to a MIDI file through midi. The second test fills more than one page,
 * then checks the page count, the note positions, the length sprites, and that a restored full
 * page continues on a new page.
 */
package com.melvodor.pentascore.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.melvodor.pentascore.Utils;
import com.melvodor.pentascore.sound.MusicalNote;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class RecordTest extends ScreenTestBase {

    @Test
    public void recordWritesTheHeardNotes() throws Exception {
        start();
        tap(RECORD);
        Image light = ReflectionHelpers.getField(composer(), "light");
        // Each wait renders frames for up to 3 s, and the tones are fed only after the light has
        // been seen green and then grey.
        assertTrue(device.until(() -> light.getDrawable() == composer().skin.getDrawable("circle_green"), 3));
        assertTrue(device.until(() -> light.getDrawable() == composer().skin.getDrawable("circle_grey"), 3));
        // A5 after the longer A4 and E5 after the shorter E4 are octave jumps; B6 is above the staves
        device.mic(join(tone(440, 1), tone(880, .5f), new short[6000], tone(277.2f, 1), new short[6000],
                tone(466.2f, 1), tone(329.6f, .5f), tone(659.3f, 1), tone(196, 2), tone(1976, .8f), tone(440, 5)));
        // The audio before the final A4 lasts about 8.34 s, since each 6000-sample gap is
        // 6000/22050 ≈ 0.27 s. After 9.5 s the 5 s A4 has sounded for only about 1.2 s.
        device.runFor(9.5f);
        // Five of the ten tones remain: A5, E4, B6 and the still-sounding last A4 are absent.
        assertEquals("[A4, C4#, B4b, E5, G3]", notes().toString());
        // the last A4 still sounds when recording stops
        tap(RECORD);
        device.runFor(1);
        MusicalNote a4 = notes().get(0), c4 = notes().get(1), b4 = notes().get(2), g3 = notes().get(4);
        // a note closed by the next one keeps its own frequency
        assertEquals(440, a4.getFrequency(), 0);
        assertEquals(196, g3.getFrequency(), 0);
        // A4 lasted 1 s and G3 lasted 2 s, which gives the negra and blanca sprites.
        assertTrue(is(a4, "note_negra") && is(g3, "note_blanca"));
        assertEquals(0, a4.getPalitos().size);
        assertTrue(has(c4, "sostenido") && has(c4, "palito") && has(b4, "bemol"));
        assertEquals(2, g3.getPalitos().size);
        // the page shown is the page kept: Play plays it
        String shown = notes().toString();
        // Play is tapped twice, and the page must come through unchanged.
        tap(PLAY);
        tap(PLAY);
        assertEquals(shown, notes().toString());
        // These are the MIDI numbers of A4, C#4, Bb4, E5 and G3 (A4 = 69). Five entries show that
        // the A4 still sounding at stop is not on the played page.
        assertEquals(List.of(69, 61, 70, 76, 55), midi());
    }

    @Test
    public void fullStavesStartANewPage() throws Exception {
        // Two presses of X give 36 notes, split 26 on page 1 and 10 on page 2.
        startWithTwoPages();
        assertEquals("2/2", composer().currentPage + "/" + composer().pagesCount);
        assertEquals(10, notes().size);
        // A rightward swipe near the top edge turns back to page 1.
        device.swipe(400, 15, 600, 15);
        assertEquals(26, notes().size);
        // The first 12 notes lie in the y band 380–610 and the other 14 lie outside it.
        for (int i = 0; i < 26; i++) {
            float y = notes().get(i).getY();
            assertEquals(i < 12, y >= 380 && y <= 610);
        }
        // lengths at 60 bpm: 2.5 s, 1.5 s (dotted), 0.5 s
        assertTrue(is(notes().get(0), "note_blanca_punto") && has(notes().get(6), "punto"));
        assertTrue(is(notes().get(6), "note_negra_punto") && is(notes().get(1), "note_corchea"));
        // a restored project whose last page is full goes on on a new page
        Utils.saveProject("full", notes());
        game().restoreProject("full");
        device.key(KeyEvent.KEYCODE_X);
        assertEquals("2/2", composer().currentPage + "/" + composer().pagesCount);
        assertEquals(18, notes().size);
    }

    /**
     * Two regions count as the same image when they share the texture and the U and V of their
     * corner; sizes are not compared.
     */
    boolean is(TextureRegion sprite, String region) {
        TextureRegion r = composer().skin.getRegion(region);
        return sprite.getTexture() == r.getTexture() && sprite.getU() == r.getU() && sprite.getV() == r.getV();
    }

    boolean has(MusicalNote note, String region) {
        // Returns false for a note with no palitos sprites.
        for (Sprite s : note.getPalitos()) if (is(s, region)) return true;
        return false;
    }

    static File midiFile() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/pentascore/tempfile1234_pentascore.midi.midi");
    }

    /** The pitches of the MIDI file that playing writes. */
    static List<Integer> midi() throws Exception {
        List<Integer> pitches = new ArrayList<>();
        for (Track t : MidiSystem.getSequence(midiFile()).getTracks()) {
            for (int i = 0; i < t.size(); i++) {
                // MIDI treats NOTE_ON with velocity 0 as a note-off, so only positive velocities
                // count; pitches come in track order, then event order.
                if (t.get(i).getMessage() instanceof ShortMessage m && m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) {
                    pitches.add(m.getData1());
                }
            }
        }
        return pitches;
    }

    /**
     * Each part is appended with one array copy, so samples keep argument order; empty parts add
     * nothing, and no parts give an empty array.
     */
    static short[] join(short[]... parts) {
        short[] all = new short[0];
        for (short[] p : parts) {
            int n = all.length;
            all = Arrays.copyOf(all, n + p.length);
            System.arraycopy(p, 0, all, n, p.length);
        }
        return all;
    }
}
