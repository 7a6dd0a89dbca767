/*
 * Mutable set of playback and preload settings whose public fields start at preset defaults, plus
 * a Builder that fills one instance through chained setters. build returns the same object the
 * Builder keeps changing, not a copy, so any setter called after build still changes a strategy
 * that has already been handed out. toString gives most fields for logging, but it does not
 * include mEnableAccurateSeek or mAudioNormalization.
 */
package com.tencent.qcloud.tuiplayer.core.api;

import androidx.annotation.NonNull;

import com.tencent.qcloud.tuiplayer.core.api.anno.TUIMediaTypeParam;
import com.tencent.qcloud.tuiplayer.core.api.anno.TUIRenderModeParam;
import com.tencent.qcloud.tuiplayer.core.api.anno.TUIResumeModeParam;
import com.tencent.qcloud.tuiplayer.core.api.common.TUIConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放策略，可以设置播放视频源的一些播放及缓冲视频资源的策略。
 *
 */
public class TUIVideoStrategy {

    public int mPreloadConcurrentCount = 3;     //串行上限，同步预加载个数
    public float mPreDownloadSize = 1.0f;//点播预加载时的最大下载数据大小，单位MB
    public float mPreloadBufferSizeInMB = 0.5f; //短视频预加载时的最大缓冲，单位MB
    public float mMaxBufferSize = 10.0f;    //视频播放的最大缓冲，单位MB
    /**
     * Other resolutions use the same width times height encoding. For example, 1920 * 1080 gives
     * 2073600.
     */
    public long mPreferredResolution = 1280 * 720;//期望播放分辨率，记录为width*height，例如{宽,高} = {1280, 720} = 921600
    public int mProgressInterval = 500;        //进度通知的时间间隔,单位MS
    @TUIRenderModeParam
    public int mRenderMode = TUIConstants.TUIRenderMode.FULL_FILL_SCREEN;    //视频画面显示模式
    /**
     * The map reference is final, so setExtInfo changes its contents instead of replacing the map.
     */
    public final Map<String, Object> mExtInfoMap = new HashMap<>();    //扩展配置
    /**
     * Defaults to false because the field has no initializer.
     */
    public boolean mEnableAutoBitrate; //设置是否自适应展示分辨率，配合期望播放分辨率使用，默认关闭
    /**
     * 10 * 1000 gives 10000 ms, which is ten seconds.
     */
    public long mPreloadPlayDelayTime = 10 * 1000;  //预加载播放延迟时间，单位MS
    @TUIMediaTypeParam
    public int mMediaType = TUIConstants.TUIMediaType.AUTO;  //默认URL自动识别媒体流类型
    @TUIResumeModeParam
    public int mResumeModel = TUIConstants.TUIResumeMode.NONE;  //视频断点续播策略
    public IDisplayViewFactory mDisplayViewFactory;      //自定义的渲染View工厂类
    public boolean mEnableAccurateSeek = true;//SDK Seek时是否精确到关键帧，默认为true
    public float mAudioNormalization = 1.0f; // 音频归一化参数，设置的值代表音量增益的倍数值，1.0 表示原始音量不变，2.0表示原始音量增强一倍，0.5表示原始音量衰减为原来的一半，依此类推
    /**
     * The field initializers supply every default, and the constructor sets nothing.
     */
    public TUIVideoStrategy() {

    }

    @NonNull
    @Override
    public String toString() {
        // Values are joined as name:value pairs separated by commas, and the ext map prints
        // through its own toString.
        return "mPreloadConcurrentCount:" + mPreloadConcurrentCount
                + ",mPreDownloadSize:" + mPreDownloadSize
                + ",mPreloadBufferSizeInMB:" + mPreloadBufferSizeInMB
                + ",mMaxBufferSize:" + mMaxBufferSize
                + ",mPreferredResolution:" + mPreferredResolution
                + ",mProgressInterval:" + mProgressInterval
                + ",mRenderMode:" + mRenderMode
                + ",mExtInfoMap:" + mExtInfoMap
                + ",mPreloadPlayDelayTime:" + mPreloadPlayDelayTime
                + ",mMediaType:" + mMediaType
                + ",mResumeModel:" + mResumeModel
                + ",mDisplayViewFactory:" + mDisplayViewFactory
                + ",mEnableAutoBitrate:" + mEnableAutoBitrate;
    }

