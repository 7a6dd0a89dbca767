// Stand-in for the player module's (Tencent LiteAV SuperPlayer, customised) SuperPlayerDef: the
// player states and modes that its callers read.
package com.tencent.liteav.demo.superplayer;

public class SuperPlayerDef {
    /** END: nothing loaded, or the clip ended, stopped or failed. */
    public enum PlayerState {
        PLAYING, PAUSE, END
    }

    public enum PlayerMode {
        WINDOW, FULLSCREEN, FLOAT
    }
}
