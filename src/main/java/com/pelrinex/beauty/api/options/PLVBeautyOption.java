/*
 * Enum constants are single shared objects, so an intensity set on a constant is seen by every
 * user of that constant. setIntensity returns the constant itself, so it can be chained straight
 * into updateBeautyOption.
 */
package com.pelrinex.beauty.api.options;

import androidx.annotation.FloatRange;

/**
 * Beauty and reshape options. Each constant carries the intensity (0..1) that updateBeautyOption
 * applies.
 */
public enum PLVBeautyOption {
    BEAUTY_WHITEN,
    BEAUTY_SHARP,
    BEAUTY_SMOOTH,
    RESHAPE_DEFORM_OVERALL,
    RESHAPE_DEFORM_EYE,
    RESHAPE_DEFORM_NOSE,
    RESHAPE_DEFORM_ZOOM_MOUTH,
    RESHAPE_DEFORM_FOREHEAD,
    RESHAPE_DEFORM_ZOOM_JAWBONE,
    RESHAPE_BEAUTY_WHITEN_TEETH,
    RESHAPE_BEAUTY_BRIGHTEN_EYE;

    /**
     * Starts at 0, so an option whose intensity was never set is applied at zero intensity.
     */
    @FloatRange(from = 0, to = 1)
    private float intensity = 0;

    public float getIntensity() {
        return intensity;
    }

    public PLVBeautyOption setIntensity(@FloatRange(from = 0, to = 1) float intensity) {
        this.intensity = intensity;
        return this;
    }
}
