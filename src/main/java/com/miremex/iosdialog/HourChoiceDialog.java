/*
 * Shows an hour picker as a dialog pinned to the bottom of the screen, listing hours 0 to 23 in a
 * scrolling list. init must run first, because it builds the dialog and the picker that show later
 * uses. The selectedHour field is shared: initData sets it, the picker listener updates it as the
 * list scrolls, show scrolls to it, and the yes button passes it to the callback after closing the
 * dialog.
 */
package com.miremex.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.miremex.iosdialog.library.adapter.ScrollPickerAdapter;
import com.miremex.iosdialog.library.view.ScrollPickerView;

import java.util.ArrayList;
import java.util.List;

public class HourChoiceDialog {

    private Context context;
    private Dialog dialog;
    private Display display;
    private View yesView;
    private View noView;
    private HourChoiceDialog.YesCallBack yesCallBack;
    private ScrollPickerView scrollPicker;
    //当前选中的值
    private int selectedHour = 0;

    public HourChoiceDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Needs scrollPicker to be set already, so it can only run from init after the view lookup.
     */
    private void setupHourPicker(){
        List<String> dataList = new ArrayList<>();
        // Each list index equals the hour it shows, so show can pass selectedHour straight to
        // scrollToPosition.
        for (int i = 0; i < 24; i++) {
            dataList.add(i + "");
        }

        //初始化样式
        ScrollPickerAdapter<String> mAdapter = new ScrollPickerAdapter.ScrollPickerAdapterBuilder<String>(context)
                .setDataList(dataList)
                .selectedItemOffset(1)
                .setOnClickListener(new ScrollPickerAdapter.OnClickListener() {
                    @Override
                    public void onSelectedItemClicked(View view) {
                    }

                    @Override
                    public void onSelectedItem(View view) {
                        // A view with no tag leaves the previous hour in place, but a tag that is
                        // not a number makes Integer.parseInt throw NumberFormatException.
                        String time = (String) view.getTag();
                        if(time != null){
                            selectedHour = Integer.parseInt(time);
                        }
                    }
                })
                .build();
        scrollPicker.setAdapter(mAdapter);
    }

    public HourChoiceDialog init(String titleStr) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_choicehour, null);
        // 设置Dialog最小宽度为屏幕宽度
        view.setMinimumWidth(display.getWidth());
        yesView = view.findViewById(R.id.tv_yes);
        noView = view.findViewById(R.id.tv_no);

        yesView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs, and it closes even when no callback
                // is registered.
                dialog.dismiss();
                if (yesCallBack != null) {
                    yesCallBack.onYesCallBack(selectedHour);
                }
            }
        });
        noView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // A null or empty title keeps whatever text the layout already has.
        if(!TextUtils.isEmpty(titleStr)){
            TextView textView = (TextView)view.findViewById(R.id.tv_title);
            textView.setText(titleStr);
        }

        scrollPicker = (ScrollPickerView) view.findViewById(R.id.scroll_picker_view);
        scrollPicker.setLayoutManager(new LinearLayoutManager(context));

        // Must come after the layout manager is set, because the adapter is attached to this same
        // picker.
        setupHourPicker();

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        // With gravity at bottom-left and both offsets at 0, the window sits flush with the
        // bottom-left corner; the minimum width set above makes it span the screen.
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        return this;
    }

    /**
     * Only stores the value and does not scroll, so it may be called before or after init; it
     * takes effect when show runs.
     */
    public HourChoiceDialog initData(int selectedHour){
        this.selectedHour = selectedHour;
        return this;
    }

    public HourChoiceDialog setOnYesCallBack(YesCallBack yesCallBack) {
        this.yesCallBack = yesCallBack;
        return this;
    }

    public void show() {
        dialog.show();
        // Scrolls after the dialog is shown, so a hour preset with initData (for example 7) brings
        // position 7 into view.
        scrollPicker.scrollToPosition(selectedHour);
    }

    public interface YesCallBack {
        public void onYesCallBack(int hour);
    }
}
