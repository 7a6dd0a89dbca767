/*
 * Keeps an ordered list of layers and one FrameLayout container that holds their views over a
 * bound video view. Adding a layer binds it to this manager, copies the strategy's render mode
 * into it and, once a video view is bound, registers the layer as that view's listener; removal
 * undoes these steps. bindVideoView places the container over the view at full size and registers
 * the layers that were added before it.
 */
package com.tencent.qcloud.tuiplayer.core.api.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.tencent.qcloud.tuiplayer.core.api.TUIVideoStrategy;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;

import java.util.LinkedList;
import java.util.List;

public class TUILayerManger {

  private TUIBaseVideoView videoView;
  private final FrameLayout container;
  private final List<TUIBaseLayer> layers = new LinkedList<>();
  private final TUIVideoStrategy strategy;

  public TUILayerManger(Context context, TUIVideoStrategy strategy) {
    container = new FrameLayout(context);
    this.strategy = strategy;
  }

  public void addLayer(TUIBaseLayer layer) {
    // Duplicates are ignored, so a layer appears at most once in the list.
    if (!layers.contains(layer)) {
      TUIPlayerLog.v("TUILayerManger", "add Layer:" + layer.tag());
      layers.add(layer);
      // The layer is already in the list, so when bindLayerManager calls show, indexOfLayer finds
      // its position; the addLayerView call that follows then sees a parent and only logs a
      // warning.
      layer.bindLayerManager(this);
      layer.setRenderMode(strategy.mRenderMode);
      addLayerView(layer);
      if (videoView != null) {
        videoView.addVideoItemViewListener(layer);
      }
    }
  }

  public void removeLayer(TUIBaseLayer layer) {
    if (layers.contains(layer)) {
      TUIPlayerLog.v("TUILayerManger", "add Layer:" + layer.tag());
      layer.unBindLayerManager();
      removeLayerView(layer);
      layers.remove(layer);
      if (videoView != null) {
        videoView.removeVideoItemViewListener(layer);
      }
    }
  }

  public void removeAllLayer() {
    TUIPlayerLog.v("TUILayerManger", "removeAllLayer");
    // unBindLayerManager hides each layer, which detaches its view from the container, before the
    // list is cleared.
    for (TUIBaseLayer layer : this.layers) {
      layer.unBindLayerManager();
      if (videoView != null) {
        videoView.removeVideoItemViewListener(layer);
      }
    }
    this.layers.clear();
  }

  public void bindVideoView(TUIBaseVideoView videoView) {
    TUIPlayerLog.v("TUILayerManger", "bindVideoView");
    this.videoView = videoView;
    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
    // Index -1 appends the container as the last child, so it draws above any children the video
    // view already has.
    videoView.addView(container, -1, layoutParams);
    videoView.bindLayerManager(this);
    for (TUIBaseLayer item : layers) {
      videoView.addVideoItemViewListener(item);
    }
  }

  public FrameLayout getContainer() {
    return container;
  }

  /**
   * Only detaches the view; the layer stays in the list and stays bound.
   */
  public void removeLayerView(TUIBaseLayer layer) {
    View view = layer.getView();
    if (view != null) {
      container.removeView(view);
    }
  }


  public void addLayerView(TUIBaseLayer layer) {
    View view = layer.getView();
    if (view == null) {
      TUIPlayerLog.w("TUILayerManger", "addLayer with a null view, view tag:" + layer.tag());
      return;
    }
    if (view.getParent() == null) {
      // insert at the position of the previous layer's view to keep layer order
      int index = indexOfLayer(layer) - 1;
      // Example: with layers [A, B] and A's view at child 0, B is inserted at 0 and A moves to 1,
      // so earlier layers draw above later ones. The first layer, or one whose predecessor has no
      // attached view, keeps -1 and is appended.
      int indexOfChild = -1;
      if (index >= 0) {
        TUIBaseLayer preLayer = layers.get(index);
        View targetView = preLayer.getView();
        if (targetView != null) {
          indexOfChild = container.indexOfChild(targetView);
        }
      }
      container.addView(view, indexOfChild);
    } else {
      TUIPlayerLog.w("TUILayerManger",
          "addLayer's view already had a parent,tag:" + layer.tag());
    }
  }

  public int indexOfLayer(TUIBaseLayer layer) {
    return layers.indexOf(layer);
  }

  @Nullable
  public TUIBaseVideoView getVideoView() {
    return videoView;
  }
}
