// Stand-in for the player SDK's live player: only its snapshot listener type is used here.
package com.tencent.rtmp;

public class TXLivePlayer {
    public interface ITXSnapshotListener {
    }
}
