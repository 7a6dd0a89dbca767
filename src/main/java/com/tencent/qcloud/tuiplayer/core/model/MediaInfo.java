package com.tencent.qcloud.tuiplayer.core.model;

/**
 * Plain holder of a name and a speed. Speed is 0 until set.
 */
public class MediaInfo {
    private String name;
    private float speed;

    public MediaInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
