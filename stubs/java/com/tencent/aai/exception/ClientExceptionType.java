// Stand-in for the Tencent Cloud speech recognition (AAI) SDK: the kinds of client-side errors.
package com.tencent.aai.exception;

/**
 * Client-side errors of the recogniser and its audio sources, each with a code and a message.
 */
public enum ClientExceptionType {
    AUDIO_RECORD_INIT_FAILED(-101, "录音器初始化失败"),
    AUDIO_RECORD_START_FAILED(-102, "录音启动失败"),
    AUDIO_RECORD_MULTIPLE_START(-103, "录音已在进行中，不能重复启动");

    public final int code;
    public final String message;

    ClientExceptionType(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
