// Stand-in for the player SDK's audio/subtitle track entry.
package com.tencent.rtmp;

public class TXTrackInfo {
    public String name;
    public boolean isInternal;
}
