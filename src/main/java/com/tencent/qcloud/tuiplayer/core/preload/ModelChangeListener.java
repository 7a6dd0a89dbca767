package com.tencent.qcloud.tuiplayer.core.preload;

/**
 * Told by PreloadTaskList when its model list changes.
 */
public interface ModelChangeListener {
    void onModelsAdded(PreloadTaskList taskList);

    void onModelsReset(PreloadTaskList taskList);

    void onModelsRemoved(PreloadTaskList taskList);

    void onModelsCleared(PreloadTaskList taskList);
}
