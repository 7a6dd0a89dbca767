/*
 * A full-size page for the short-video pager that joins one video source, one player controller
 * and one render view, and passes each change on to its registered listeners. bindVideoModel
 * detaches the previous source if it is an ITUIVideoSourceDelegate, then attaches itself to the
 * new one; onViewRecycled detaches again. bindController and unBindController store or clear the
 * controller around their listener notifications. Both createDisplayView variants swap the render
 * view in at child index 0, so it is drawn beneath any children added later. Listeners are
 * notified in registration order, from a list that holds no duplicates.
 */
package com.tencent.qcloud.tuiplayer.shortvideo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.qcloud.tuiplayer.core.api.TUIPlayerController;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUIBaseVideoView;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUILayerManger;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUIVideoRenderView;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUIVideoViewListener;
import com.tencent.qcloud.tuiplayer.core.model.ITUISourceObserver;
import com.tencent.qcloud.tuiplayer.core.model.ITUIVideoSourceDelegate;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * the item view as viewpager's page
 */
public class TUIShortVideoItemView extends TUIBaseVideoView implements ITUISourceObserver {

    private final static String TAG = "TUIShortVideoItemView";

    /**
     * Kept free of duplicates by addVideoItemViewListener, so each listener receives each event
     * once per call.
     */
    private final List<TUIVideoViewListener> listeners = new ArrayList<>();

    /**
     * The most recently bound model. It is not cleared on detach or recycle, so getVideoModel
     * still returns the old source afterwards.
     */
    private TUIVideoSource        videoSource;
    /**
     * Null until one of the createDisplayView overloads runs.
     */
    private TUIVideoRenderView    renderView;
    /**
     * Set by bindController and cleared by unBindController, so it is null whenever no player is
     * attached to this page.
     */
    private TUIPlayerController   controller;

    public TUIShortVideoItemView(@NonNull Context context) {
        this(context, null);
    }

    public TUIShortVideoItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TUIShortVideoItemView(@NonNull Context context, @Nullable AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every page gets MATCH_PARENT params at construction, so each one fills the pager in both
        // directions.
        initLayoutParams();
    }

    /**
     * Init empty layoutParams for itemView
     */
    private void initLayoutParams() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
    }

    private void notifyControllerUnBind(TUIPlayerController controller) {
        for (TUIVideoViewListener listener : listeners) {
            listener.onControllerUnBind(controller);
        }
    }

    private void notifyControllerBind(TUIPlayerController controller) {
        for (TUIVideoViewListener listener : listeners) {
            listener.onControllerBind(controller);
        }
    }

    private void notifyBindData(TUIVideoSource source) {
        for (TUIVideoViewListener listener : listeners) {
            listener.onBindData(source);
        }
    }

    private void notifyExtInfoChanged(TUIVideoSource source) {
        for (TUIVideoViewListener listener : listeners) {
            listener.onExtInfoChanged(source);
        }
    }

    /**
     * 取消 view 同 videoSource 的绑定
     */
    private void detachVideoSource() {
        LiteavLog.i(TAG, "unBindViewRetainData");
        // Only delegate sources keep a reference to a view, so plain sources need no detach step.
        if (videoSource != null && videoSource instanceof ITUIVideoSourceDelegate) {
            LiteavLog.i(TAG, "target unBind ITUIVideoSourceDelegate:" + videoSource);
            ((ITUIVideoSourceDelegate) videoSource).attachView(null);
        }
    }

    @Override
    public void addVideoItemViewListener(TUIVideoViewListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void bindController(TUIPlayerController controller) {
        TUIPlayerLog.v(TAG, "bind controller");
        this.controller = controller;
        // The field is assigned before listeners are notified, so a listener that calls
        // getController sees the new controller.
        notifyControllerBind(controller);
    }

    @Override
    public void bindLayerManager(TUILayerManger layerManger) {
        // The layer manager is only logged and is not stored here.
        TUIPlayerLog.v(TAG, "bindLayerManager success");
    }

    /**
     * Bind video model to itemView
     */
    @Override
    public void bindVideoModel(TUIVideoSource videoModel) {
        LiteavLog.i(TAG, "target bindVideoModel:" + videoModel);
        //when bind new viewModel ,we unbind the old ITUIVideoSourceDelegate
        detachVideoSource();

        // Detaching first and attaching afterwards means an old delegate never keeps pointing at
        // this view once a new model is bound. Binding the same model again detaches it and then
        // reattaches it.
        this.videoSource = videoModel;
        //every time bind , it will attach itemView for the  videoModel.
        if (videoModel instanceof ITUIVideoSourceDelegate) {
            ((ITUIVideoSourceDelegate) videoModel).attachView(this);
        }

        // Listeners are notified after the attach, so getVideoModel already returns the new model
        // inside onBindData.
        notifyBindData(videoModel);
    }

    @Override
    public void createDisplayView() {
        // The previous render view is removed before a new one is added, so at most one render
        // view made here stays in this page.
        if (this.renderView != null) {
            final ViewParent oldParent = this.renderView.getParent();
            if (oldParent != null) {
                this.removeView(this.renderView);
            }
        }
        this.renderView = new TUIVideoRenderView(getContext());
        // Index 0 places the render view below any layer views added later, so those layers draw
        // over the video.
        this.addView(this.renderView,0 ,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    @Override
    public TUIPlayerController getController() {
        return this.controller;
    }

    @Override
    public TUIVideoRenderView getDisplayView() {
        return this.renderView;
    }

    @Override
    public TUIVideoSource getVideoModel() {
        return videoSource;
    }

    @Override
    public void onExtInfoChanged(TUIVideoSource videoModel) {
        // Callback from the source (ITUISourceObserver), forwarded to every listener unchanged.
        notifyExtInfoChanged(videoModel);
    }

    @Override
    public void onViewDestroyed() {
        for (TUIVideoViewListener listener : listeners) {
            // Only notifies listeners; the source, controller and render view are left in place.
            listener.onShortVideoDestroyed();
        }
    }

    /**
     * ItemView  Recycle.
     */
    @Override
    public void onViewRecycled() {
        //unBind the view and model
        detachVideoSource();

        // The source is detached before listeners hear onViewRecycled, so they observe a page that
        // is already unlinked from its delegate.
        for (TUIVideoViewListener listener : listeners) {
            listener.onViewRecycled(this);
        }
    }

    @Override
    public void removeVideoItemViewListener(TUIVideoViewListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void unBindController(TUIPlayerController controller) {
        TUIPlayerLog.v(TAG, "unBind controller");
        // Listeners are notified before the field is cleared, so during the callback getController
        // still returns the outgoing controller.
        notifyControllerUnBind(controller);
        this.controller = null;
    }

    @Override
    public void createDisplayView(TUIVideoRenderView renderView) {
        if (this.renderView != null) {
            final ViewParent oldParent = this.renderView.getParent();
            if (oldParent != null) {
                this.removeView(this.renderView);
            }
        }
        LiteavLog.i(TAG, "apply user displayView:" + renderView);
        // Adopts the caller's render view. If it is the same instance as the current one, it was
        // just removed and is now added back at index 0.
        this.renderView = renderView;
        this.addView(this.renderView ,  0 , new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }
}
