/*
 * Stand-in for the AudioRecordInterceptor of the application that JavaAudioRecordStateModule belongs to: an
 * AudioRecord made with the original one's settings that wraps it, with only the members that module calls.
 * The application's noise processor is a native library of its own; here starting and stopping it is only
 * recorded in rnnoiseRunning.
 */
package com.net2phone.huddle.audio;

import android.media.AudioRecord;

public class AudioRecordInterceptor extends AudioRecord {

    public final AudioRecord original;

    public volatile boolean rnnoiseRunning;

    public AudioRecordInterceptor(AudioRecord original) {
        super(original.getAudioSource(), original.getSampleRate(), original.getChannelConfiguration(),
                original.getAudioFormat(), AudioRecord.getMinBufferSize(original.getSampleRate(),
                        original.getChannelConfiguration(), original.getAudioFormat()));
        this.original = original;
    }

    public void startRnnoiseProcessor() {
        rnnoiseRunning = true;
    }

    public void stopRnnoiseProcessor() {
        rnnoiseRunning = false;
    }
}
