/*
 * Holds the process-wide list of filter options on offer, as a lazily created singleton.
 * setSupportFilterList replaces the contents by copying the given list's elements.
 * getSupportFilterList returns a read-only view of that same internal list, so later replacements
 * show through views already handed out.
 */
package com.pelrinex.beauty.byted.impl.options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  Byted 实现的滤镜选项处理器
 */
public class PLVBytedFilterOptionHandler {

    private PLVBytedFilterOptionHandler() { }

    public static final class InstanceHolder {
        private static final PLVBytedFilterOptionHandler INSTANCE = new PLVBytedFilterOptionHandler();

        private InstanceHolder() {
        }
    }

    public static PLVBytedFilterOptionHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private final List<PLVBytedFilterOption> supportFilterList = new ArrayList<>();

    public List<? extends PLVBytedFilterOption> getSupportFilterList() {
        return Collections.unmodifiableList(this.supportFilterList);
    }

    /**
     * Not synchronized. The list is cleared before addAll, so a null argument throws and leaves
     * the list empty.
     */
    public void setSupportFilterList(List<PLVBytedFilterOption> supportFilterList) {
        this.supportFilterList.clear();
        this.supportFilterList.addAll(supportFilterList);
    }

}
