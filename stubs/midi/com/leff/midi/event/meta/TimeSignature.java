// Stand-in for android-midi-lib's TimeSignature meta event (type 0x58) at tick 0.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;

public class TimeSignature extends MidiEvent {

    private int numerator = 4;
    private int denominator = 4;
    private int meter = 24;
    private int division = 8;

    public TimeSignature() {
        super(0);
    }

    /** den is the note value (4 = quarter); the file stores its power of two. */
    public void setTimeSignature(int num, int den, int meter, int div) {
        numerator = num;
        denominator = den;
        this.meter = meter;
        division = div;
    }

    @Override
    public MidiMessage toMessage() throws InvalidMidiDataException {
        byte[] data = {(byte) numerator, (byte) Integer.numberOfTrailingZeros(denominator), (byte) meter, (byte) division};
        return new MetaMessage(0x58, data, data.length);
    }
}
