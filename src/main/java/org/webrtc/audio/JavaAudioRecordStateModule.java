/*
 * Reaches into the WebRTC audio device module when recording starts, uses reflection to get the
 * platform AudioRecord it holds, and puts an AudioRecordInterceptor built around that recorder in
 * its place. Whether the noise processor starts is read from stored settings at each start, and a
 * React Native method can turn it on or off later. The interceptor field is shared by the audio
 * callbacks and the React method, so access to it is synchronized on the module.
 * setAudioDeviceModule must run before recording starts; otherwise the reflection step throws and
 * the failure is only logged.
 */
package org.webrtc.audio;

import android.media.AudioRecord;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.net2phone.huddle.audio.AudioRecordInterceptor;
import com.net2phone.huddle.storage.AsyncStorage;

import java.lang.reflect.Field;

import org.jitsi.meet.sdk.log.JitsiMeetLogger;

public class JavaAudioRecordStateModule extends ReactContextBaseJavaModule implements JavaAudioDeviceModule.AudioRecordStateCallback {

    public static final String NAME = "JavaAudioRecordState";

    static final String TAG = "JavaAudioRecordState";

    private final ReactApplicationContext reactContext;

    private AudioDeviceModule audioDeviceModule;

    /**
     * Non-null only between a successful start and the next stop or failed start.
     */
    private AudioRecordInterceptor interceptor;

    public JavaAudioRecordStateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    public void setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    @Override
    public void onWebRtcAudioRecordStart() {
        try {
            // JavaAudioDeviceModule -> WebRtcAudioRecord -> AudioRecord
            Field audioInputField = this.audioDeviceModule.getClass().getDeclaredField("audioInput");
            audioInputField.setAccessible(true);
            WebRtcAudioRecord audioRecordWrapper = (WebRtcAudioRecord) audioInputField.get(this.audioDeviceModule);
            Field audioRecordField = audioRecordWrapper.getClass().getDeclaredField("audioRecord");
            audioRecordField.setAccessible(true);
            AudioRecord audioRecord = (AudioRecord) audioRecordField.get(audioRecordWrapper);
            synchronized (this) {
                this.interceptor = new AudioRecordInterceptor(audioRecord);
                AsyncStorage asyncStorage = new AsyncStorage(this.reactContext);
                if (asyncStorage.isRnnoiseEnabled()) {
                    this.interceptor.startRnnoiseProcessor();
                }
            }
            // Writing the interceptor back is the last step, so an earlier failure leaves the
            // wrapper's recorder untouched.
            audioRecordField.set(audioRecordWrapper, this.interceptor);
        } catch (Exception e) {
            releaseInterceptor();
            JitsiMeetLogger.e(e, TAG + " Failed to intercept AudioRecord instance");
        }
    }

    @Override
    public void onWebRtcAudioRecordStop() {
        releaseInterceptor();
    }

    @ReactMethod
    public synchronized void toggleNoiseSuppression(Boolean enabled, Callback callback) {
        if (this.interceptor == null) {
            // With no active interceptor there is nothing to change, yet the call still reports
            // success.
            callback.invoke(true);
            return;
        }
        try {
            // A null enabled throws on unboxing inside the try, so the callback gets false.
            if (enabled) {
                this.interceptor.startRnnoiseProcessor();
            } else {
                this.interceptor.stopRnnoiseProcessor();
            }
            callback.invoke(true);
        } catch (Exception e) {
            callback.invoke(false);
        }
    }

    /**
     * Clearing the field makes later toggleNoiseSuppression calls no-ops until the next start.
     */
    private synchronized void releaseInterceptor() {
        if (this.interceptor != null) {
            this.interceptor.stopRnnoiseProcessor();
            this.interceptor = null;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
