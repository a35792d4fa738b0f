/*
 * Captures microphone audio as 16-bit mono PCM through Android's AudioRecord and delivers it as
 * float samples. Recording starts in the constructor, and stopRecoding and resumeRecoding toggle
 * it. read pulls data only while isRecording is true and otherwise returns -1. One byte buffer is
 * reused across reads and handed to the converter, which fills the caller's float array.
 */
package com.melvodor.pentascore.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.badlogic.gdx.Gdx;

public class AndroidAudioFloatInputStream implements IAudioFloatInputStream {

    private AudioFloatConverter converter;
    private static final int FRAME_SIZE_PC = 2;             // Bytes per frame (PCM 16 bit, mono)
    AudioRecord audioRecord = null;
    private byte[] buffer = null;

    public AndroidAudioFloatInputStream(int sample_rate) {

        int bufferSize = AudioRecord.getMinBufferSize(sample_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        converter = new AudioFloatConverter();

        try
        {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sample_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // Recording starts at once, so read can be called right after construction. If
            // creation or start throws, isRecording stays false and every read returns -1.
            audioRecord.startRecording();
        }
        catch (Exception e)
        {
            System.out.println("PentaScore: ERROR Inicializando AudioRecord: "+e.getMessage());
        }
    }

    @Override
    public void stopRecoding() {
        if(isRecording()){
            audioRecord.stop();
        }
    }

    @Override
    public void resumeRecoding(){
        if(audioRecord != null && !isRecording())
            audioRecord.startRecording();
    }

    @Override
    public boolean isRecording(){
        return audioRecord!= null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    @Override
    public int read(float[] b, int off, int len) throws SoundException {

        if(isRecording()) {
            int ret;

            // Each sample is two bytes, so a len of 1024 needs 2048 bytes.
            int b_len = len*FRAME_SIZE_PC;

            // The buffer only grows, so after a larger earlier request it keeps its bigger size.
            if( buffer == null || buffer.length < b_len ) {
                buffer = new byte[b_len];
            }

            ret = audioRecord.read( buffer, 0, b_len );

            if( ret ==  AudioRecord.ERROR_INVALID_OPERATION ) {
                Gdx.app.log("Composer", "There is a problem reading from the microphone, read value return a  ERROR_INVALID_OPERATION value");
                throw new SoundException("PROPERTY_MICROPHONE_BLOCKED_EXCEPTION");
            }
            else if( ret == AudioRecord.ERROR_BAD_VALUE  ) {

                Gdx.app.log("Composer","There is a problem reading from the microphone, read value return a  ERROR_BAD_VALUE value");
                throw new SoundException("PROPERTY_MICROPHONE_EXCEPTION");
            }
            else if( ret >= 0 )  {
                // Other negative codes fall through to -1. A ret of 2048 bytes writes 1024 samples
                // into b starting at off, so b must hold off+len.
                converter.toFloatArray( buffer, 0, b, off, ret / FRAME_SIZE_PC );
                return ret / FRAME_SIZE_PC;
            }
        }
        return -1;
    }
}
