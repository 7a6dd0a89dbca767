/*
 * A preload condition that matches trigger code 2008 and, once handled, switches the reported
 * preload count from 1 to the configured value. Listeners are plain Runnables. handle runs every
 * listener each time it is called. updatePreloadCount runs them only after the first handle, and
 * only when it receives a new positive count.
 */
package com.tencent.qcloud.tuiplayer.core.preload;

import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 【递进预加载】
 * 在条件第一次被处理之前，预加载数量固定为1；处理之后使用设置的预加载数量，
 * 之后预加载数量更新时会通知所有监听。
 */
public class ProgressiveCondition implements PreloadCondition {
    private static final String TUI_TAG = "TUIPreloadCore";

    // 预加载数量
    private int preloadCount;
    // 为true时尚未调用过handle，此时预加载数量固定为1
    private boolean unhandled = true;

    private final List<Runnable> listeners = new ArrayList<>();

    public ProgressiveCondition(int preloadCount) {
        this.preloadCount = preloadCount;
    }

    /**
     * 处理满足条件：标记已触发，并通知所有监听
     *
     * @param trigger 触发条件
     */
    @Override
    public void handle(int trigger) {
        // The flag is cleared before notifying, so a listener that calls getPreloadCount already
        // sees the configured count.
        this.unhandled = false;
        TUIPlayerLog.v(TUI_TAG, "TUIProgressiveCondition", "progressiveCondition handle");
        for (Runnable runnable : listeners) {
            runnable.run();
        }
    }

    /**
     * @param trigger 触发条件
     * @return 触发事件码为2008时满足条件
     */
    @Override
    public boolean matches(int trigger) {
        TUIPlayerLog.v(TUI_TAG, "TUIProgressiveCondition", "progressiveCondition match condition");
        return 2008 == trigger;
    }

    public void updatePreloadCount(int count) {
        // Zero, negative or unchanged counts are ignored; for example, updating to 3 twice
        // notifies at most once.
        if (count > 0 && count != this.preloadCount) {
            this.preloadCount = count;
            TUIPlayerLog.v(TUI_TAG, "TUIProgressiveCondition", "progressive preloadCount is update to:" + count);
            if (!this.unhandled) {
                TUIPlayerLog.v(TUI_TAG, "TUIProgressiveCondition", "progressive preloadCount notify to:" + count);
                for (Runnable runnable : listeners) {
                    runnable.run();
                }
            }
        }
    }

    public int getPreloadCount() {
        // For example, constructed with 3, this returns 1 until handle runs and 3 afterwards.
        return unhandled ? 1 : preloadCount;
    }

    public void addListener(Runnable runnable) {
        // The same Runnable can be added more than once, and it then runs once per addition.
        listeners.add(runnable);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
