// Stand-in for the Tencent Cloud speech recognition (AAI) SDK: the PCM source the recogniser reads.
package com.tencent.aai.audio.data;

import com.tencent.aai.exception.ClientException;

/**
 * A source of 16 kHz mono PCM16 samples. The recogniser starts it, reads it until it stops
 * recognising, and then stops it.
 */
public interface PcmAudioDataSource {

    /** Opens the source; throws when it cannot record. */
    void start() throws ClientException;

    /** Closes the source. */
    void stop();

    /** Reads up to length samples into buffer; returns the count read, or a negative value when closed. */
    int read(short[] buffer, int length);

    /** Whether the recorded audio is also to be kept in files. */
    boolean isSetSaveAudioRecordFiles();
}
