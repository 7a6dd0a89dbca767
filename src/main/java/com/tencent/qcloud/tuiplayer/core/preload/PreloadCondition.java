package com.tencent.qcloud.tuiplayer.core.preload;

/**
 * 预加载条件，即在什么条件下开启预加载任务
 */
public interface PreloadCondition {

    /**
     * 当前预加载条件是否满足
     *
     * @param trigger 触发条件
     * @return true为满足，false为未满足
     */
    boolean matches(int trigger);

    /**
     * 当前预加载条件是否有效
     *
     * @return true为生效，false为失效
     */
    boolean isEnabled();

    /**
     * 条件满足后调用
     */
    void handle(int trigger);
}
