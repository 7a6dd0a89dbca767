/*
 * A generic RecyclerView adapter that keeps its models in one list and pairs every list change
 * with the matching RecyclerView notice, so only the affected pages refresh. Subclasses supply
 * holder creation and binding through createItemViewHolder and bindItem, and onCreateViewHolder
 * only forwards to the former. The mutators check their bounds, log and return on a bad start, and
 * hold a shared lock while they change the list and notify. Every position reports the same
 * default view type unless a subclass overrides getItemViewType.
 */
package com.tencent.qcloud.tuiplayer.shortvideo.adapter;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.qcloud.tuiplayer.shortvideo.common.TUIVideoConst;
import com.tencent.qcloud.tuiplayer.shortvideo.ui.view.TUIShortVideoListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseModelAdapter<T, K extends ItemViewHolder> extends RecyclerView.Adapter<K> {

    private static final String TAG = "TUIBaseAdapter";

    /**
     * Read by subclasses when they build item views; set through setVideoListener and may be null.
     */
    public TUIShortVideoListener videoListener;

    /**
     * Models in display order, so a page's adapter position is its index here.
     */
    public List<T> items = new ArrayList<>();

    /**
     * Each list-changing method holds this while it edits items and sends the matching
     * notification.
     */
    private final Object lock = new Object();

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        // RecyclerView passes a position in the range from zero to below the current size.
        T model = items.get(position);
        bindItem(holder, model, position);
    }

    @NonNull
    @Override
    public final K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @NonNull
    public abstract K createItemViewHolder(@NonNull ViewGroup parent, int viewType);

    /**
     * Gets the model already looked up by position, so implementations need not index items
     * themselves.
     */
    public abstract void bindItem(@NonNull K holder, T model, int position);

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<T> newItems) {
        synchronized (lock) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void appendItems(List<T> newItems) {
        synchronized (lock) {
            if (newItems == null) {
                return;
            }
            // The size before the add is the first new position: 4 items plus 3 new gives
            // notifyItemRangeInserted(4, 3), covering positions 4 to 6. An empty list gets a full
            // refresh instead.
            int totalCount = getItemCount();
            int addCount = newItems.size();
            this.items.addAll(newItems);
            if (totalCount > 0) {
                notifyItemRangeInserted(totalCount, addCount);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the VOD type here; subclasses override this to vary the type per
        // model.
        return TUIVideoConst.ItemType.ITEM_TYPE_VOD;
    }

    /**
     * The models at valid positions are collected first and then removed together, so one removal
     * does not shift the indexes of the others. Indexes that are null, negative or at least the
     * old size are skipped, and a model is collected once. For example, size 6 and [4, 1, 4] sort
     * to [1, 4, 4]; the loop below skips the repeated 4, then notifies 4 and 1.
     */
    public void removeItemsAt(List<Integer> removeIndexArray) {
        synchronized (lock) {
            int totalCount = getItemCount();
            List<T> removeItems = new ArrayList<>();
            // Sorts the caller's list in place, so the first and last entries bound the removed
            // positions. The list must not be empty.
            Collections.sort(removeIndexArray);
            int startIndex = removeIndexArray.get(0);
            int endIndex = removeIndexArray.get(removeIndexArray.size() - 1);
            for (int i = 0; i < removeIndexArray.size(); i++) {
                Integer removeIndex = removeIndexArray.get(i);
                if (removeIndex != null && removeIndex >= 0 && removeIndex < totalCount) {
                    T deleteItem = items.get(removeIndex);
                    if (deleteItem != null && !removeItems.contains(deleteItem)) {
                        removeItems.add(deleteItem);
                    }
                }
            }
            items.removeAll(removeItems);
            // Each removed position is notified on its own, highest first, so the positions not
            // removed between them keep their pages.
            for (int i = removeIndexArray.size() - 1; i >= 0; i--) {
                int removeIndex = removeIndexArray.get(i);
                // A repeated index equals the entry before it in the sorted list, so each position
                // is reported once.
                if (removeIndex >= startIndex && removeIndex <= endIndex && removeIndex < totalCount
                        && (i == 0 || removeIndex != removeIndexArray.get(i - 1))) {
                    notifyItemRemoved(removeIndex);
                }
            }
        }
    }

    /**
     * A start equal to the size appends, and a start past it logs and changes nothing. Size 3,
     * start 1 and 2 models move the old items at 1 and 2 to 3 and 4 and report 2 inserted at 1.
     */
    public void insertItems(List<T> newItems, int startIndex) {
        synchronized (lock) {
            int totalCount = getItemCount();
            if (newItems == null || startIndex > totalCount) {
                LiteavLog.e(TAG, "insertModels startIndex out of range or models is null");
                return;
            }
            int addCount = newItems.size();
            this.items.addAll(startIndex, newItems);
            notifyItemRangeInserted(startIndex, addCount);
        }
    }

    /**
     * The count is clipped at the end: size 5, start 3 and count 4 give end 7, cut to 5, so
     * positions 3 and 4 are removed and 2 removals at 3 are reported. A start at or past the size
     * logs and returns.
     */
    public void removeRange(int startIndex, int count) {
        synchronized (lock) {
            int endIndex = startIndex + count;
            int totalCount = getItemCount();
            if (endIndex > totalCount) {
                endIndex = totalCount;
            }
            if (startIndex >= totalCount) {
                LiteavLog.e(TAG, "removeModels startIndex out of range");
                return;
            }
            this.items.subList(startIndex, endIndex).clear();
            notifyItemRangeRemoved(startIndex, endIndex - startIndex);
        }
    }

    public void replaceRange(List<T> newModels, int startIndex) {
        synchronized (lock) {
            int totalCount = getItemCount();
            // newModels must not be null; its size sets how far the cleared range reaches.
            int count = newModels.size();
            int endIndex = startIndex + count;
            if (startIndex >= totalCount) {
                LiteavLog.e(TAG, "replaceRangeData startIndex out of range");
                return;
            }
            // Models beyond the old end are added, not replaced. For example, size 5, start 3 and
            // 4 models clear positions 3 and 4, then insert 4, leaving 7 items: 3 and 4 are
            // notified as changed, 5 and 6 as inserted.
            if (endIndex > totalCount) {
                endIndex = totalCount;
            }
            // Inside the old size, exactly count items are cleared and count inserted, so
            // positions after the range keep their index.
            this.items.subList(startIndex, endIndex).clear();
            this.items.addAll(startIndex, newModels);
            notifyItemRangeChanged(startIndex, endIndex - startIndex);
            if (count > endIndex - startIndex) {
                notifyItemRangeInserted(endIndex, count - (endIndex - startIndex));
            }
        }
    }

    /**
     * Removing and then adding at the same index keeps the size and every other position, so only
     * that index is reported changed. An index at or past the size logs and returns.
     */
    public void replaceItem(T newItem, int index) {
        synchronized (lock) {
            int totalCount = getItemCount();
            if (index >= totalCount) {
                LiteavLog.e(TAG, "replaceData index out of range");
                return;
            }
            this.items.remove(index);
            this.items.add(index, newItem);
            notifyItemChanged(index);
        }
    }

    public void setVideoListener(TUIShortVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Hands out the adapter's own list rather than a copy; edits made through it send no
     * notification.
     */
    public List<T> getItems() {
        return items;
    }
}
