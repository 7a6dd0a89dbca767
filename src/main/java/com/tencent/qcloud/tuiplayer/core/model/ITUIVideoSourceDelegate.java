package com.tencent.qcloud.tuiplayer.core.model;

/**
 * A source that tells the item view showing it about changes; attachView(null) detaches.
 */
public interface ITUIVideoSourceDelegate {
    void attachView(ITUISourceObserver observer);
}
