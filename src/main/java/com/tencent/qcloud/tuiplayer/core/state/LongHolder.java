/*
 * A mutable long box with unsynchronized reads and writes; setValue returns early when the new
 * value equals the stored one.
 */
package com.tencent.qcloud.tuiplayer.core.state;

/**
 * 暂存一个long值，初始为-1
 */
public class LongHolder {
    /**
     * Holds -1 until setValue stores another value.
     */
    private long         value = -1;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        if (value == this.value) {
            return;
        }
        this.value = value;
    }
}
