/*
 * A vertical ViewPager2 feed of short videos: the adapter supplies one item view per source, and
 * one TUIPlayerManager binds a player to the selected page and pre-renders the page after it. Data
 * comes in through setModels and appendModels, which copy the list, pass it to both the player
 * manager and the adapter, and queue pending actions in the adapter keyed by position. Page
 * selections reach the inner PageListener, which records the current index and posts
 * startPlayForSelect. The same PageListener acts as the player manager's PlayerBridge, reporting
 * the playing index and scroll state and reacting to the end of playback. A host Lifecycle, if
 * set, pauses and resumes the current player and releases everything on destroy.
 */
package com.tencent.qcloud.tuiplayer.shortvideo.ui.view;

import static com.tencent.qcloud.tuiplayer.shortvideo.common.TUIVideoConst.ListPlayMode.MODE_CUSTOM;
import static com.tencent.qcloud.tuiplayer.shortvideo.common.TUIVideoConst.ListPlayMode.MODE_LIST_LOOP;
import static com.tencent.qcloud.tuiplayer.shortvideo.common.TUIVideoConst.ListPlayMode.MODE_ONE_LOOP;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.tencent.qcloud.tuiplayer.core.api.NetStatusListener;
import com.tencent.qcloud.tuiplayer.core.api.PlayerBridge;
import com.tencent.qcloud.tuiplayer.core.api.TUIPlayerManager;
import com.tencent.qcloud.tuiplayer.core.api.TUIVideoStrategy;
import com.tencent.qcloud.tuiplayer.core.api.common.TUIConstants;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.tools.TUIDataUtils;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUIBaseVideoView;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;
import com.tencent.qcloud.tuiplayer.shortvideo.adapter.ShortVideoAdapter;
import com.tencent.qcloud.tuiplayer.shortvideo.api.data.TUIShortVideoDataManager;
import com.tencent.qcloud.tuiplayer.shortvideo.impl.ShortVideoDataManagerImpl;
import com.tencent.qcloud.tuiplayer.shortvideo.viewpager.ViewPagerHelper;
import com.tencent.qcloud.tuiplayer.shortvideo.common.annoation.ShortPlayMode;

import java.util.List;

/**
 * ShortVideoview based on ViewPager2
 */
public class TUIShortVideoView extends FrameLayout implements LifecycleEventObserver, NetStatusListener {
    private static final String                   TAG            = "TUIShortVideoView";
    /**
     * Used both as the ViewPager2 offscreen page limit and as the offset of the pre-rendered item.
     * For example, while page 3 plays, page 4 is pre-rendered.
     */
    private static final int                      LIST_CACHE_COUNT   = 1; //list cache count；
    private              TUIPlayerManager         mPlayerManager;
    private              ViewPager2               mViewPager;
    private              ViewPagerHelper mViewPagerHelper;
    private              TUIShortVideoListener    mListener;
    private              ShortVideoAdapter        mAdapter;
    private              Lifecycle                mLifeCycle;
    private              TUIShortVideoDataManager mDataManager;
    private              PageListener             mPageListener;
    private              boolean                  mIsOnDestroy;
    /**
     * Set only when ON_PAUSE actually paused a playing video, so ON_RESUME never starts a video
     * that was already paused.
     */
    private boolean isNeedToResume = false;
    /**
     * The last position handled by startPlayForSelect, used only to log the scroll direction. It
     * is -1 before the first selection.
     */
    private int mLastPosition = -1;
    @ShortPlayMode
    private int mCurrentPlayMode = MODE_ONE_LOOP;

    public TUIShortVideoView(Context context) {
        this(context, null);
    }

