/*
 * Applies list edits to two stores in step, always the ShortVideoAdapter first and then the
 * TUIPlayerManager. Inserted and replacing models are first copied with TUIDataUtils, and the same
 * copies go to both stores. After an edit, if the index PlayerBridge reports as playing falls in
 * the edited range, playback of the current page is re-posted at a clamped index. Reads of count,
 * current item and page data go straight to these collaborators.
 */
package com.tencent.qcloud.tuiplayer.shortvideo.impl;

import androidx.annotation.Nullable;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.qcloud.tuiplayer.core.api.PlayerBridge;
import com.tencent.qcloud.tuiplayer.core.api.TUIPlayerManager;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.tools.TUIDataUtils;
import com.tencent.qcloud.tuiplayer.shortvideo.adapter.ShortVideoAdapter;
import com.tencent.qcloud.tuiplayer.shortvideo.api.data.TUIShortVideoDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShortVideoDataManagerImpl implements TUIShortVideoDataManager {
    private static final String TAG = "TUIShortVideoDataManagerImpl";

    /**
     * Backs the pages; its count bounds the clamped replay index.
     */
    private final ShortVideoAdapter dataStore;
    private final TUIPlayerManager playerManager;
    private final PlayerBridge playerBridge;

    public ShortVideoDataManagerImpl(ShortVideoAdapter store, TUIPlayerManager mgr, PlayerBridge bridge) {
        this.dataStore = store;
        this.playerManager = mgr;
        this.playerBridge = bridge;
    }

    @Override
    public void addData(final TUIVideoSource model, final int index) {
        LiteavLog.i(TAG, "addData ,index:" + index);
        // Wraps the single model in a list so it takes the same copy and insert path as range
        // inserts.
        List<TUIVideoSource> list = new ArrayList<>();
        list.add(model);
        List<TUIVideoSource> tuiVideoSourceList = TUIDataUtils.copyModels(list);
        dataStore.insertItems(tuiVideoSourceList, index);
        playerManager.insertModels(tuiVideoSourceList, index);
        // Replays when the playing index equals the insert position, where the new item now sits.
        replayIfInCurrentRange(index, index + 1);
    }

    @Override
    public void addRangeData(final List<TUIVideoSource> dataSourceList, final int startIndex) {
        LiteavLog.i(TAG, "addRangeData ,startIndex:" + startIndex);
        List<TUIVideoSource> list = TUIDataUtils.copyModels(dataSourceList);
        dataStore.insertItems(list, startIndex);
        playerManager.insertModels(list, startIndex);
        // Only the start index is checked, so a range insert replays only when the playing index
        // equals startIndex.
        replayIfInCurrentRange(startIndex, startIndex + 1);
    }

    @Override
    public int getCurrentDataCount() {
        LiteavLog.i(TAG, "getCurrentDataCount");
        return dataStore.getItemCount();
    }

    @Override
    public int getCurrentIndex() {
        LiteavLog.i(TAG, "getCurrentIndex");
        // Comes from the PlayerBridge, not from the adapter or the player manager.
        return playerBridge.getCurrentPlayingIndex();
    }

    @Override
    public TUIVideoSource getCurrentModel() {
        LiteavLog.i(TAG, "getCurrentModel");
        return playerManager.getCurrentModel();
    }

    @Nullable
    @Override
    public TUIVideoSource getDataByPageIndex(int pageIndex) {
        LiteavLog.i(TAG, "getDataByPageIndex ,index:" + pageIndex);
        List<TUIVideoSource> list = dataStore.getItems();
        // A null list, or an index at or past the end, gives null.
        if (list != null && list.size() > pageIndex) {
            return list.get(pageIndex);
        }
        return null;
    }

    @Override
    public void removeData(final int position) {
        LiteavLog.i(TAG, "removeData ,index:" + position);
        dataStore.removeRange(position, 1);
        playerManager.removeModels(position, 1);
        replayIfInCurrentRange(position, position + 1);
    }

    @Override
    public void removeDataByIndex(List<Integer> removeIndexList) {
        LiteavLog.i(TAG, "removeDataByIndex ,removeIndexList:" + removeIndexList);
        if (removeIndexList == null || removeIndexList.isEmpty()) {
            return;
        }
        Collections.sort(removeIndexList);
        int playingIndex = playerBridge.getCurrentPlayingIndex();
        // Counts the removed indices before the playing one to find where the playing item lands.
        // Playing 5 and removing [1, 3, 5, 7] leaves two removals before it, so the result is 3.
        int pendingCheckIndex = playingIndex;
        for (int i = 0; i < removeIndexList.size(); i++) {
            if (removeIndexList.get(i) >= playingIndex) {
                break;
            }
            pendingCheckIndex--;
        }
        // Both stores receive the same sorted list.
        dataStore.removeItemsAt(removeIndexList);
        playerManager.removeModelByIndex(removeIndexList);
        // Replays, at the adjusted index, only when the playing item itself was removed.
        if (removeIndexList.contains(playingIndex)) {
            LiteavLog.i(TAG, "checkIfMakeCurrentPage has replay current page");
            playerBridge.postHandlePlayCurrent(pendingCheckIndex);
        }
    }

    @Override
    public void removeRangeData(final int startIndex, final int number) {
        LiteavLog.i(TAG, "removeRangeData ,index:" + startIndex + ",count:" + number);
        dataStore.removeRange(startIndex, number);
        playerManager.removeModels(startIndex, number);
        // Removing 3 items from index 2 replays when the playing index is 2, 3 or 4.
        replayIfInCurrentRange(startIndex, startIndex + number);
    }

    @Override
    public void replaceData(final TUIVideoSource model, final int index) {
        LiteavLog.i(TAG, "replaceData ,index:" + index);
        TUIVideoSource tuiVideoSourceModel = TUIDataUtils.copyModel(model);
        dataStore.replaceItem(tuiVideoSourceModel, index);
        playerManager.replaceModel(tuiVideoSourceModel, index);
        // Replacing the playing index re-posts playback at that page for the new model.
        replayIfInCurrentRange(index, index + 1);
    }

    @Override
    public void replaceRangeData(final List<TUIVideoSource> dataSourceList, final int startIndex) {
        LiteavLog.i(TAG, "replaceRangeData ,startIndex:" + startIndex);
        List<TUIVideoSource> list = TUIDataUtils.copyModels(dataSourceList);
        dataStore.replaceRange(list, startIndex);
        playerManager.replaceRangeModel(list, startIndex);
        replayIfInCurrentRange(startIndex, startIndex + dataSourceList.size());
    }

    /**
     * Reads the playing index after the edit. The range is half-open, so endExclusive itself does
     * not trigger a replay. With 4 items left and playing index 5 inside the range, it posts 3.
     */
    private void replayIfInCurrentRange(int startIndex, int endExclusive) {
        int currentIndex = playerBridge.getCurrentPlayingIndex();
        if (currentIndex >= startIndex && currentIndex < endExclusive) {
            int max = dataStore.getItemCount();
            // Clamps the index to the last item before posting. An empty list gives 0.
            if (currentIndex >= max) {
                currentIndex = max-1;
            }
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            LiteavLog.i(TAG, "checkIfMakeCurrentPage has replay current page");
            playerBridge.postHandlePlayCurrent(currentIndex);
        }
    }
}
