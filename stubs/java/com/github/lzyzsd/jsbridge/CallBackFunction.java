/*
 * Stand-in for the JsBridge library's CallBackFunction (com.github.lzyzsd.jsbridge, not served by any
 * registry): receives the page's reply to a BridgeWebView.callHandler call.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
