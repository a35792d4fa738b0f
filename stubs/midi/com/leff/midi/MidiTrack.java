// Stand-in for android-midi-lib's MidiTrack: collects a track's events for MidiFile.
package com.leff.midi;

import com.leff.midi.event.MidiEvent;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

public class MidiTrack {

    final List<javax.sound.midi.MidiEvent> events = new ArrayList<>();

    public void insertEvent(MidiEvent event) {
        try {
            add(event.toMessage(), event.getTick());
        } catch (InvalidMidiDataException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
        try {
            add(new ShortMessage(ShortMessage.NOTE_ON, channel, pitch, velocity), tick);
            // Ends the note with a Note Off; android-midi-lib ends it with a Note On of velocity
            // 0.
            add(new ShortMessage(ShortMessage.NOTE_OFF, channel, pitch, 0), tick + duration);
        } catch (InvalidMidiDataException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void add(MidiMessage message, long tick) {
        events.add(new javax.sound.midi.MidiEvent(message, tick));
    }
}
