// Stand-in for android-midi-lib's Tempo meta event (type 0x51) at tick 0.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;

public class Tempo extends MidiEvent {

    private int microsPerQuarter = 500000; // 120 bpm

    public Tempo() {
        super(0);
    }

    public void setBpm(float bpm) {
        // Rounds and clamps here; android-midi-lib truncates 60000000 / bpm without clamping.
        microsPerQuarter = (int) Math.max(1, Math.min(0xFFFFFF, Math.round(60000000.0 / bpm)));
    }

    @Override
    public MidiMessage toMessage() throws InvalidMidiDataException {
        byte[] data = {(byte) (microsPerQuarter >> 16), (byte) (microsPerQuarter >> 8), (byte) microsPerQuarter};
        return new MetaMessage(0x51, data, data.length);
    }
}
