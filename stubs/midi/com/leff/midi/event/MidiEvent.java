// Stand-in for android-midi-lib's MidiEvent: base of the events a MidiTrack accepts.
package com.leff.midi.event;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;

public abstract class MidiEvent {

    private final long tick;

    protected MidiEvent(long tick) {
        this.tick = tick;
    }

    public long getTick() {
        return tick;
    }

    /** The message written to the file for this event. */
    public abstract MidiMessage toMessage() throws InvalidMidiDataException;
}