    public TUIShortVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TUIShortVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Prefers the child the layout manager has laid out, then falls back to the view the adapter
     * holds for that position. Returns null at or past the data count, or when there is no layout
     * manager.
     */
    private TUIBaseVideoView findVideoViewByPos(int position) {
        RecyclerView recyclerView = mViewPagerHelper.getRecyclerView();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        TUIBaseVideoView itemView;
        if (position >= getCurrentDataCount() || layoutManager == null) {
            TUIPlayerLog.e(TAG, "findVideoViewByPos,layoutManager is null");
            return null;
        }
        itemView = (TUIBaseVideoView) layoutManager.findViewByPosition(position);
        if (itemView == null) {
            itemView = mAdapter.getVideoView(position);
        }
        return itemView;
    }

    private void handlePlayTask(final int position) {
        // Example with current item 2: target 5 is at distance 3, which is above 1, so a pending
        // action at 5 starts playback there. Target 3 is at distance 1, so only position 4 gets a
        // pre-render action, and playback comes from the page selection that follows.
        int distance = Math.abs(mViewPager.getCurrentItem() - position);
        if (distance > LIST_CACHE_COUNT) {
            //target is out of the cached range, start play once its view is bound.
            mAdapter.setPendingAction(position, new Runnable() {
                @Override
                public void run() {
                    startPlayForSelect(position);
                }
            });
        } else {
            // The item just after the target, so it is ready when the user scrolls on.
            final int preCacheIndex = position + LIST_CACHE_COUNT;
            mAdapter.setPendingAction(preCacheIndex, new Runnable() {
                @Override
                public void run() {
                    handleViewRender(preCacheIndex);
                }
            });
        }
    }

    private void handlePlayerLoopMode(TUIBaseVideoView itemView) {
        // Skips silently when no view, controller or player is bound yet; startPlayForSelect
        // applies the mode again right after binding.
        if (itemView == null
                || itemView.getController() == null
                || itemView.getController().getPlayer() == null) {
            return;
        }
        // Only MODE_ONE_LOOP turns player looping on. List-loop and custom modes leave it off so
        // playback can reach its end, where onCurrentPlayEnd decides what to do next.
        boolean isSingleMode = (mCurrentPlayMode == MODE_ONE_LOOP);
        itemView.getController().getPlayer().setLoop(isSingleMode);
    }

    /**
     * add video player to itemView's displayView, render itemView
     *
     * @param position index
     */
    private void handleViewRender(int position) {
        TUIBaseVideoView itemView = findVideoViewByPos(position);
        if (itemView != null) {
            //prepare rendering on the item view
            TUIPlayerLog.v(TAG, "handleViewRender render view:" + position);
            // A null view is only logged. This happens when the position is past the end or its
            // view has not been created yet.
            mPlayerManager.preRenderOnView(itemView);
        } else {
            TUIPlayerLog.v(TAG, "handleViewRender null:" + position);
        }
    }

    /**
     * Returns the player manager's result for the append; the adapter receives the same copied
     * list.
     */
    public int appendModels(List<TUIVideoSource> models) {

        //make copies of new data
        final List<TUIVideoSource> sources = TUIDataUtils.copyModels(models);

        final int result = mPlayerManager.appendModels(sources);

        // Drops any queued play or pre-render actions before the list grows, and then queues one
        // new pre-render.
        mAdapter.clearPendingActions();
        mAdapter.appendItems(sources);

        //pre-render the next item once it is bound
        final int preCacheIndex = mViewPager.getCurrentItem() + LIST_CACHE_COUNT;
        mAdapter.setPendingAction(preCacheIndex, new Runnable() {
            @Override
            public void run() {
                handleViewRender(preCacheIndex);
            }
        });
        return result;
    }

    public int getCurrentDataCount() {
        return mDataManager.getCurrentDataCount();
    }

    /**
     * 获取当前的视频数据
     *
     * @return 返回当前视频数据
     */
    @Nullable
    public TUIVideoSource getCurrentModel() {
        return mDataManager.getCurrentModel();
    }

    public TUIShortVideoDataManager getDataManager() {
        return mDataManager;
    }

