package com.melvodor.pentascore.sound;

/**
 * Receives each detected pitch together with the probability given for it.
 */
public interface DetectedPitchHandler{
    public void handleDetectedPitch(final float pitch, float probability);
}
