/*
 * Lists the byted beauty and reshape adjustments, each pairing a node name with a key inside that
 * node, plus a mutable enabled flag and intensity. Several constants share a node; for example,
 * whiten, sharp and smooth all use beauty_Android_lite. Enum constants are singletons, so the flag
 * and intensity are process-wide state: a setter changes the one constant every holder sees and
 * returns it for chaining.
 */
package com.pelrinex.beauty.byted.impl.options;

import androidx.annotation.FloatRange;

public enum PLVBytedBeautyOption {
    /**
     * 美白
     */
    BEAUTY_WHITEN("beauty_Android_lite", "whiten"),
    /**
     * 锐化
     */
    BEAUTY_SHARP("beauty_Android_lite", "sharp"),
    /**
     * 磨皮
     */
    BEAUTY_SMOOTH("beauty_Android_lite", "smooth"),

    /**
     * 瘦脸
     */
    RESHAPE_DEFORM_OVERALL("reshape_lite", "Internal_Deform_Overall"),

    /**
     * 大眼
     */
    RESHAPE_DEFORM_EYE("reshape_lite", "Internal_Deform_Eye"),

    /**
     * 瘦鼻
     */
    RESHAPE_DEFORM_NOSE("reshape_lite", "Internal_Deform_Nose"),

    /**
     * 嘴型
     */
    RESHAPE_DEFORM_ZOOM_MOUTH("reshape_lite", "Internal_Deform_ZoomMouth"),

    /**
     * 额头
     */
    RESHAPE_DEFORM_FOREHEAD("reshape_lite", "Internal_Deform_Forehead"),

    /**
     * 下颚
     */
    RESHAPE_DEFORM_ZOOM_JAWBONE("reshape_lite", "Internal_Deform_Zoom_Jawbone"),

    /**
     * 美牙
     */
    RESHAPE_BEAUTY_WHITEN_TEETH("beauty_4Items", "BEF_BEAUTY_WHITEN_TEETH"),

    /**
     * 亮眼
     */
    RESHAPE_BEAUTY_BRIGHTEN_EYE("beauty_4Items", "BEF_BEAUTY_BRIGHTEN_EYE");


    /**
     * Starts false for every constant and only changes through setEnable.
     */
    private boolean isEnable = false;

    /**
     * The 0..1 range is a lint annotation only. setIntensity stores any float it is given,
     * unclamped.
     */
    @FloatRange(from = 0, to = 1)
    private float intensity = 0;

    private final String node;

    private final String key;

    PLVBytedBeautyOption(String node, String key) {
        this.node = node;
        this.key = key;
    }

    public float getIntensity() {
        return intensity;
    }

    public String getKey() {
        return key;
    }

    public String getNode() {
        return node;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public PLVBytedBeautyOption setEnable(boolean enable) {
        isEnable = enable;
        return this;
    }

    /**
     * Mutates the shared constant, so any set or snapshot that already holds this option sees the
     * new value too.
     */
    public PLVBytedBeautyOption setIntensity(@FloatRange(from = 0, to = 1) float intensity) {
        this.intensity = intensity;
        return this;
    }
}
