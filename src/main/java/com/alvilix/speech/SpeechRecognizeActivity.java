/*
 * Runs one speech recognition session for a calling fragment and returns the recognised text.
 * startup launches it with a mode extra and REQUEST_CODE_SPEECH. onCreate sets the title from the
 * mode, then starts recognition at once if RECORD_AUDIO is granted, or asks for it and starts from
 * onRequestPermissionsResult. The client reads audio from a RealTimeAudioRecordDataSource. Its
 * result callback returns RESULT_OK with the text in "result"; its failure callback shows the
 * message and finishes with the default canceled result.
 */
package com.alvilix.speech;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseWebViewBridge;
import com.alvilix.mlearning.R;
import com.tencent.aai.AAIClient;
import com.tencent.aai.exception.ClientException;

/**
 * Speech input for the web page's speech calls: records through RealTimeAudioRecordDataSource
 * while the recogniser listens, and on "完成" hands the recognised text back as the extra "result"
 * (request BaseWebViewBridge.REQUEST_CODE_SPEECH, which the bridge passes to onFetchSpeechContent).
 */
public class SpeechRecognizeActivity extends BaseActivity {
    /**
     * Here the mode only chooses the title; any value other than 1 or 3 gets the real-time title.
     */
    public static final int MODE_FILE_FLASH = 1;
    public static final int MODE_REAL_TIME = 2;
    public static final int MODE_ONE_SENTENCE = 3;

    /**
     * Tells the microphone request apart from other permission results that reach
     * onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 0x31;

    public AAIClient client = new AAIClient();
    public RealTimeAudioRecordDataSource dataSource;

    /** Starts speech input of the given mode for the fragment's page. */
    public static void startup(Fragment fragment, int mode) {
        Intent intent = new Intent(fragment.getActivity(), SpeechRecognizeActivity.class);
        intent.putExtra("mode", mode);
        // Started through the fragment, so the result returns to that fragment's onActivityResult
        // under this request code.
        fragment.startActivityForResult(intent, BaseWebViewBridge.REQUEST_CODE_SPEECH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speech_recognize_layout);

        // A missing mode extra falls back to MODE_REAL_TIME.
        int mode = getIntent().getIntExtra("mode", MODE_REAL_TIME);
        int title = mode == MODE_FILE_FLASH ? R.string.speech_title_file_flash
                : mode == MODE_ONE_SENTENCE ? R.string.speech_title_one_sentence : R.string.speech_title_real_time;
        BaseApplication.getInstance().initCommonActionBar(this, getString(title));

        findViewById(R.id.speech_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only stops recognition; the screen closes later, when the listener's
                // onResult or onFailure runs.
                client.stopAudioRecognize();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecognize();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecognize();
        } else {
            Toast.makeText(this, R.string.speech_error_permission, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void startRecognize() {
        dataSource = new RealTimeAudioRecordDataSource(false, this);
        client.startAudioRecognize(dataSource, new AAIClient.AudioRecognizeListener() {
            @Override
            public void onResult(final String text) {
                // The callbacks may arrive off the main thread, so setting the result and
                // finishing run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, new Intent().putExtra("result", text));
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(final ClientException exception) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SpeechRecognizeActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Runs on every exit, including back presses and a denied permission, so recognition
        // started here does not outlive the screen.
        client.stopAudioRecognize();
        super.onDestroy();
    }
}
