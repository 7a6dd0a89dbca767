/*
 * Lifecycle callbacks for listeners registered with TUIBaseVideoView.addVideoItemViewListener, as
 * TUILayerManger does for each layer: recycling, controller bind and unbind, bound data,
 * destruction and ext-info changes.
 */
package com.tencent.qcloud.tuiplayer.core.api.ui.view;

import com.tencent.qcloud.tuiplayer.core.api.TUIPlayerController;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;

public interface TUIVideoViewListener {

  void onViewRecycled(TUIBaseVideoView videoView);

  void onControllerBind(TUIPlayerController controller);

  void onControllerUnBind(TUIPlayerController controller);

  void onBindData(TUIVideoSource model);

  void onShortVideoDestroyed();

  void onExtInfoChanged(TUIVideoSource model);
}
