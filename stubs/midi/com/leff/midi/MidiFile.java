// Stand-in for android-midi-lib's MidiFile: writes its tracks as a type 1 Standard MIDI File.
package com.leff.midi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

public class MidiFile {

    private final int resolution;
    private final ArrayList<MidiTrack> tracks;

    public MidiFile(int resolution, ArrayList<MidiTrack> tracks) {
        this.resolution = resolution;
        this.tracks = tracks;
    }

    public void writeToFile(File out) throws IOException {
        Sequence sequence;
        try {
            sequence = new Sequence(Sequence.PPQ, resolution);
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
        for (MidiTrack midiTrack : tracks) {
            Track track = sequence.createTrack();
            for (javax.sound.midi.MidiEvent event : midiTrack.events) {
                track.add(event);
            }
        }
        // Always type 1 here; android-midi-lib writes a single track as type 0.
        MidiSystem.write(sequence, 1, out);
    }
}