    /**
     * The PageListener is created first because the player manager, as its bridge, and the pager,
     * as its page callback, share that one instance. The data manager is built last because it
     * needs the adapter, the player manager and the listener.
     */
    public void init(Context context) {
        TUIPlayerLog.v(TAG, "view start create");

        mPageListener = new PageListener();
        mPlayerManager = new TUIPlayerManager(getContext(), mPageListener);

        mViewPager = new ViewPager2(context);
        // With a limit of 1, ViewPager2 keeps one page laid out on each side, so
        // findViewByPosition usually finds the neighbouring pages.
        mViewPager.setOffscreenPageLimit(LIST_CACHE_COUNT);
        mViewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        mViewPager.registerOnPageChangeCallback(mPageListener);
        mAdapter = new ShortVideoAdapter();
        mViewPager.setAdapter(mAdapter);

        mAdapter.setClickListener(new ShortVideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(TUIVideoSource videoSource, int position) {
                // Toggles the current player whatever the clicked source or position.
                mPlayerManager.togglePlay();
            }
        });
        mViewPagerHelper = new ViewPagerHelper(mViewPager);

        //add net Status listener
        mPlayerManager.addNetListener(this);

        mDataManager = new ShortVideoDataManagerImpl(mAdapter, mPlayerManager, mPageListener);

