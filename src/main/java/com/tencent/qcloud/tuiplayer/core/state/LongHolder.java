package com.tencent.qcloud.tuiplayer.core.state;

/**
 * 暂存一个long值，初始为-1
 */
public class LongHolder {
    /**
     * Holds -1 until setPosition stores another value.
     */
    private long         position = -1;

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        if (position == this.position) {
            return;
        }
        this.position = position;
    }
}
