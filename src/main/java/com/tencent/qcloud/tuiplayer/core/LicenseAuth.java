/*
 * Static entry point for license checks, which forwards authentication and the authorization query
 * unchanged to AuthImpl.
 */
package com.tencent.qcloud.tuiplayer.core;

import android.content.Context;

import com.tencent.qcloud.tuiplayer.core.impl.AuthImpl;

/**
 * 鉴权管理类
 */
public class LicenseAuth {

    /**
     * 鉴权方法
     */
    public static void authenticate(Context context, String url, String key) {
        AuthImpl.authenticate(context, url, key);
    }

    public static boolean isAuthorized() {
        return AuthImpl.isAuthorized();
    }
}
