/*
 * Callback through which a video source reports changed ext info.
 */
package com.tencent.qcloud.tuiplayer.core.model;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;

public interface ITUISourceObserver {
    void onExtInfoChanged(final TUIVideoSource model);
}
