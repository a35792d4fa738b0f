package com.melvodor.pentascore.sound;

import com.badlogic.gdx.utils.Array;

/**
 * Interface for playing Midi sound files and generate a midi sound file.
 */
public interface ISoundGenerator {

    /**
     * Create an audio file with a temporary name
     * @param notes the song notes
     * @param bpm the bpm of the song
     */
    String createAudio(Array<MusicalNote> notes, int bpm);

    /**
     * Create a audio with the name specified
     * @param notes the song notes
     * @param bpm the bpm of the song
     * @param projectName the name of the midi audio file
     */
    String createAudio(Array<MusicalNote> notes, int bpm, String projectName);

    /**
     * Start playing midi file
     * @param filename the name of the file
     */
    void startPlaying(String filename) throws SoundException;

    /**
     * return if the component is in the middle of playing
     * @return true if there is playing
     */
    boolean isPlaying();

    /**
     * Stop the play of audio
     */
    void stopPlaying();

    /**
     * delete the audio file on the device
     * @param filename the name of the file
     */
    void deleteAudioFile(String filename);
}
