package com.tencent.qcloud.tuiplayer.core.api;

import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUIVideoRenderView;

/**
 * 自定义渲染 View 工厂，设置到 TUIVideoStrategy.mDisplayViewFactory 后，列表项用它创建渲染 View
 */
public interface IDisplayViewFactory {
    TUIVideoRenderView createDisplayView();
}
