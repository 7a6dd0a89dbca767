package com.tencent.qcloud.tuiplayer.shortvideo.ui.view;

import android.os.Bundle;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUILayerManger;

/**
 * 页面状态监听
 */
public interface TUIShortVideoListener {
    /**
     * 网络状态回调
     * @param model  videoModel
     * @param bundle 网络状态参数
     */
    void onNetStatus(TUIVideoSource model, Bundle bundle);

    /**
     * page 改变时的回调
     * @param position position
     * @param model  page's data model
     */
    void onPageChanged(int position, TUIVideoSource model);

    /**
     * callback when create layer for player view item.
     * @param layerManger layer manager which will add layer to player item
     * @param viewType item view type (the source's extViewType, or the default item type)
     */
    void onCreateItemLayer(TUILayerManger layerManger, int viewType);
}
