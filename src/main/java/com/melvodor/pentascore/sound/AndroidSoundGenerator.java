/*
 * Turns a list of MusicalNote objects into a MIDI file in a folder on external storage, and plays
 * such files back with MediaPlayer. createAudio maps each note's name to a MIDI number through a
 * fixed table and converts its milliseconds to ticks. It lays the notes end to end on one track,
 * next to a tempo and time-signature track. startPlaying and deleteAudioFile expect the returned
 * file name, relative to that folder. At most one MediaPlayer is held at a time.
 */
package com.melvodor.pentascore.sound;

import android.media.MediaPlayer;
import android.os.Environment;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.TimeSignature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AndroidSoundGenerator implements ISoundGenerator {

    MediaPlayer mPlayer;
    private ArrayMap<String, Integer> midiNotes;
    private String baseFolder;

    public AndroidSoundGenerator(){
        midiNotes = new ArrayMap<String, Integer>();
        // Every file is read and written relative to this path, which ends with a slash.
        baseFolder = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM+"/pentascore/";
        ensureDirectoryExist();
        setMidiNotes();
    }
    private void ensureDirectoryExist(){
        //create on first use, all later used should be ready.
        File folder = new File(baseFolder);
        // mkdir creates only the last folder, so its parents must already exist.
        if(!folder.exists())
            folder.mkdir();
    }

    /**
     * Keys must match MusicalNote.getOriginalNote exactly: a letter, an octave digit, then "#" or
     * "b", covering G3 to F6#.
     */
    private void setMidiNotes(){
        midiNotes.put("G3",55);    //	f=196.0
        midiNotes.put("G3#",56);    //	f=207.7
        midiNotes.put("A3",57);    //	f=220.0
        midiNotes.put("B3b",58);    //	f=233.1
        midiNotes.put("B3",59);    //	f=246.9
        midiNotes.put("C4",60);    //	f=261.6
        midiNotes.put("C4#",61);    //	f=277.2
        midiNotes.put("D4",62);    //	f=293.7
        midiNotes.put("E4b",63);    //	f=311.1
        midiNotes.put("E4",64);    //	f=329.6
        midiNotes.put("F4",65);    //	f=349.2
        midiNotes.put("F4#",66);    //	f=370
        midiNotes.put("G4",67);    //	f=392
        midiNotes.put("G4#",68);    //	f=415.3
        midiNotes.put("A4",69);    //	f=440
        midiNotes.put("B4b",70);    //	f=466.2
        midiNotes.put("B4",71);    //	f=493.9
        midiNotes.put("C5",72);    //	f=523.3
        midiNotes.put("C5#",73);    //	f=554.4
        midiNotes.put("D5",74);    //	f=587.3
        midiNotes.put("E5b",75);    //	f=622.3
        midiNotes.put("E5",76);    //	f=659.3
        midiNotes.put("F5",77);    //	f=698.5
        midiNotes.put("F5#",78);    //	f=740
        midiNotes.put("G5",79);    //	f=784
        midiNotes.put("G5#",80);    //	f=830.6
        midiNotes.put("A5",81);    //	f=880
        midiNotes.put("B5b",82);    //	f=932.3
        midiNotes.put("B5",83);    //	f=987.8
        midiNotes.put("C6",84);    //	f=1046.5
        midiNotes.put("C6#",85);    //	f=1109
        midiNotes.put("D6",86);    //	f=1175
        midiNotes.put("E6b",87);    //	f=1245
        midiNotes.put("E6",88);    //	f=1319
        midiNotes.put("F6",89);    //	f=1397
        midiNotes.put("F6#",90);    //	f=1480
    }

    /**
     * Ticks are ms × BPM × ppq / 60000 with integer truncation. 500 ms at 120 BPM and ppq 1000
     * gives 500×120×1000/60000 = 1000 ticks, which is one beat.
     */
    private long ms2Ticks(int ms, int BPM, int ppq)
    {
        return ms * BPM * ppq / 60000;
    }

    @Override
    public String createAudio(Array<MusicalNote> notes, int bpm) {
        return createAudio(notes, bpm, "tempfile1234_pentascore.midi");
    }

    @Override
    public String createAudio(Array<MusicalNote> notes, int bpm, String projectName){


        String filename = projectName+".midi";
        MidiTrack tempoTrack = new MidiTrack();
        MidiTrack noteTrack = new MidiTrack();
        TimeSignature ts = new TimeSignature();
        // Sets 4/4 time. The tempo track holds only this and the tempo.
        ts.setTimeSignature(4, 4, 24, 8);

        Tempo tempo = new Tempo();
        tempo.setBpm(bpm);

        tempoTrack.insertEvent(ts);
        tempoTrack.insertEvent(tempo);
        //instrument
        ProgramChange pch = new ProgramChange(0,0,40);
        noteTrack.insertEvent(pch);
        //insert notes
        long acumTicks = 0;
        for(MusicalNote note: notes){
            try {
                // This 1000 must match the MidiFile resolution below, or every duration is scaled
                // wrongly.
                long ticks = ms2Ticks(note.getDurationMS(), bpm, 1000);
                Gdx.app.log("PentaScore", "Adding note to midi file: " + (int) note.getFrequency() + " " + note.getOriginalNote() + " " + note.getDurationMS() + " Ticks: " + ticks);
                // An unknown name unboxes null and throws, so the note is dropped and its time
                // is left silent.
                acumTicks += ticks;
                noteTrack.insertNote(0, midiNotes.get(note.getOriginalNote()), 127, acumTicks - ticks, ticks);
            }catch(Exception e){
                //nothing to add here
            }
        }

        ArrayList<MidiTrack> tracks = new ArrayList<MidiTrack>();
        tracks.add(tempoTrack);
        tracks.add(noteTrack);
        // Resolution is 1000 ticks per quarter note, the same ppq that ms2Ticks uses.
        MidiFile midi = new MidiFile(1000, tracks);



        File output = new File(baseFolder+filename);
        try {
            // A write failure is only printed and the name is still returned, so a caller can get
            // a name with no file behind it.
            midi.writeToFile(output);
        } catch(IOException e) {
            System.err.println(e);
        }
        return filename;
    }
    @Override
    public void startPlaying(String filename) throws SoundException{
        if (isPlaying())
            throw new SoundException("AudioManager is already playing!");
        // Releases any finished or idle player before a new one is made.
        stopPlaying();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(baseFolder+filename);


            // prepare blocks until the file is ready. On IOException the new player stays
            // allocated but unstarted, so isPlaying is false and no exception reaches the caller.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Gdx.app.log("PentaScore","AndroidAudioManager player prepare call failed");
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null ? mPlayer.isPlaying(): false;
    }

    @Override
    public void stopPlaying() {
        if (mPlayer != null) {
            // Releasing frees the player, and nulling the field lets isPlaying report false and
            // makes repeated calls harmless.
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void deleteAudioFile(String filename){
        File audioFile = new File(baseFolder + filename);
        // A missing file is ignored, so deleting twice is harmless.
        if (audioFile.exists()) {
            audioFile.delete();
        }
    }
}
