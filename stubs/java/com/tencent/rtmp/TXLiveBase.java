// Stand-in for the player SDK's global entry: keeps the app id it is given.
package com.tencent.rtmp;

public class TXLiveBase {
    private static String sAppId;

    public static void setAppID(String appId) {
        sAppId = appId;
    }
}
