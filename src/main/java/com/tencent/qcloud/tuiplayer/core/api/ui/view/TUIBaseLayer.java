/*
 * Base class for an overlay layer whose view lives in a TUILayerManger's container. A layer builds
 * its view lazily on its first show while a manager is bound. It keeps a show flag that survives
 * moving from one manager to another. As both a PlayerObserver and a TUIVideoViewListener, it adds
 * itself as an observer when a controller is bound to the video view and removes itself on unbind.
 * The player and controller are reached through the manager, then the video view, then the
 * controller, and any step may be null.
 */
package com.tencent.qcloud.tuiplayer.core.api.ui.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.tencent.qcloud.tuiplayer.core.api.TUIPlayerController;
import com.tencent.qcloud.tuiplayer.core.api.anno.TUIRenderModeParam;
import com.tencent.qcloud.tuiplayer.core.api.common.TUIConstants;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.PlayerObserver;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;

public abstract class TUIBaseLayer extends PlayerObserver implements TUIVideoViewListener {

  /**
   * Created once by createView and then reused; it stays null until the first show with a manager
   * bound.
   */
  private View view;
  @TUIRenderModeParam
  private int renderMode = TUIConstants.TUIRenderMode.FULL_FILL_SCREEN;
  /**
   * Desired visibility; it can be true while no manager is bound, in which case isShowing still
   * reports false.
   */
  public boolean mIsShow = true;
  public TUILayerManger mLayerManger;

  public abstract View createView(ViewGroup container);

  public abstract String tag();

  /**
   * Without a manager, only the flag changes, and the view is built and attached on the next
   * bindLayerManager. addLayerView ignores a view that already has a parent, so repeated show
   * calls do not attach it twice.
   */
  public void show() {
    mIsShow = true;
    if (mLayerManger != null) {
      if (view == null) {
        // The container is passed as the parent to build against; if createView returns null, the
        // layer still counts as shown, but nothing is displayed and addLayerView logs a warning.
        view = createView(mLayerManger.getContainer());
      }
      if (view != null) {
        view.setVisibility(View.VISIBLE);
      }
      mLayerManger.addLayerView(this);
      TUIPlayerLog.v("TUIBaseLayer", "layer show success,tag:" + tag());
    }
  }

  /**
   * If the view was never created or no manager is bound, nothing is detached and only the flag
   * changes.
   */
  public void hidden() {
    mIsShow = false;
    if (mLayerManger != null) {
      View view = getView();
      if (view != null) {
        view.setVisibility(View.GONE);
        mLayerManger.removeLayerView(this);
        TUIPlayerLog.v("TUIBaseLayer", "layer hidden success,tag:" + tag());
      }
    }
  }

  public boolean isShowing() {
    return !(mLayerManger == null || !mIsShow);
  }

  public void unBindLayerManager() {
    TUIPlayerLog.v("TUIBaseLayer", "layer target unbind,tag:" + tag());
    // The view leaves the container, but the show state is kept for the next manager.
    boolean isShow = mIsShow;
    hidden();
    mIsShow = isShow;
    mLayerManger = null;
  }

  /**
   * Reapplies the stored show state under the new manager, so a layer that was hidden before
   * binding stays detached and a shown one gets its view created and attached.
   */
  public void bindLayerManager(TUILayerManger layerManger) {
    this.mLayerManger = layerManger;
    TUIPlayerLog.v("TUIBaseLayer","layer bind LayerManager current showStatus:"+mIsShow+",tag:"+tag());
    if (mIsShow) {
      show();
    } else {
      hidden();
    }
  }

  @Nullable
  public TUIBaseVideoView getVideoView() {
    if (mLayerManger != null) {
      return mLayerManger.getVideoView();
    }
    return null;
  }

  @Nullable
  public ITUIPlayer getPlayer() {
    TUIPlayerController controller = getPlayerController();
    if (controller != null) {
      return controller.getPlayer();
    }
    return null;
  }

  @Nullable
  public TUIPlayerController getPlayerController() {
    TUIBaseVideoView videoItemView = getVideoView();
    if (videoItemView != null) {
      return videoItemView.getController();
    }
    return null;
  }

  @TUIRenderModeParam
  public int getRenderMode() {
    return renderMode;
  }

  public void setRenderMode(@TUIRenderModeParam int renderMode) {
    this.renderMode = renderMode;
  }

  @Override
  public void onPlayPrepare() {
    super.onPlayPrepare();
  }

  @Override
  public void onViewRecycled(TUIBaseVideoView videoView) {

  }

  @Override
  public void onControllerBind(TUIPlayerController controller) {
    TUIPlayerLog.v("TUIBaseLayer", "onControllerBind,tag:" + tag());
    // Registers this layer for the PlayerObserver callbacks of this controller; onControllerUnBind
    // removes it again, so the two must stay paired across rebinds.
    controller.addPlayerObserver(this);
  }

  @Override
  public void onControllerUnBind(TUIPlayerController controller) {
    TUIPlayerLog.v("TUIBaseLayer", "onControllerUnBind,tag:" + tag());
    controller.removePlayerObserver(this);
  }


  @Override
  public void onBindData(TUIVideoSource model) {

  }

  @Override
  public void onShortVideoDestroyed() {

  }

  @Override
  public void onExtInfoChanged(TUIVideoSource model) {

  }

  /**
   * Unchecked cast: the caller chooses T, and a wrong choice fails with ClassCastException where
   * the result is assigned, not inside this method.
   */
  public <T extends View> T getView() {
    return (T) view;
  }

}
