package com.tencent.qcloud.tuiplayer.core.model;

/**
 * Resume record of one item: its name (the cache key) and the position to resume from. The
 * position is 0 until set.
 */
public class MediaInfo {
    private String name;
    private float position;

    public MediaInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }
}
