package com.melvodor.pentascore.sound;

/**
 * Interface for recording audio and access it using AudioFloatInputStream
 */
public interface IAudioFloatInputStream {

    /**
     * Stops Recording
     */
    public void stopRecoding();

    /**
     * Resume recording after a stopRecording call
     */
    public void resumeRecoding();

    /**
     * Return true if the IAudioFloatInputStream is recording
     * @return true while recording
     */
    public boolean isRecording();

    /**
     * Read AudioFloatInputStream
     * @param b destination array for the samples
     * @param off offset in the destination array
     * @param len number of samples to read
     * @return the number of samples read, or -1 if nothing was read
     * @throws SoundException if the microphone can not be read
     */
    public int read(float[] b, int off, int len) throws SoundException;
}
