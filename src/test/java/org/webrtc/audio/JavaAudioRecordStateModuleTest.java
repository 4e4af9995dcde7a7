/*
 * Each test builds a fresh module and wires it both ways with a real JavaAudioDeviceModule. It
 * reaches the recorder inside the device module by reflection and gives that recorder a known
 * AudioRecord. capture() then invokes the recorder's private state dispatch, so the module reacts
 * as it would on a capture start or stop. The tests check that a start replaces the recorder's
 * AudioRecord with an interceptor wrapping it. They also check that toggling switches the
 * interceptor's processor only during capture, that every toggle reports true, and that a stored
 * preference turns the processor on at start.
 */
package org.webrtc.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.facebook.react.bridge.ReactApplicationContext;
import com.net2phone.huddle.audio.AudioRecordInterceptor;
import com.net2phone.huddle.storage.AsyncStorage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's part: the app builds WebRTC's JavaAudioDeviceModule with the module as its record state callback.
 * WebRTC's native engine cannot run here, so the test plays it: it gives the recorder its AudioRecord (as
 * initRecording does) and fires the recorder's own state dispatch (as its recording thread does on start and end).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class JavaAudioRecordStateModuleTest {

    private Application app;
    private JavaAudioRecordStateModule module;
    private WebRtcAudioRecord recorder;
    private Field audioRecordField;
    private AudioRecord original;
    /**
     * Holds the first argument of each toggle callback, in call order.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        module = new JavaAudioRecordStateModule(new ReactApplicationContext(app));
        JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(app).setAudioRecordStateCallback(module).createAudioDeviceModule();
        // The device module calls the module on state changes, and the module is handed the device
        // module in return.
        module.setAudioDeviceModule(adm);
        Field audioInput = JavaAudioDeviceModule.class.getDeclaredField("audioInput");
        audioInput.setAccessible(true);
        // The device module keeps its recorder in the private field audioInput, so the test reads
        // it by reflection.
        recorder = (WebRtcAudioRecord) audioInput.get(adm);
        audioRecordField = WebRtcAudioRecord.class.getDeclaredField("audioRecord");
        audioRecordField.setAccessible(true);
        original = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3840);
        // Kept in original so the test can check that the interceptor wraps this very object.
        audioRecordField.set(recorder, original);
    }

    private void capture(int state) throws Exception {
        // Looked up again on each call; the dispatch method is private, hence setAccessible.
        Method dispatch = WebRtcAudioRecord.class.getDeclaredMethod("doAudioRecordStateCallback", int.class);
        dispatch.setAccessible(true);
        dispatch.invoke(recorder, state); // 0: start, 1: stop
    }

    private void toggle(boolean enabled) {
        // The callback gets an argument array, and only its first element is recorded.
        module.toggleNoiseSuppression(enabled, args -> results.add(args[0]));
    }

    @Test
    public void toggleWithoutCaptureReportsSuccess() {
        toggle(true);
        // With no capture running, a toggle still answers once, with true.
        assertEquals(List.of(true), results);
    }

    @Test
    public void captureStartSwapsInInterceptorThatToggleSwitchesAndStopReleases() throws Exception {
        capture(0);
        AudioRecordInterceptor interceptor = (AudioRecordInterceptor) audioRecordField.get(recorder);
        assertSame(original, interceptor.original);
        // Nothing is stored for noise suppression in this test, so capture starts with the
        // processor off.
        assertFalse(interceptor.rnnoiseRunning);

        toggle(true);
        assertTrue(interceptor.rnnoiseRunning);
        toggle(false);
        assertFalse(interceptor.rnnoiseRunning);

        toggle(true);
        capture(1);
        // Stopping capture turns off a processor that a toggle had left on.
        assertFalse(interceptor.rnnoiseRunning);
        toggle(true);
        // After the stop, a toggle no longer starts the processor but still reports true.
        assertFalse(interceptor.rnnoiseRunning);
        // Four toggles were made, and each one reported true.
        assertEquals(List.of(true, true, true, true), results);
    }

    @Test
    public void captureStartStartsSuppressionWhenStorageSaysSo() throws Exception {
        // commit writes synchronously, so the value AsyncStorage reads under this file name and
        // key is in place before capture starts.
        app.getSharedPreferences(AsyncStorage.PREFS, Context.MODE_PRIVATE).edit().putBoolean(AsyncStorage.RNNOISE_ENABLED, true).commit();
        capture(0);
        // The processor runs right after the start, without any toggle.
        assertTrue(((AudioRecordInterceptor) audioRecordField.get(recorder)).rnnoiseRunning);
    }
}
