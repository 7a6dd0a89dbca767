/*
 * Extends TUIVideoSource with a single observer slot. attachView stores one observer and replaces
 * any earlier one. setExtInfoAndNotify lets the superclass take the new ext info first, then tells
 * that observer through onExtInfoChanged. toString summarises the fields for logs, reporting only
 * whether pSign is empty rather than its value.
 */
package com.tencent.qcloud.tuiplayer.core.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;

public class DefaultVideoSource extends TUIVideoSource implements ITUIVideoSourceDelegate {

    private ITUISourceObserver observer;

    @Override
    public void attachView(ITUISourceObserver observer) {
        LiteavLog.i("TUIVideoSourceInner", "attachView:" + observer);
        this.observer = observer;
    }

    @Override
    public void setExtInfoAndNotify(Object extInfo) {
        super.setExtInfoAndNotify(extInfo);
        LiteavLog.i("TUIVideoSourceInner", "setExtInfoAndNotify:" + extInfo);
        // Reads the field once into a local, so the null check and the call use the same observer
        // even if attachView runs in between.
        ITUISourceObserver observer = this.observer;
        if (observer != null) {
            observer.onExtInfoChanged(this);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "videoURL:" + videoURL +
                ",coverPictureUrl:" + coverPictureUrl +
                ",duration:" + duration +
                ",appid:" + appid +
                ",fileid:" + fileid +
                ",pSign is empty:" + TextUtils.isEmpty(pSign) +
                ",isAutoPlay:" + isAutoPlay +
                ",extViewType:" + extViewType +
                ",extInfo:" + extInfo +
                ",mVideoConfig:" + getVideoConfig();
    }
}
