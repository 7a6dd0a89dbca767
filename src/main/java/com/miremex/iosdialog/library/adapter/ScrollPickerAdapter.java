package com.miremex.iosdialog.library.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of a {@link com.miremex.iosdialog.library.view.ScrollPickerView}. The data is framed by
 * selectedItemOffset empty rows above and below, so that every data item can reach the middle row,
 * which is the selected one; the picker shows 2 * selectedItemOffset + 1 rows. A data row's view
 * is tagged with its text, an empty row's with null.
 */
public class ScrollPickerAdapter<T> extends RecyclerView.Adapter<ScrollPickerAdapter.ScrollPickerViewHolder> {
    private static final int ITEM_HEIGHT_DP = 44;

    private final Context context;
    private final List<T> dataList = new ArrayList<>();
    private int selectedItemOffset;
    private OnClickListener onClickListener;
    private View selectedView;

    private ScrollPickerAdapter(Context context) {
        this.context = context;
    }

    public int getItemHeight() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT_DP,
                context.getResources().getDisplayMetrics());
    }

    public int getVisibleItemCount() {
        return selectedItemOffset * 2 + 1;
    }

    /**
     * Called by the picker with the row that settled in the middle.
     */
    public void onSelected(View view) {
        selectedView = view;
        if (onClickListener != null) {
            onClickListener.onSelectedItem(view);
        }
    }

    @NonNull
    @Override
    public ScrollPickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getItemHeight()));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTextColor(0xFF333333);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null && v == selectedView) {
                    onClickListener.onSelectedItemClicked(v);
                }
            }
        });
        return new ScrollPickerViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ScrollPickerViewHolder holder, int position) {
        int index = position - selectedItemOffset;
        String text = index >= 0 && index < dataList.size() ? String.valueOf(dataList.get(index)) : null;
        holder.textView.setText(text);
        holder.textView.setTag(text);
    }

    @Override
    public int getItemCount() {
        return dataList.size() + selectedItemOffset * 2;
    }

    public static class ScrollPickerViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ScrollPickerViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    public interface OnClickListener {
        /** The middle row was tapped. */
        void onSelectedItemClicked(View view);

        /** A row settled in the middle; its tag is its text, or null for an empty row. */
        void onSelectedItem(View view);
    }

    public static class ScrollPickerAdapterBuilder<T> {
        private final ScrollPickerAdapter<T> adapter;

        public ScrollPickerAdapterBuilder(Context context) {
            adapter = new ScrollPickerAdapter<>(context);
        }

        public ScrollPickerAdapterBuilder<T> setDataList(List<T> dataList) {
            adapter.dataList.clear();
            adapter.dataList.addAll(dataList);
            return this;
        }

        public ScrollPickerAdapterBuilder<T> selectedItemOffset(int selectedItemOffset) {
            adapter.selectedItemOffset = selectedItemOffset;
            return this;
        }

        public ScrollPickerAdapterBuilder<T> setOnClickListener(OnClickListener onClickListener) {
            adapter.onClickListener = onClickListener;
            return this;
        }

        public ScrollPickerAdapter<T> build() {
            return adapter;
        }
    }
}
