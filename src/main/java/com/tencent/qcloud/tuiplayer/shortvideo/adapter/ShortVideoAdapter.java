/*
 * Shows TUIVideoSource models as video item views, each built with a layer manager from the
 * current strategy and handed to the listener at creation. Bound views are tracked by the position
 * they were bound at, so callers can fetch a page's view, and actions queued for a position run
 * once that position is bound. A view leaves the map when recycled, and all tracked views are
 * destroyed together when the adapter is detached from its RecyclerView. The strategy is read only
 * while views are created.
 */
package com.tencent.qcloud.tuiplayer.shortvideo.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.qcloud.tuiplayer.core.api.TUIVideoStrategy;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUIBaseVideoView;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUILayerManger;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;
import com.tencent.qcloud.tuiplayer.shortvideo.ui.view.TUIShortVideoItemView;
import com.tencent.qcloud.tuiplayer.shortvideo.ui.view.TUIShortVideoListener;

public class ShortVideoAdapter extends BaseModelAdapter<TUIVideoSource, ShortVideoAdapter.ShortVideoViewHolder> {

    /**
     * Actions keyed by adapter position; each runs and is removed the next time that position is
     * bound, and all are dropped on release.
     */
    private final SparseArray<Runnable> pendingActions = new SparseArray<>();

    /**
     * Currently bound views keyed by the position they had when bound.
     */
    private final SparseArray<TUIBaseVideoView> videoViews = new SparseArray<>();
    /**
     * Used only when item views are created, so setStrategy affects only views built afterwards.
     */
    private TUIVideoStrategy strategy = new TUIVideoStrategy.Builder().build();

    private OnItemClickListener clickListener;

    public static class ShortVideoViewHolder extends ItemViewHolder {

        public ShortVideoViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The layer manager is bound to the view before the display view exists, and the listener
         * gets the manager last, after both. The display view comes from the strategy's factory
         * when it has one, otherwise the view builds its default.
         */
        public static View createItemView(ViewGroup parent, int viewType, TUIShortVideoListener videoListener,
                                          TUIVideoStrategy strategy) {
            TUIPlayerLog.v("TUIShortVideoAdapter", "start createShortVideoItemView, viewType:" + viewType);
            TUIBaseVideoView itemVideoView = new TUIShortVideoItemView(parent.getContext());
            TUILayerManger videoLayerManager = new TUILayerManger(parent.getContext(), strategy);
            videoLayerManager.bindVideoView(itemVideoView);
            if (strategy.mDisplayViewFactory != null) {
                LiteavLog.i("TUIShortVideoAdapter", "start use user's mDisplayViewFactory");
                itemVideoView.createDisplayView(strategy.mDisplayViewFactory.createDisplayView());
            } else {
                itemVideoView.createDisplayView();
            }
            if (videoListener != null) {
                videoListener.onCreateItemLayer(videoLayerManager, viewType);
            }
            return itemVideoView;
        }
    }

    @NonNull
    @Override
    public ShortVideoViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = ShortVideoViewHolder.createItemView(parent, viewType, videoListener, strategy);
        return new ShortVideoViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // A model with a non-negative extViewType uses it as its type; a negative value or a null
        // model falls back to the VOD type. For example, -1 gives the VOD type and 2 gives 2.
        TUIVideoSource videoModel = items.get(position);
        int viewType = super.getItemViewType(position);
        if (videoModel != null) {
            viewType = videoModel.extViewType >= 0 ? videoModel.extViewType : viewType;
        }
        return viewType;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        releaseVideoViews();
    }

    public void clearPendingActions() {
        pendingActions.clear();
    }

    public void releaseVideoViews() {
        // Calls onViewDestroyed on each non-null tracked view, then drops queued actions and the
        // map; views already recycled out of the map are not touched.
        for (int i = 0; i < videoViews.size(); i++) {
            TUIBaseVideoView baseVideoView = videoViews.valueAt(i);
            if (baseVideoView == null) {
                continue;
            }
            baseVideoView.onViewDestroyed();
        }
        clearPendingActions();
        videoViews.clear();
    }

    public void setStrategy(TUIVideoStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public void bindItem(@NonNull ShortVideoViewHolder holder, TUIVideoSource model, int position) {
        // The click handler reads the holder's position at click time, since removals before it
        // move the page without binding it again.
        int adapterPosition = holder.getAdapterPosition();
        TUIBaseVideoView videoView = (TUIBaseVideoView) holder.itemView;
        videoView.bindVideoModel(model);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (clickListener != null && position != RecyclerView.NO_POSITION) {
                    TUIVideoSource videoModel = items.get(position);
                    clickListener.onItemClick(videoModel, position);
                }
            }
        });
        // Recorded under its position before the queued action runs, so an action can reach this
        // view through getVideoView.
        videoViews.put(adapterPosition, videoView);
        runPendingAction(adapterPosition);
        TUIPlayerLog.i("TUIShortVideoAdapter", "onBindViewHolder:" + adapterPosition);
    }

    @Override
    public void onViewRecycled(@NonNull ShortVideoViewHolder holder) {
        super.onViewRecycled(holder);
        TUIBaseVideoView videoView = (TUIBaseVideoView) holder.itemView;
        // The view is told it was recycled whether or not it is still in the map.
        videoView.onViewRecycled();
        // Used only for the log line below.
        int adapterPosition = holder.getAdapterPosition();
        // Removed by view, not by position: a removed item's holder has no position any more.
        int index = videoViews.indexOfValue(videoView);
        if (index >= 0) {
            videoViews.removeAt(index);
        }
        TUIPlayerLog.i("TUIShortVideoAdapter", "onViewRecycled:" + adapterPosition);
    }

    private void runPendingAction(int key) {
        Runnable action = pendingActions.get(key);
        if (action != null) {
            action.run();
            pendingActions.remove(key);
        }
    }

    /**
     * Replaces any earlier action for the same key; it runs at the next bind of that position, not
     * at once.
     */
    public void setPendingAction(int key, Runnable action) {
        pendingActions.put(key, action);
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(TUIVideoSource videoModel, int position);
    }

    /**
     * Returns null for a position with no bound view at present.
     */
    public TUIBaseVideoView getVideoView(int position) {
        return videoViews.get(position);
    }
}
