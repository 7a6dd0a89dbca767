/*
 * Stand-in for the Baidu Location SDK's BDLocation (com.baidu.location), an outside location
 * service that no registry serves: one position fix with its result type. Only the members the
 * app calls; nothing here produces fixes, so a listener hears none.
 */
package com.baidu.location;

public class BDLocation {
    /** The location server could not give a fix. */
    public static final int TypeServerError = 167;

    private int locType = TypeServerError;
    private double latitude;
    private double longitude;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
