package com.tencent.qcloud.tuiplayer.core.api;

import android.content.Context;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.ITUIVideoView;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUIBaseVideoView;
import com.tencent.qcloud.tuiplayer.core.impl.PlayerManagerImpl;
import com.tencent.qcloud.tuiplayer.core.observer.NetStatusDispatcher;

import java.util.List;

/**
 * 播放器资源管理类
 */
public class TUIPlayerManager {

    /**
     * All public methods forward to this impl; the manager adds no checks or state.
     */
    private final PlayerManagerImpl playerManagerImpl;

    /**
     * The bridge lets the impl read scroll state and the playing index, and report play end and
     * play requests back to the data layer.
     */
    public TUIPlayerManager(Context applicationContext, PlayerBridge callback) {
        this.playerManagerImpl = new PlayerManagerImpl(applicationContext, callback);
    }

    /**
     * 播放器之间的状态同步监听
     */
    public void addNetListener(NetStatusListener netListener) {
        playerManagerImpl.addNetListener(netListener);
    }

    /**
     * 追加模型
     *
     * @param objects models
     */
    public int appendModels(List<TUIVideoSource> objects) {
        // The model-list methods return the impl's int result unchanged.
        return playerManagerImpl.appendModels(objects);
    }

    /**
     * 填充VideoView
     *
     * @param videoView view
     */
    public void bindVideoView(ITUIVideoView videoView) {
        playerManagerImpl.bindVideoView(videoView);
    }

    /**
     * 获取正在播放的model
     *
     * @return 视频源实体
     */
    public TUIVideoSource getCurrentModel() {
        return playerManagerImpl.getCurrentModel();
    }

    /**
     * 获取网络状态持有者
     *
     * @return NetStatusDispatcher
     */
    public NetStatusDispatcher getNetStatusHolder() {
        return playerManagerImpl.getNetStatusHolder();
    }

    /**
     * 在index位置插入数据模型
     *
     * @param objects models
     * @param index   位置
     */
    public int insertModels(List<TUIVideoSource> objects, int index) {
        return playerManagerImpl.insertModels(objects, index);
    }

    /**
     * 当前播放器是否为播放状态
     */
    public boolean isCurrentPlaying() {
        return playerManagerImpl.isCurrentPlaying();
    }

    /**
     * 暂停当前播放
     */
    public int pauseCurrent() {
        return playerManagerImpl.pauseCurrent();
    }

    /**
     * 暂停预加载
     */
    public void pausePreload() {
        playerManagerImpl.pausePreload();
    }

    /**
     * 将资源绑定给某渲染View
     *
     * @param videoView view
     */
    public void preRenderOnView(TUIBaseVideoView videoView) {
        playerManagerImpl.preRenderOnView(videoView);
    }

    /**
     * 释放资源
     */
    public void releasePlayers() {
        // Forwards to release().
        playerManagerImpl.release();
    }

    /**
     * 按位置移除集合数据
     *
     * @param idx index
     */
    public int removeModelByIndex(List<Integer> idx) {
        // Takes a list of separate positions, unlike removeModels, which takes a start and a
        // count.
        return playerManagerImpl.removeModelsByIndex(idx);
    }

    /**
     * 按位置移除集合数据
     *
     * @param start position
     * @param size  size
     */
    public int removeModels(int start, int size) {
        // Covers size entries from start, e.g. start 2 and size 3 cover positions 2, 3 and 4.
        return playerManagerImpl.removeModels(start, size);
    }

    /**
     * 移除播放器之间的状态同步监听
     */
    public void removeNetListener(NetStatusListener netListener) {
        playerManagerImpl.removeNetListener(netListener);
    }

    /**
     * 替换model
     *
     * @param model model
     * @param idx   idx
     */
    public int replaceModel(TUIVideoSource model, int idx) {
        // Forwards to replaceData, whose name differs from this public one.
        return playerManagerImpl.replaceData(model, idx);
    }

    /**
     * 替换区间model
     *
     * @param models models
     * @param idx    idx
     */
    public int replaceRangeModel(List<TUIVideoSource> models, int idx) {
        // Replaces the range that starts at idx with the given models.
        return playerManagerImpl.replaceRangeModels(models, idx);
    }

    /**
     * 恢复当前播放
     */
    public int resumeCurrent() {
        return playerManagerImpl.resumeCurrent();
    }

    /**
     * 恢复预加载
     */
    public void resumePreload() {
        playerManagerImpl.resumePreload();
    }

    /**
     * 设置VideoList
     *
     * @param objects models
     */
    public int setModels(List<TUIVideoSource> objects) {
        return playerManagerImpl.setModels(objects);
    }

    /**
     * 开始当前播放model
     */
    public int startCurrent() {
        return playerManagerImpl.startCurrent();
    }

    /**
     * 进行清晰度切换
     *
     * @param resolution     分辨率，记录为width*height
     * @param resolutionType 切换类型<br/>
     * {@link com.tencent.qcloud.tuiplayer.core.api.common.TUIConstants.TUIResolutionType#GLOBAL} 替换全局偏好分辨率<br/>
     * {@link com.tencent.qcloud.tuiplayer.core.api.common.TUIConstants.TUIResolutionType#CURRENT} 替换当前分辨率
     * @return 是否切换成功
     */
    public boolean switchResolution(long resolution, int resolutionType) {
        // With TUIResolutionType.GLOBAL the resolution becomes the preference for items loaded
        // later. With CURRENT it applies only to the current item.
        return playerManagerImpl.switchResolution(resolution, resolutionType);
    }

    /**
     * 切换播放 暂停
     */
    public void togglePlay() {
        playerManagerImpl.togglePlay();
    }

    /**
     * 更新当前策略
     *
     * @param strategy 策略
     */
    public void updateStrategy(TUIVideoStrategy strategy) {
        // Hands over the strategy object itself rather than a snapshot of its fields.
        playerManagerImpl.updateStrategy(strategy);
    }
}
