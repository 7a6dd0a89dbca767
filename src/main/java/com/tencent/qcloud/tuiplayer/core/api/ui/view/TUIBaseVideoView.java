/*
 * Abstract FrameLayout base for a video item view. It offers the three standard View constructors
 * and declares the hooks a concrete view must supply to host a TUILayerManger, keep
 * TUIVideoViewListener entries, create its TUIVideoRenderView, bind a TUIVideoSource and react to
 * being recycled.
 */
package com.tencent.qcloud.tuiplayer.core.api.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;

public abstract class TUIBaseVideoView extends FrameLayout implements ITUIVideoView {

  public TUIBaseVideoView(@NonNull Context context) {
    super(context);
  }

  public TUIBaseVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public TUIBaseVideoView(@NonNull Context context, @Nullable AttributeSet attrs,
                          int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Called from TUILayerManger.bindVideoView after the manager's container has been added as a
   * child of this view.
   */
  public abstract void bindLayerManager(TUILayerManger layerManager);

  public abstract void addVideoItemViewListener(TUIVideoViewListener listener);

  public abstract void removeVideoItemViewListener(TUIVideoViewListener listener);

  public abstract void createDisplayView(TUIVideoRenderView renderView);

  public abstract void createDisplayView();

  public abstract void bindVideoModel(TUIVideoSource videoModel);

  public abstract void onViewRecycled();

}
