package com.melvodor.pentascore.sound;

/**
 * Converts 16-bit signed little-endian mono PCM, as AudioRecord delivers it, into floats in [-1, 1).
 */
public class AudioFloatConverter {

    public void toFloatArray(byte[] in, int inOffset, float[] out, int outOffset, int frames) {
        for (int i = 0; i < frames; i++) {
            int low = in[inOffset + 2 * i] & 0xFF;
            int high = in[inOffset + 2 * i + 1];
            out[outOffset + i] = (short) ((high << 8) | low) / 32768f;
        }
    }
}
