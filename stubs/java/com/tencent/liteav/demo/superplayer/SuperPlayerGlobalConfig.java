// Stand-in for the player module's (Tencent LiteAV SuperPlayer) SuperPlayerGlobalConfig: the
// settings its callers write; SuperPlayerView reads enableFloatWindow, renderMode and
// enableHWAcceleration.
package com.tencent.liteav.demo.superplayer;

public class SuperPlayerGlobalConfig {
    private static final SuperPlayerGlobalConfig sInstance = new SuperPlayerGlobalConfig();

    public boolean enableFloatWindow = true;
    public TXRect floatViewRect = new TXRect();
    public boolean enableHWAcceleration = true;
    public int maxCacheItem = 5;
    public int renderMode = 1;
    public String playShiftDomain = "";

    public static SuperPlayerGlobalConfig getInstance() {
        return sInstance;
    }

    public static final class TXRect {
        public int x;
        public int y;
        public int width;
        public int height;
    }
}
