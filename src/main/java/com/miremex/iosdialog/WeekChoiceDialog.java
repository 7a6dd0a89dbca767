/*
 * Shows a dialog pinned to the bottom of the screen with seven weekday check boxes, numbered from
 * Sunday as 0 to Saturday as 6. init looks up the boxes and builds the dialog, so it must run
 * before initData or show, both of which use those fields. initData checks boxes from a
 * comma-separated day string, and the yes button turns the checked boxes back into that same
 * string format plus a set of day numbers. It then passes both to the callback.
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
import android.widget.CheckBox;

import java.util.HashSet;
import java.util.Set;

public class WeekChoiceDialog {

    private Context context;
    private Dialog dialog;
    private Display display;
    private View yesView;
    private View noView;
    private WeekChoiceDialog.YesCallBack yesCallBack;
    private CheckBox sundayBox;
    private CheckBox mondayBox;
    private CheckBox tuesdayBox;
    private CheckBox wednesdayBox;
    private CheckBox thursdayBox;
    private CheckBox fridayBox;
    private CheckBox saturdayBox;

    public WeekChoiceDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Sets all seven boxes at once; initData uses it to clear old checks before applying a list,
     * or to check every day.
     */
    private void setAllChecked(boolean checked){
        sundayBox.setChecked(checked);
        mondayBox.setChecked(checked);
        tuesdayBox.setChecked(checked);
        wednesdayBox.setChecked(checked);
        thursdayBox.setChecked(checked);
        fridayBox.setChecked(checked);
        saturdayBox.setChecked(checked);
    }

    /**
     * Checks the box for one day number. A number outside 0 to 6 falls through the switch and
     * changes nothing. Text that is not a plain integer, such as " 2" with a space, makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void checkDay(String str){
        switch (Integer.parseInt(str)){
            case 0:
                sundayBox.setChecked(true);
                break;
            case 1:
                mondayBox.setChecked(true);
                break;
            case 2:
                tuesdayBox.setChecked(true);
                break;
            case 3:
                wednesdayBox.setChecked(true);
                break;
            case 4:
                thursdayBox.setChecked(true);
                break;
            case 5:
                fridayBox.setChecked(true);
                break;
            case 6:
                saturdayBox.setChecked(true);
                break;
        }
    }

    public WeekChoiceDialog init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_choiceweek, null);
        // 设置Dialog最小宽度为屏幕宽度
        view.setMinimumWidth(display.getWidth());
        // Each box is stored in a field, so later calls to initData and to the yes handler can
        // read and set the same check boxes.
        mondayBox = (CheckBox) view.findViewById(R.id.cb_monday);
        tuesdayBox = (CheckBox) view.findViewById(R.id.cb_tuesday);
        wednesdayBox = (CheckBox) view.findViewById(R.id.cb_wednesday);
        thursdayBox = (CheckBox) view.findViewById(R.id.cb_thursday);
        fridayBox = (CheckBox) view.findViewById(R.id.cb_friday);
        saturdayBox = (CheckBox) view.findViewById(R.id.cb_saturday);
        sundayBox = (CheckBox) view.findViewById(R.id.cb_sunday);
        yesView = view.findViewById(R.id.tv_yes);
        noView = view.findViewById(R.id.tv_no);

        yesView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first; the day string and set are built only if a callback is
                // registered.
                dialog.dismiss();
                if (yesCallBack != null) {
                    // Days are added in Sunday-first order, and each one is followed by a comma.
                    // For example, with Sunday and Wednesday checked, the callback gets "0,3," and
                    // the set {0, 3}; with none checked, it gets "" and an empty set.
                    StringBuffer stringBuffer = new StringBuffer();
                    Set<Integer> days = new HashSet<>();
                    if(sundayBox.isChecked()){
                        days.add(0);
                        stringBuffer.append("0,");
                    }
                    if(mondayBox.isChecked()){
                        days.add(1);
                        stringBuffer.append("1,");
                    }
                    if(tuesdayBox.isChecked()){
                        days.add(2);
                        stringBuffer.append("2,");
                    }
                    if(wednesdayBox.isChecked()){
                        days.add(3);
                        stringBuffer.append("3,");
                    }
                    if(thursdayBox.isChecked()){
                        days.add(4);
                        stringBuffer.append("4,");
                    }
                    if(fridayBox.isChecked()){
                        days.add(5);
                        stringBuffer.append("5,");
                    }
                    if(saturdayBox.isChecked()){
                        days.add(6);
                        stringBuffer.append("6,");
                    }
                    yesCallBack.onYesCallBack(stringBuffer.toString(),days);
                }
            }
        });
        // Closes the dialog without calling the callback, so the boxes keep any changes for the
        // next show.
        noView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        // With gravity at bottom-left and zero offsets, the window sits at the bottom edge; the
        // minimum width set earlier makes it span the screen.
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        return this;
    }

    /**
     * When isAllChecked is true, allDay is ignored. When it is false and allDay is null or empty,
     * no box is touched.
     */
    public WeekChoiceDialog initData(String allDay,boolean isAllChecked){
        if(isAllChecked){
            setAllChecked(true);
        }else {
            if(!TextUtils.isEmpty(allDay)){
                setAllChecked(false);
                // String.split drops trailing empty strings, so a string from the yes button such
                // as "1,5," becomes ["1","5"] and checks Monday and Friday. A repeated day is
                // harmless because it only checks the same box again.
                String[] days = allDay.split(",");
                for(String strDay : days){
                    checkDay(strDay);
                }
            }
        }
        return this;
    }

    public WeekChoiceDialog setOnYesCallBack(YesCallBack yesCallBack) {
        this.yesCallBack = yesCallBack;
        return this;
    }

    /**
     * init must have run first, since dialog is only created there.
     */
    public void show() {
        dialog.show();
    }

    public interface YesCallBack {
        /**
         * allDay uses the same format that initData reads, so a saved value can be passed back in
         * to restore the checks.
         */
        public void onYesCallBack(String allDay, Set<Integer> days);
    }
}
