/*
 * Size, rotation and timestamp are fixed at construction. Only the two mirror flags can change,
 * and both are set together by setFlipWhenFrontCamera.
 */
package com.pelrinex.beauty.api.vo;

/**
 * One frame to process: its size, its rotation in degrees (0, 90, 180, 270), whether a front
 * camera frame is mirrored, and its timestamp.
 */
public class PLVBeautyProcessParam {
    private final int width;
    private final int height;
    private final int rotation;
    private final long timestamp;
    /**
     * Both flags default to false, so a front camera frame is not mirrored unless they are set.
     */
    private boolean flipXWhenFrontCamera;
    private boolean flipYWhenFrontCamera;

    public PLVBeautyProcessParam(int width, int height, int rotation, long timestamp) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestamp = timestamp;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isFlipXWhenFrontCamera() {
        return flipXWhenFrontCamera;
    }

    public boolean isFlipYWhenFrontCamera() {
        return flipYWhenFrontCamera;
    }

    /**
     * Returns this, so the flags can be set in the same expression as the constructor.
     */
    public PLVBeautyProcessParam setFlipWhenFrontCamera(boolean flipX, boolean flipY) {
        this.flipXWhenFrontCamera = flipX;
        this.flipYWhenFrontCamera = flipY;
        return this;
    }
}
