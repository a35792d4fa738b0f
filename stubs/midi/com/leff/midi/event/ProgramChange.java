// Stand-in for android-midi-lib's ProgramChange event (status 0xC0).
package com.leff.midi.event;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

public class ProgramChange extends MidiEvent {

    private final int channel;
    private final int program;

    public ProgramChange(long tick, int channel, int program) {
        super(tick);
        this.channel = channel;
        this.program = program;
    }

    @Override
    public MidiMessage toMessage() throws InvalidMidiDataException {
        return new ShortMessage(ShortMessage.PROGRAM_CHANGE, channel, program, 0);
    }
}
