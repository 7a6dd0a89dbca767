/*
 * Plain holder of the license url and key and a log switch.
 */
package com.tencent.qcloud.tuiplayer.core;

/**
 * 播放器初始化配置，传给 TUIPlayerCore.init
 */
public class TUIPlayerConfig {
    public String  licenseUrl;
    public String  licenseKey;
    public boolean enableLog;
}
