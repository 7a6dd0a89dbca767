// Stand-in for the player SDK's subtitle style model (type only; no member of it is used here).
package com.tencent.liteav.txcplayer.model;

public class TXSubtitleRenderModel {
}
