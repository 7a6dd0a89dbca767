/*
 * Holds the ordered playlist items to preload and tells registered ModelChangeListeners when items
 * are added, reset, removed or cleared. Index-based edits ignore indexes past the end.
 * replaceModels, removeAt and setModel change the list without notifying listeners.
 */
package com.tencent.qcloud.tuiplayer.core.preload;

import android.text.TextUtils;

import com.tencent.qcloud.tuiplayer.core.model.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreloadTaskList {

    private final List<PlaylistItem> models;
    private final List<ModelChangeListener> listeners;

    public PreloadTaskList() {
        // Each single call on models is synchronized; the listeners list is a plain ArrayList.
        models = Collections.synchronizedList(new ArrayList<>());
        listeners = new ArrayList<>();
    }

    public void insertModels(List<PlaylistItem> models, int startIndex) {
        // A startIndex equal to the size appends at the end; a larger one is ignored and no
        // listener is notified.
        if (startIndex <= this.models.size()) {
            this.models.addAll(startIndex, models);
            for (ModelChangeListener listener : listeners) {
                listener.onModelsAdded(this);
            }
        }
    }

    public void replaceModels(List<PlaylistItem> models, int startIndex) {
        int currentSize = this.models.size();
        if (startIndex < currentSize) {
            // Example: with 5 items, startIndex 3 and 4 new items, endIndex 7 is clamped to 5.
            // Items 3 and 4 are removed and the 4 new items are inserted, leaving 7.
            int endIndex = startIndex + models.size();
            if (endIndex > currentSize) {
                endIndex = currentSize;
            }
            this.models.subList(startIndex, endIndex).clear();
            this.models.addAll(startIndex, models);
        }
    }

    public void resetModels(List<PlaylistItem> models) {
        // Listeners first get onModelsCleared with an empty list, then onModelsReset once the new
        // items are in.
        clear();
        this.models.addAll(models);
        for (ModelChangeListener listener : listeners) {
            listener.onModelsReset(this);
        }
    }

    public void removeRange(int startIndex, int count) {
        int endIndex = startIndex + count;
        // Example: with 5 items, startIndex 3 and count 3 give endIndex 6, so nothing is removed.
        // A count of 0 removes nothing but still notifies.
        if (startIndex < models.size() && endIndex <= models.size()) {
            models.subList(startIndex, endIndex).clear();
            for (ModelChangeListener listener : listeners) {
                listener.onModelsRemoved(this);
            }
        }
    }

    /**
     * 根据指定索引列表移除模型。
     */
    public void removeAt(List<Integer> indexList) {
        int currentSize = models.size(); // 移除前计算好所有模型的总数
        // 遍历并收集需要移除的模型
        List<PlaylistItem> modelsToRemove = new ArrayList<>();
        for (int i = 0; i < indexList.size(); i++) {
            Integer index = indexList.get(i);
            // Items are collected before any removal, so earlier removals cannot shift later
            // indexes. removeAll then drops every equal item, even at indexes not listed.
            if (index != null && index >= 0 && index < currentSize) {
                PlaylistItem model = models.get(index);
                if (model != null
                    && !modelsToRemove.contains(model)) { // Check for duplicates and null
                    modelsToRemove.add(model);
                }
            }
        }
        models.removeAll(modelsToRemove);// 使用removeAll的移除——保持剩余元素原始顺序
    }

    public void setModel(PlaylistItem item,int startIndex){
        // Replaces the item at startIndex in place; an index past the end is ignored.
        if(startIndex<models.size()){
            models.remove(startIndex);
            models.add(startIndex,item);
        }
    }

    public void addModels(List<PlaylistItem> models) {
        this.models.addAll(models);
        for (ModelChangeListener listener : listeners) {
            listener.onModelsAdded(this);
        }
    }

    public int getSize() {
        return models.size();
    }

    public void clear() {
        models.clear();
        for (ModelChangeListener listener : listeners) {
            listener.onModelsCleared(this);
        }
    }

    public PlaylistItem getModel(int position) {
        // A position equal to or past the size returns null instead of throwing.
        if (position >= models.size()) {
            return null;
        }
        return models.get(position);
    }

    public void addListener(ModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public PlaylistItem findModel(String cacheKey) {
        int currentSize = getSize();
        // Searches from the end, so the last item with a matching cache key is returned.
        // TextUtils.equals treats two null keys as equal.
        for (int i = currentSize - 1; i >= 0; i--) {
            PlaylistItem model = getModel(i);
            if (TextUtils.equals(model.getCacheKey(), cacheKey)) {
                return model;
            }
        }
        return null;
    }
}
