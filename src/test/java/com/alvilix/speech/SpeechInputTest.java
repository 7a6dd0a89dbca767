/*
 * Tests the speech path end to end. A page's bridge call starts SpeechRecognizeActivity for a
 * result, the activity records from a shadowed AudioRecord fed by ToneSource, and the recognized
 * text returns to the page as evaluated JavaScript. Further tests check that a second recording is
 * refused while one runs, and that the echo-cancelling data source switches the audio mode and
 * restores it on stop. setUp grants the microphone permission and installs a tone source for each
 * record; tearDown clears it again.
 */
package com.alvilix.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.common.BaseWebViewBridge;
import com.alvilix.mlearning.R;
import com.tencent.aai.exception.ClientExceptionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** The page's speech calls record through the microphone and hand the text back to the page. */
@RunWith(RobolectricTestRunner.class)
public class SpeechInputTest {

    /** A 440 Hz tone at about a quarter of full scale, delivered at the real-time rate. */
    static class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        /**
         * position counts samples across calls, so the sine continues without a phase jump between
         * reads.
         */
        long position = 0;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, position++) {
                // At a 16 kHz rate, each sample is 8000·sin(2π·440·n/16000). An amplitude of 8000
                // is about a quarter of the short range of 32767.
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * position / 16000.0));
            }
            try {
                // At 16 samples per millisecond, 1600 samples sleep 100 ms. max keeps the sleep at
                // 1 ms or more even for reads under 16 samples.
                Thread.sleep(Math.max(1, size / 16));
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the recording thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
            // The buffer is always filled completely, so a read never comes back short.
            return size;
        }
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        // Each AudioRecord gets a new ToneSource, so every recording starts again at position 0.
        ShadowAudioRecord.setSourceProvider(record -> new ToneSource());
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The loop waits up to 10 seconds, draining the main looper and sleeping 20 ms so
        // background threads can post results. The final idle runs whatever was posted last. On
        // timeout it simply returns, and the caller's assertion reports the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SpeechRecognizeActivity startRecording(Intent intent) throws InterruptedException {
        SpeechRecognizeActivity activity = Robolectric.buildActivity(SpeechRecognizeActivity.class, intent).setup().get();
        // The 300 ms pause lets the recording threads start before the caller clicks or starts
        // another recording.
        Thread.sleep(300);
        return activity;
    }

    @Test
    public void realTimeSpeechCallRecordsAndReturnsTheTextToThePage() throws Exception {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), BaseWebViewActivity.class)
                .putExtra("url", "https://portal.example/speech.html").putExtra("title", "语音");
        ActivityController<BaseWebViewActivity> host = Robolectric.buildActivity(BaseWebViewActivity.class, page).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = host.get().getSupportFragmentManager().findFragmentById(com.alvilix.common.R.id.id_fragment_container);
        WebView webView = fragment.getView().findViewById(R.id.common_webview);
        BaseWebViewBridge bridge = (BaseWebViewBridge) shadowOf(webView).getJavascriptInterface("mlearning");

        // The bridge is asked for the "speech" module's RealTimeAudioRecord function, which starts
        // the recognizer screen for a result.
        bridge.callFunction("speech", "RealTimeAudioRecord", "", "");
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(host.get()).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(SpeechRecognizeActivity.class.getName(), started.intent.getComponent().getClassName());
        final SpeechRecognizeActivity speech = startRecording(started.intent);
        // The finish button stops the recording and sets the result from the recognized text.
        speech.findViewById(R.id.speech_finish).performClick();
        idleUntil(speech::isFinishing);

        assertTrue(speech.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(speech).getResultCode());
        String text = shadowOf(speech).getResultIntent().getStringExtra("result");
        // The tone must yield some non-empty text; the assertion prints it if this check fails.
        assertTrue(text, text.length() > 0);

        // The result is handed back to the host explicitly, which lets it call
        // onFetchSpeechContent on the page with the text.
        shadowOf(host.get()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(speech).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("onFetchSpeechContent") && script.contains(text));
    }

    @Test
    public void secondRecordingWhileOneRunsFailsWithMultipleStart() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeechRecognizeActivity.class)
                .putExtra("mode", SpeechRecognizeActivity.MODE_ONE_SENTENCE);
        SpeechRecognizeActivity first = startRecording(intent);
        try {
            // The first activity is still recording when the second one starts, so the second
            // start must fail.
            SpeechRecognizeActivity second = startRecording(intent);
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(second.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
            // The toast must contain the library's AUDIO_RECORD_MULTIPLE_START message.
            assertTrue(ShadowToast.getTextOfLatestToast(),
                    ShadowToast.getTextOfLatestToast().contains(ClientExceptionType.AUDIO_RECORD_MULTIPLE_START.message));
            assertTrue(!first.isFinishing());
        } finally {
            // The first recording is stopped in finally, so the recorder is released even when an
            // assertion fails.
            first.findViewById(R.id.speech_finish).performClick();
            idleUntil(first::isFinishing);
        }
    }

    @Test
    public void recordingWithEchoCancellationRestoresTheAudioModeWhenStopped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        RealTimeAudioRecordDataSource source = new RealTimeAudioRecordDataSource(false, app);
        // Echo cancellation is enabled before start, because start is the step that switches the
        // audio mode.
        source.enableAEC(true);
        source.start();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        source.stop();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
