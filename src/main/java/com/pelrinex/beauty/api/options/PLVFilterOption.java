package com.pelrinex.beauty.api.options;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

/**
 * A colour filter: display name, the key the effect knows it by, its icon and its intensity (0..1).
 */
public class PLVFilterOption {
    /**
     * The option that clears the filter; set by the implementation's own filter class.
     */
    protected static PLVFilterOption NO_EFFECT_OPTION;

    protected String name;
    protected String key;
    @Nullable
    protected Integer iconDrawableId;
    @FloatRange(from = 0, to = 1)
    protected float intensity = 1;

    protected PLVFilterOption() {
    }

    public static PLVFilterOption getNoEffectOption() {
        return NO_EFFECT_OPTION;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public Integer getIconDrawableId() {
        return iconDrawableId;
    }

    public float getIntensity() {
        return intensity;
    }

    public PLVFilterOption setIntensity(@FloatRange(from = 0, to = 1) float intensity) {
        if (canAdjustIntensity()) {
            this.intensity = intensity;
        }
        return this;
    }

    public boolean canAdjustIntensity() {
        return true;
    }
}
