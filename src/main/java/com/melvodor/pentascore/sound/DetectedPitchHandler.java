package com.melvodor.pentascore.sound;

/**
 * Receives each detected pitch together with the time, in seconds, at which it was heard.
 */
public interface DetectedPitchHandler{
    public void handleDetectedPitch(final float time, float pitch);
}
