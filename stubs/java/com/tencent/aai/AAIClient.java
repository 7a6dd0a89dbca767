// Stand-in for the Tencent Cloud speech recognition (AAI) SDK's recogniser. The cloud service that
// turns speech into text can't be had here: this one reads the PCM from the data source and answers
// from what it read, the length of the speech it heard ("" for silence), without transcribing it.
package com.tencent.aai;

import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.log.AAILogger;

import java.util.Locale;

/**
 * One recognition at a time: startAudioRecognize starts the source and reads it on a thread of its
 * own until stopAudioRecognize, then stops the source and hands the text to the listener (on that
 * thread). A source that fails to start is reported through onFailure.
 */
public class AAIClient {

    /** The sources deliver 16 kHz mono PCM16. */
    public static final int SAMPLE_RATE = 16000;

    /** A 20 ms frame counts as speech when its RMS level is at least this. */
    public static final int SPEECH_LEVEL = 500;

    public interface AudioRecognizeListener {
        void onResult(String text);

        void onFailure(ClientException exception);
    }

    public static final String TAG = "AAIClient";

    private volatile boolean running = false;

    public void startAudioRecognize(final PcmAudioDataSource source, final AudioRecognizeListener listener) {
        try {
            source.start();
        } catch (ClientException e) {
            AAILogger.error(TAG, e.getMessage());
            listener.onFailure(e);
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                short[] frame = new short[SAMPLE_RATE / 50];
                long speech = 0;
                int count;
                while (running && (count = source.read(frame, frame.length)) >= 0) {
                    if (level(frame, count) >= SPEECH_LEVEL) {
                        speech += count;
                    }
                }
                source.stop();
                listener.onResult(text(speech));
            }
        }, TAG).start();
    }

    public void stopAudioRecognize() {
        running = false;
    }

    /** RMS level of the first count samples. */
    static double level(short[] frame, int count) {
        if (count <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) frame[i] * frame[i];
        }
        return Math.sqrt(sum / count);
    }

    /** The answer for the given number of speech samples: "" when none were heard. */
    static String text(long speechSamples) {
        if (speechSamples == 0) {
            return "";
        }
        return String.format(Locale.ROOT, "[语音 %.1f 秒]", speechSamples / (double) SAMPLE_RATE);
    }
}
