/*
 * A TXCloudVideoView that takes over the SurfaceTextureListener of each TextureView added to it.
 * Each callback is forwarded to the listener that was there before. Surface availability and frame
 * updates are also reported to an optional RenderListener, and frame updates are reported only
 * once the surface has become available.
 */
package com.tencent.qcloud.tuiplayer.core.api.ui.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TUIVideoRenderView extends TXCloudVideoView implements
    TextureView.SurfaceTextureListener {

  private TextureView.SurfaceTextureListener surfaceTextureListener;
  private RenderListener listener;
  /**
   * Set in onSurfaceTextureAvailable; nothing in this class resets it.
   */
  private boolean surfaceAvailable = false;

  @Override
  public void addVideoView(TextureView videoView) {
    super.addVideoView(videoView);
    LiteavLog
        .i("TUIVideoRenderView", "addVideoView has been target");
    // wrap the original listener so its callbacks are forwarded
    surfaceTextureListener = videoView.getSurfaceTextureListener();
    // The previous listener must be read before this call; in the reverse order the saved listener
    // would be this view, and each callback would call itself.
    videoView.setSurfaceTextureListener(this);
  }

  public TUIVideoRenderView(Context context) {
    super(context);
  }

  public TUIVideoRenderView(Context context,
                            AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public TUIVideoRenderView(SurfaceView surfaceView) {
    super(surfaceView);
  }

  public TUIVideoRenderView(Context context,
                            AttributeSet attributeSet,
                            SurfaceView surfaceView) {
    super(context, attributeSet, surfaceView);
  }

  public TUIVideoRenderView(Context context, Surface surface) {
    super(context, surface);
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    // The wrapped listener runs before RenderListener, so its handling of the new surface is done
    // by the time onSurfaceAvailable fires.
    if (surfaceTextureListener != null) {
      surfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
    }
    if (listener != null) {
      listener.onSurfaceAvailable(width, height);
    }
    LiteavLog.i("TUIVideoRenderView",
        "onSurfaceTextureAvailable, w:" + width + ",h" + height);
    surfaceAvailable = true;
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    if (surfaceTextureListener != null) {
      // The wrapped listener's answer decides whether the TextureView releases the SurfaceTexture;
      // with no listener, false leaves the release to the caller.
      return surfaceTextureListener.onSurfaceTextureDestroyed(surface);
    }
    LiteavLog.i("TUIVideoRenderView", "onSurfaceTextureDestroyed");
    return false;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    if (surfaceTextureListener != null) {
      surfaceTextureListener.onSurfaceTextureSizeChanged(surface, width, height);
    }
    LiteavLog.i("TUIVideoRenderView",
        "onSurfaceTextureSizeChanged, w:" + width + ",h" + height);
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    // Here RenderListener is told before the wrapped listener, the reverse of the order used when
    // the surface becomes available.
    if (surfaceAvailable && listener != null) {
      listener.onFrameUpdated();
    }
    if (surfaceTextureListener != null) {
      surfaceTextureListener.onSurfaceTextureUpdated(surface);
    }
  }

  public void setListener(RenderListener listener) {
    this.listener = listener;
  }

  public interface RenderListener {

    void onSurfaceAvailable(int width, int height);

    void onFrameUpdated();
  }
}
