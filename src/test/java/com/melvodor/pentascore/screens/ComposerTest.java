/*
 * Drives the composer screen as a user would, with taps, swipes, holds, keys and microphone tones
 * on the emulated Device. It reads private composer state such as the tempo dialog, the play flag
 * and the listener thread through ReflectionHelpers. The tests cover the tempo dialog and its
 * effect on note values, playing a two-page score, editing one note, page turning by swipe, and
 * pausing and closing the microphone listener. Screen coordinates have y growing downward from the
 * top of a 640-high screen.
 */
package com.melvodor.pentascore.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.badlogic.gdx.math.Rectangle;
import com.melvodor.pentascore.sound.ISoundGenerator;
import com.melvodor.pentascore.sound.MusicalNote;
import com.melvodor.pentascore.sound.Yin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ComposerTest extends ScreenTestBase {

    @Test
    public void tempoDialogSetsTheBpm() throws Exception {
        start();
        // The dialog lives in a private field, so it is read by reflection to check its state.
        BpmSelector selector = ReflectionHelpers.getField(composer(), "bpmSelector");
        tap(LIGHT);
        assertTrue(selector.isShowing() && selector.hasParent());
        device.swipe(515, 400, 515, 100); // the slider's knob to the top
        device.tap(568, 440); // Ok
        assertEquals("160 bpm", composer().msgLabel.getText().toString());
        // Both asserted values equal 60000 divided by the bpm, rounded down: 60000 / 160 = 375 and
        // 60000 / 109 = 550.
        assertEquals(375, composer().sleepTime);
        assertTrue(device.until(() -> !selector.hasParent(), 3));
        tap(LIGHT);
        // The slider is set directly instead of by swipe, so the chosen value is exact.
        selector.bpmSlider.setValue(21);
        device.tap(568, 440);
        assertEquals("109 bpm", composer().msgLabel.getText().toString());
        assertEquals(550, composer().sleepTime);
        // half a second is now a quarter note
        assertTrue(device.until(() -> !selector.hasParent(), 3));
        device.key(KeyEvent.KEYCODE_X);
        // At 109 bpm half a second is 0.5 × 109 / 60 ≈ 0.91 beats, which is still drawn with the
        // quarter-note region.
        assertEquals(composer().skin.getRegion("note_negra").getU(), notes().get(1).getU(), 0);
        // at 150 bpm half a second is exactly 1.25 beats, still a quarter note
        tap(LIGHT);
        selector.bpmSlider.setValue(38);
        device.tap(568, 440);
        assertTrue(device.until(() -> !selector.hasParent(), 3));
        device.key(KeyEvent.KEYCODE_X);
        // 150 bpm gives 0.5 × 150 / 60 = 1.25 beats, as the comment above says.
        assertEquals(composer().skin.getRegion("note_negra").getU(), notes().get(0).getU(), 0);
    }

    @Test
    public void playWritesAndPlaysTheScore() throws Exception {
        startWithTwoPages();
        ISoundGenerator speaker = game().getSoundGenerator();
        tap(PLAY);
        // The MIDI note numbers of the test scale. The score holds two pages of it, so the written
        // file lists it twice.
        List<Integer> scale = List.of(56, 61, 62, 65, 67, 69, 70, 72, 74, 76, 77, 79, 81, 83, 85, 86, 88, 89);
        List<Integer> twice = new ArrayList<>(scale);
        twice.addAll(scale);
        assertEquals(twice, RecordTest.midi());
        assertEquals(1, composer().currentPage);
        // Both the composer's play flag and the sound generator must report playing.
        assertTrue(playing() && speaker.isPlaying());
        // page 1 lasts 21 s, then page 2 shows until the play ends
        device.runFor(19.5f);
        assertEquals(1, composer().currentPage);
        assertTrue(device.until(() -> composer().currentPage == 2, 10));
        assertEquals(10, notes().size);
        // The composer's play flag clears by itself within 15 s more, and the speaker stops with
        // it.
        assertTrue(device.until(() -> !playing(), 15));
        assertFalse(speaker.isPlaying());
        // a second tap stops a play
        tap(PLAY);
        assertTrue(playing() && speaker.isPlaying());
        tap(PLAY);
        assertFalse(playing() || speaker.isPlaying());
    }

    boolean playing() {
        // Read by reflection because the play flag is private.
        return ReflectionHelpers.getField(composer(), "isPlaying");
    }

    @Test
    public void editANote() throws Exception {
        startWithTwoPages();
        device.swipe(400, 15, 600, 15);
        MusicalNote g3 = notes().get(0), a4 = notes().get(5), f6 = notes().get(17);
        hold(a4);
        // Holding a note swaps the main button row for the edit row, so the main table leaves the
        // stage.
        assertFalse(composer().table.hasParent()); // the edit row replaces the main row
        // The MIDI file is deleted so that the next read only shows what the edit wrote: one note,
        // 70, which is one semitone above A4 (69).
        RecordTest.midiFile().delete();
        tap(UP);
        assertEquals("B4b", a4.getOriginalNote());
        assertEquals(List.of(70), RecordTest.midi());
        tap(DOWN);
        assertEquals("A4", a4.getOriginalNote());
        tap(MUTE);
        // A muted note is drawn at alpha 0.25, and muting also brings back the main row.
        assertTrue(a4.isMuted() && a4.getColor().a == .25f && composer().table.hasParent());
        tap(PLAY);
        // With one note muted, the play writes 35 notes instead of the 36 of two full pages.
        assertEquals(35, RecordTest.midi().size());
        tap(PLAY);
        // the lowest and highest notes go no further
        hold(g3);
        tap(DOWN);
        tap(DOWN);
        // Two steps down leave G3 unchanged, so G3 is the lowest note.
        assertEquals("G3", g3.getOriginalNote());
        tap(BACK);
        assertTrue(composer().touchedNote == null && composer().table.hasParent());
        hold(f6);
        tap(UP);
        tap(UP);
        // Two steps up stop at F6#, the highest note.
        assertEquals("F6#", f6.getOriginalNote());
        tap(TRASH);
        assertFalse(notes().contains(f6, true));
        assertEquals(26, notes().size);
        // The note is removed, yet the page count stays at two.
        assertEquals(2, composer().pagesCount);
        device.swipe(600, 15, 400, 15);
        assertEquals(9, notes().size);
    }

    void hold(MusicalNote n) {
        Rectangle r = n.getBoundingRectangle();
        // Stage y grows upward, so the box centre is flipped against the 640 px height. 300 ms is
        // long enough to open the edit row.
        device.hold(r.x + r.width / 2, 640 - r.y - r.height / 2, 300);
    }

    @Test
    public void swipesTurnPagesAndF1LetsGoOfTheNote() throws Exception {
        startWithTwoPages();
        // The swipes go 140, 160 and 160 px along the top edge, and each of them turns the page.
        device.swipe(400, 15, 540, 15);
        assertEquals(2, composer().currentPage);
        device.swipe(400, 15, 560, 15);
        assertEquals(1, composer().currentPage);
        device.swipe(600, 15, 440, 15);
        assertEquals(2, composer().currentPage);
        // a tap under 100 ms opens no edit row, but the note it took stops the swipes
        MusicalNote n = notes().get(0);
        Rectangle r = n.getBoundingRectangle();
        device.tap(r.x + r.width / 2, 640 - r.y - r.height / 2);
        assertSame(n, composer().touchedNote);
        assertTrue(composer().table.hasParent());
        // While a note is taken, even a 200 px swipe leaves the page where it is.
        device.swipe(400, 15, 600, 15);
        assertEquals(2, composer().currentPage);
        // F1 releases the taken note, after which the same swipe turns the page again.
        device.key(KeyEvent.KEYCODE_F1);
        assertNull(composer().touchedNote);
        device.swipe(400, 15, 600, 15);
        assertEquals(1, composer().currentPage);
    }

    @Test
    public void pauseStopsTheMicrophoneAndClosingEndsTheListener() throws Exception {
        start();
        device.pause();
        // Pausing the app stops the microphone, and resuming starts it again.
        assertFalse(Yin.isRecording());
        device.resume();
        assertTrue(Yin.isRecording());
        tap(RECORD);
        // One second of a 440 Hz tone while recording yields exactly one note.
        device.mic(tone(440, 1));
        assertTrue(device.until(() -> notes().size == 1, 5));
        // The private listener thread is captured before the device stops, so that its end can be
        // awaited.
        Thread listener = ReflectionHelpers.getField(composer(), "hilo");
        device.stop();
        // Cleared once stopped, so the device is not used again after this point.
        device = null;
        listener.join(3000);
        // The thread must end within 3 s of the app closing.
        assertFalse(listener.isAlive());
    }
}
