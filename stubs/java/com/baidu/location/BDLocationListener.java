/*
 * Stand-in for the Baidu Location SDK's BDLocationListener (com.baidu.location), an outside
 * location service that no registry serves: the callback that receives a position fix.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
