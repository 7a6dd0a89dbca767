/*
 * Declares how a video view is paired with and released from a TUIPlayerController, exposes its
 * render view and bound video source (either may be null), and is told when the view is destroyed.
 */
package com.tencent.qcloud.tuiplayer.core.api.ui.view;

import androidx.annotation.Nullable;

import com.tencent.qcloud.tuiplayer.core.api.TUIPlayerController;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;

public interface ITUIVideoView {

  void bindController(TUIPlayerController controller);

  void unBindController(TUIPlayerController controller);

  @Nullable
  TUIVideoRenderView getDisplayView();

  TUIPlayerController getController();

  @Nullable TUIVideoSource getVideoModel();

  void onViewDestroyed();
}
