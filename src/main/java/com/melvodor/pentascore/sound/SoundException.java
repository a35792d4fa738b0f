/*
 * Checked exception carrying only a message, for microphone and playback failures.
 */
package com.melvodor.pentascore.sound;

public class SoundException extends Exception {

    public SoundException(String message) {
        super(message);
    }
}
