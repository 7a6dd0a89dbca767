/*
 * Captures 16 kHz mono 16-bit PCM from the device microphone and hands it to the speech SDK
 * through PcmAudioDataSource. The constructor fixes the format and the buffer size. enableAEC must
 * be called before start() to take effect. start() builds the AudioRecord, optionally switches to
 * communication mode with echo cancelling and noise suppression, and then starts capture. read()
 * pulls samples, and stop() releases the recorder and restores the audio mode. The static
 * recording flag is shared by every instance and blocks a second start until stop() clears it.
 */
package com.alvilix.speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ClientExceptionType;
import com.tencent.aai.log.AAILogger;

/**
 * 功能说明：指定声音录制器
 */
public class RealTimeAudioRecordDataSource implements PcmAudioDataSource {
    /**
     * 打印当前类的日志 TAG
     */
    public String tag = RealTimeAudioRecordDataSource.class.getName();

    //内部持有的AudioRecord对象
    public AudioRecord audioRecord;
    //缓冲区大小
    public int bufferSize;
    //是否正在录音
    public static boolean recording;
    //上下文环境，用来获取AudioManager。
    public Context context;
    //音频来源，默认 AudioSource.MIC
    public int audioSource;
    //采样率 默认16kHz采样率
    public int sampleRate;
    //声道配置，默认单声道
    public int channelConfig;
    //数据的编码方式默认 AudioFormat.ENCODING_PCM_16BIT
    public int audioFormat;
    //true时录音对象内部开启AcousticEchoCanceler和NoiseSuppressor功能
    public boolean aecEnabled;
    //是否保存pcm
    public static boolean saveAudioRecordFiles; // 标识是否需要保存音频文件

    /**
     * 构造函数
     * 录音对象构造函数，配置所需要开启的功能，内部配置为固定值。
     * @param saveAudioRecordFiles 生成录音文件的标志
     * @param context 上下文环境
     */
    public RealTimeAudioRecordDataSource(boolean saveAudioRecordFiles, Context context) {
        // saveAudioRecordFiles is static, so this assignment changes the flag for every instance,
        // and isSetSaveAudioRecordFiles reports whatever the last constructor wrote.
        this.saveAudioRecordFiles = saveAudioRecordFiles;
        this.audioSource = MediaRecorder.AudioSource.MIC;
        this.sampleRate = 16000;
        this.channelConfig = AudioFormat.CHANNEL_IN_MONO;
        this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // getMinBufferSize returns a size in bytes or a negative error code. Doubling gives
        // headroom: a minimum of 1280 yields 2560. An error code stays negative after doubling, so
        // the check below clamps it to 0.
        this.bufferSize = 2 * AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (bufferSize < 0) {
            bufferSize = 0;
            AAILogger.error(tag, "AudioRecord.getMinBufferSize error");
        }
        this.context = context;
    }

    /**
     * Only start() reads this flag, so a change applies from the next start onward.
     */
    public void enableAEC(boolean enabled) {
        this.aecEnabled = enabled;
    }

    /**
     * 返回是否生成录音文件标志
     * @return 返回是否生成录音文件标志
     */
    @Override
    public boolean isSetSaveAudioRecordFiles() {
        return saveAudioRecordFiles;
    }

    /**
     * 读取录制内容到缓冲区。
     *
     * @param buffer 对方传过来的缓冲区
     * @param length 读取的最大长度
     * @return 读取到的数据个数，未开始录音时返回-1
     */
    @Override
    public int read(short[] buffer, int length) {
        // 缓冲区读取音频数据。
        if(audioRecord == null) return -1;
        // Reads in blocking mode and returns the number of shorts stored in buffer, or a negative
        // AudioRecord error code.
        return audioRecord.read(buffer, 0 , length);
    }

    /**
     * 开始录音采样。
     *
     * @throws ClientException 异常错误。
     */
    @Override
    public void start() throws ClientException {
        //同一时间只能记录一个
        if (recording) {
            // recording is static, so this rejects a start while any instance is recording, until
            // stop() runs.
            throw new ClientException(ClientExceptionType.AUDIO_RECORD_MULTIPLE_START);
        }

        if (aecEnabled) {
            // A VOICE_COMMUNICATION source combined with MODE_IN_COMMUNICATION turns on the
            // platform's voice-call processing. stop() sets the mode back to MODE_NORMAL when
            // audioSource holds VOICE_COMMUNICATION.
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioSource = MediaRecorder.AudioSource.MIC;
        }
        // On Android Q the recorder is always built with VOICE_COMMUNICATION, whatever aecEnabled
        // says, while the audioSource field keeps the value chosen above.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate, channelConfig, audioFormat, bufferSize);
        } else {
            audioRecord = new AudioRecord(audioSource, sampleRate,
                    channelConfig, audioFormat, bufferSize);
        }

        // If the platform could not initialise the recorder, start fails here before recording is
        // set, so the flag stays false.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new ClientException(ClientExceptionType.AUDIO_RECORD_INIT_FAILED);
        }
        // 开启声音采样
        if (!recording && audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {

            // 录音回声消除功能是否开启
            if (aecEnabled) {
                // Acoustic Echo Canceler 录音回声消除功能
                if (AcousticEchoCanceler.isAvailable()) {
                    // The effects attach to this recorder's audio session id, so they process only
                    // this capture. create can return null when the effect cannot be built, hence
                    // the null checks.
                    AcousticEchoCanceler canceler = AcousticEchoCanceler
                            .create(audioRecord.getAudioSessionId());
                    if (canceler != null) {
                        canceler.setEnabled(true);
                    }
                }
                // Noise suppressor 噪音抑制
                if (NoiseSuppressor.isAvailable()) {
                    NoiseSuppressor ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                    if (ns != null) {
                        ns.setEnabled(true);
                    }
                }

            }
            // 设置recording标识
            recording = true;
            // An IllegalStateException from startRecording is rethrown as the SDK's
            // AUDIO_RECORD_START_FAILED.
            try {
                // 开始录音
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                // 录音启动失败
                throw new ClientException(ClientExceptionType.AUDIO_RECORD_START_FAILED);
            }

        } else {
            //录音启动失败
            throw new ClientException(ClientExceptionType.AUDIO_RECORD_START_FAILED);
        }

    }

    /**
     * 停止录音采样。
     */
    @Override
    public void stop() {
        // 当audioRecord不为null，对其进行停止，释放。
        if (audioRecord != null){
            // stop() comes before release(), and only for a recorder that initialised. After
            // release the object is unusable, so the field is cleared and read() returns -1.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
        audioRecord = null;
        // start() set communication mode for the echo canceller; the device goes back to normal.
        if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        }
        // Clearing the static flag lets any instance start again.
        recording = false;
    }
}
