package com.pelrinex.beauty.byted.core.license;

/**
 * Supplies the effect licence file.
 */
public interface EffectLicenseProvider {

    enum LICENSE_MODE_ENUM {
        ONLINE_LICENSE
    }

    LICENSE_MODE_ENUM getLicenseMode();

    /** The licence file, or null when none could be had (see getLastErrorCode). */
    String getLicensePath();

    /** Requests a new licence; returns its file or null. */
    String updateLicensePath();

    /** 0 after the last request succeeded. */
    int getLastErrorCode();
}