    /**
     * Each setter writes into one strategy instance and returns this, so calls can be chained, for
     * example new Builder().setPreloadCount(2).build().
     */
    public static class Builder {
        /**
         * Created once per Builder and shared by all of its setters and by build.
         */
        private final TUIVideoStrategy strategy;

        public Builder() {
            strategy = new TUIVideoStrategy();
        }

        /**
         * Returns the live instance, not a copy. Use a new Builder when an independent strategy is
         * needed.
         */
        public TUIVideoStrategy build() {
            return strategy;
        }

        /**
         * 设置串行上限，同步预加载个数
         */
        public Builder setPreloadCount(int count) {
            // Stored with no range check, so zero or negative counts are kept as given.
            strategy.mPreloadConcurrentCount = count;

            return this;
        }

        /**
         * 设置短视频预加载时的最大下载数据大小，单位MB
         */
        public Builder setPreDownloadSize(float size) {
            strategy.mPreDownloadSize = size;

            return this;
        }

        /**
         * 设置短视频预加载时的最大缓存
         */
        public Builder setPreLoadBufferSize(float size) {
            strategy.mPreloadBufferSizeInMB = size;

            return this;
        }

        /**
         * 设置视频的最大缓存
         */
        public Builder setMaxBufferSize(float size) {
            strategy.mMaxBufferSize = size;

            return this;
        }

        /**
         * 设置期望播放分辨率，记录为width*height
         */
        public Builder setPreferredResolution(long resolution) {
            // Pass the product of width and height, for example 1280 * 720 = 921600.
            strategy.mPreferredResolution = resolution;

            return this;
        }

        /**
         * 设置进度条通知的时间间隔
         */
        public Builder setProgressInterval(int interval) {
            strategy.mProgressInterval = interval;

            return this;
        }

        /**
         * 设置渲染模式
         */
        public Builder setRenderMode(@TUIRenderModeParam int renderMode) {
            strategy.mRenderMode = renderMode;

            return this;
        }

        /**
         * 设置扩展配置，使用mExtInfoMap 传递
         */
        public Builder setExtInfo(final Map<String, Object> extInfo) {
            // Clearing first makes this call replace the map rather than merge into it, and
            // passing null leaves the map empty. putAll copies the entries, so later changes to
            // the caller's map do not reach the strategy.
            strategy.mExtInfoMap.clear();
            if (extInfo != null) {
                strategy.mExtInfoMap.putAll(extInfo);
            }

            return this;
        }

        /**
         * 设置播放媒体，一般情况下不需要设置。如果 videoURL 中无法判断文件类型时，可以通过这个字段指定
         */
        public Builder setMediaType(@TUIMediaTypeParam final int mediaType) {
            // Stored as given with no check against the TUIMediaType values.
            strategy.mMediaType = mediaType;

            return this;
        }

        /**
         * 设置视频播放断点续播策略
         */
        public Builder setResumeMode(@TUIResumeModeParam final int resumeMode) {
            strategy.mResumeModel = resumeMode;

            return this;
        }

        /**
         * 设置创建 VideoView 的自定义工厂类
         */
        public Builder setDisplayViewFactory(final IDisplayViewFactory factory) {
            strategy.mDisplayViewFactory = factory;

            return this;
        }

        /**
         * 是否启用自适应展示分辨率
         */
        public Builder enableAutoBitrate(final boolean enable) {
            strategy.mEnableAutoBitrate = enable;

            return this;
        }

        /**
         * Seek时是否精确到关键帧，默认为true
         */
        public Builder setEnableAccurateSeek(final boolean enableAccurateSeek) {
            strategy.mEnableAccurateSeek = enableAccurateSeek;

            return this;
        }

        /**
         * 设置音量增益参数用于对音频归一化处理
         * @param audioNormalization 设置的值1.0，表示原始音量不变，2.0表示原始音量增强一倍，0.5表示原始音量衰减为原来的一半，依此类推
         */
        public Builder setAudioNormalization(final float audioNormalization) {
            // Stored with no clamping, so any float, including zero or a negative value, is kept
            // as given.
            strategy.mAudioNormalization = audioNormalization;

            return this;
        }
    }
}