        addView(mViewPager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onPlayerNetStatus(TUIVideoSource videoModel, Bundle bundle) {
        if (mListener != null) {
            mListener.onNetStatus(videoModel, bundle);
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        TUIPlayerLog.v(TAG, "target lifeCycle event:" + event);
        switch (event) {
            case ON_DESTROY:
                // The observer and net listener are unregistered before release. mLifeCycle is
                // cleared so a later setActivityLifecycle call starts from nothing.
                mLifeCycle.removeObserver(this);
                mPlayerManager.removeNetListener(this);
                mLifeCycle = null;
                release();
                break;
            case ON_PAUSE:
                //pause vide view resource when app in background .
                if (mPlayerManager.isCurrentPlaying()) {
                    mPlayerManager.pauseCurrent();
                    isNeedToResume = true;
                }
                break;
            case ON_RESUME:
                //resume vide view resource when app in foreground .
                if (isNeedToResume) {
                    mPlayerManager.resumeCurrent();
                    isNeedToResume = false;
                }
                break;
        }
    }

    public int pause() {
        // Returns the player manager's result code unchanged.
        return mPlayerManager.pauseCurrent();
    }

    /**
     * 暂停资源预加载
     * 此接口和pause 接口独立生效，相对的也有resumePreload 和resume互不影响的关系
     */
    public void pausePreload() {
        mPlayerManager.pausePreload();
    }

    /**
     * 页面销毁时调用，释放播放器和列表中的视频 view
     */
    public void release() {
        TUIPlayerLog.v(TAG, "short video view call release");
        // Players are released before the adapter's video views.
        mPlayerManager.releasePlayers();
        mAdapter.releaseVideoViews();
        mIsOnDestroy = true;
    }

    public int resume() {
        return mPlayerManager.resumeCurrent();
    }

    public void resumePreload() {
        mPlayerManager.resumePreload();
    }

    /**
     * 绑定页面生命周期，在前后台切换时暂停/恢复播放，页面销毁时释放资源
     */
    public void setActivityLifecycle(Lifecycle lifecycle) {
        // Passing the same lifecycle again does nothing. Passing null detaches the old lifecycle
        // without attaching a new one.
        if (mLifeCycle != lifecycle) {
            if (mLifeCycle != null) {
                mLifeCycle.removeObserver(this);
            }
            mLifeCycle = lifecycle;
            if (lifecycle != null) {
                lifecycle.addObserver(this);
            }
        }
    }

    /**
     * 短视频界面的事件回调接口
     */
    public void setListener(TUIShortVideoListener listener) {
        TUIPlayerLog.v(TAG, "setListener listener to shortVideoView");
        mListener = listener;
        // The same listener goes to the adapter, while the field here serves the net-status and
        // page-change callbacks.
        mAdapter.setVideoListener(listener);
    }

    public int setModels(List<TUIVideoSource> models) {

        //make data copies
        final List<TUIVideoSource> sources = TUIDataUtils.copyModels(models);

        // The player manager and the adapter receive the same copied list, and its result is
        // returned to the caller.
        final int result = mPlayerManager.setModels(sources); //set models

        //clear task
        mAdapter.clearPendingActions();
        mAdapter.setItems(sources);

        // Once a page has been selected, the adapter is reassigned so ViewPager2 rebinds its
        // pages. currentIndex is reset to -1 so the next onPageSelected counts as a change even at
        // the old index.
        if (mPageListener.currentIndex >= 0) {
            //we should reset adapter list, if we already scrolled before.
            mPageListener.currentIndex = -1;//reset current index
            mViewPager.setAdapter(mAdapter);
        }

        return result;
    }

    /**
     * Set custom page scroller
     */
    public void setPageScroller(LinearSmoothScroller linearSmoothScroller) {
        // A null scroller is ignored and the current one is kept.
        if (linearSmoothScroller != null) {
            mViewPagerHelper.setSmoothScroller(linearSmoothScroller);
        }
    }

    /**
     * 设置列表循环模式
     * 0.单视频循环 1.列表循环 2.自定义
     */
    public void setPlayMode(@ShortPlayMode int mode) {
        // The new mode is applied to the current item's player at once; other players get it when
        // startPlayForSelect binds them. For example, switching a playing video to MODE_LIST_LOOP
        // turns its looping off, so it will end.
        mCurrentPlayMode = mode;
        TUIBaseVideoView itemView = findVideoViewByPos(mViewPager.getCurrentItem());
        handlePlayerLoopMode(itemView);
    }

    /**
     * 设置播放策略
     *
     * @param strategy 播放策略
     */
    public void setStrategy(TUIVideoStrategy strategy) {
        mPlayerManager.updateStrategy(strategy);
        // The player manager and the adapter both receive the strategy.
        mAdapter.setStrategy(strategy);
    }

    /**
     * 关闭/开启滑动切换
     */
    public void setUserInputEnabled(boolean enabled) {
        if (mViewPager != null) {
            mViewPager.setUserInputEnabled(enabled);
        }
    }

    /**
     * switch to the item at index and play it, without animation
     *
     * @param index item index
     */
    public void startPlayIndex(int index) {
        startPlayIndex(index, false);
    }

    /**
     * switch vod stream resolution
     *
     * @param videoResolution target resolution
     * @param index item index
     */
    public boolean switchResolution(long videoResolution, int index) {
        // Indices below -2 or at or past the data count return false without reaching the player
        // manager.
        if (index < TUIConstants.TUIResolutionType.CURRENT || index >= getCurrentDataCount()) {
            return false;
        }
        return mPlayerManager.switchResolution(videoResolution, index);
    }

    /**
     * switch to the item at index and play it
     *
     * @param index item index
     * @param smoothPage whether to switch with animation
     */
    public void startPlayIndex(final int index, final boolean smoothPage) {
        TUIPlayerLog.v(TAG, "startPlayIndex index:" + index + ",smoothScroll:" + smoothPage);

        // The bound is the adapter's item count. The work is posted, and handlePlayTask queues its
        // pending action before the page switch, so the action is already in place when the page
        // changes.
        if (index < mAdapter.getItemCount()) {
            post(new Runnable() {
                @Override
                public void run() {
                    handlePlayTask(index);
                    //set current position
                    if (smoothPage) {
                        //switch to Position ,with the animation
                        mViewPagerHelper.selectPage(index);
                    } else {
                        //switch to Position ,without animation
                        mViewPager.setCurrentItem(index, false);
                    }
                }
            });
        } else {
            TUIPlayerLog.v(TAG, "startPlayIndex is greater than adapter size, ignore play,index:" + index);
        }
    }

    /**
     * Serves two roles: the pager's page-change callback and the player manager's PlayerBridge.
     * Its fields are the state the manager reads back.
     */
    public class PageListener extends ViewPager2.OnPageChangeCallback implements PlayerBridge {

        //当前滑动状态监听
        private int scrollState = TUIConstants.TUIScrollState.IDLE;
        //当前选中的索引
        private int currentIndex = -1;

        @Override
        public int getCurrentPlayingIndex() {
            return currentIndex;
        }

        @Override
        public int getCurrentScrollState() {
            return scrollState;
        }

        @Override
        public void onCurrentPlayEnd() {
            // List-loop example with 5 items: ending item 1 scrolls smoothly to 2, while ending
            // item 4 wraps to 0 without animation. Custom and single-loop modes do nothing here.
            switch (mCurrentPlayMode) {
                case MODE_LIST_LOOP: {
                    int nextIndex = currentIndex + 1;
                    boolean smoothScroll = true;
                    if (nextIndex >= mAdapter.getItems().size()) {
                        nextIndex = 0;
                        smoothScroll = false;
                    }
                    if (smoothScroll) {
                        mViewPagerHelper.selectPage(nextIndex);
                    } else {
                        mViewPager.setCurrentItem(nextIndex, false);
                    }
                    break;
                }
                case MODE_CUSTOM:
                case MODE_ONE_LOOP: {
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //监听ViewPager 滑动状态
            TUIPlayerLog.v(TAG, "scroll state changed:" + state);
            // Maps ViewPager2 scroll states onto TUIConstants values; any other state leaves
            // scrollState unchanged.
            if (state == ViewPager2.SCROLL_STATE_SETTLING) { //惯性滑动中
                scrollState = TUIConstants.TUIScrollState.SETTLING;
            } else if (state == ViewPager2.SCROLL_STATE_DRAGGING) { // 拖拽中
                scrollState = TUIConstants.TUIScrollState.DRAGGING;
            } else if (state == ViewPager2.SCROLL_STATE_IDLE) { // 滑动完成
                scrollState = TUIConstants.TUIScrollState.IDLE;
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        // 注册滑动切换视频播放
        @Override
        public void onPageSelected(final int position) {
            // Re-selecting the recorded index does not restart playback; setModels resets the
            // index to -1 so a rebuilt list plays again.
            if (currentIndex != position) {
                //PageSelected changed
                TUIPlayerLog.v(TAG, "on page selected" + position);
                postHandlePlayCurrent(position);
            } else {
                TUIPlayerLog.v(TAG, "on page selected, position equal, jump video startPlayForSelect " + position);
            }
        }

        /**
         * record index as current index and start playing it in a posted task
         * @param index item index
         */
        @Override
        public void postHandlePlayCurrent(final int index) {
            // The index is recorded at once, before the posted start runs, so
            // getCurrentPlayingIndex already reports the new page while playback is still pending.
            this.currentIndex = index;
            post(new Runnable() {
                @Override
                public void run() {
                    startPlayForSelect(index);
                }
            });
        }
    }

    private void startPlayForSelect(final int position) {
        // Binds the player manager to the page's view, applies the loop mode, starts playback and
        // reports the page change. The following item is pre-rendered whether or not this view was
        // found, so selecting 2 binds 2 and pre-renders 3.
        TUIBaseVideoView itemView = findVideoViewByPos(position);
        if (itemView != null) {
            //handle itemView Controller base on the  currentIndex
            TUIPlayerLog.v(TAG, "start bind and play view " + position + ", isUpDirection:" + (mLastPosition > position));
            mPlayerManager.bindVideoView(itemView);
            handlePlayerLoopMode(itemView);
            mPlayerManager.startCurrent();
            if (mListener != null) {
                mListener.onPageChanged(position, itemView.getVideoModel());
            }
        } else {
            TUIPlayerLog.v(TAG, "itemView is null, position" + position);
        }
        handleViewRender( position + LIST_CACHE_COUNT);
        // Updated even when no view was found for the position.
        mLastPosition = position;
        TUIPlayerLog.v(TAG, "startPlayForSelect end, position" + position);
    }
}
