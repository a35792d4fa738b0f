// Stands in for the microphone of a phone where the app may not record (RECORD_AUDIO not granted):
// the native AudioRecord setup fails, so the AudioRecord stays STATE_UNINITIALIZED and
// startRecording() throws IllegalStateException. Opt in with
// @Config(shadows = ShadowAudioRecordWithoutPermission.class).
package com.melvodor.pentascore.device;

import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioRecord.class)
public class ShadowAudioRecordWithoutPermission {

    /** AudioSystem.ERROR: what the native layer answers when the record permission is missing. */
    private static final int ERROR = -1;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return 2048;
    }

    @Implementation
    protected int native_setup(Object audioRecordThis, Object attributes, int[] sampleRate,
            int channelMask, int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] sessionId,
            Parcel attributionSource, long nativeRecordInJavaObj, int maxSharedAudioHistoryMs,
            int halInputFlags) {
        return ERROR;
    }
}
