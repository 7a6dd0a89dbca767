/*
 * Shows a styled dialog with a message and confirm and cancel buttons, inflated from a shared
 * layout in the constructor. Callers set the text with setContent and wire the buttons through the
 * listener setters or the getters. The shown code attaches no click handlers, so closing the
 * dialog is left to the caller's listeners.
 */
package com.alvilix.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvilix.mlearning.R;

/**
 * 功能说明：通用对话框
 */
public class CommonDialog extends Dialog {
    // 布局
    public TextView contentView;
    public Button positiveButton;
    public Button negativeButton;

    public CommonDialog(Context context){
        super(context, R.style.CommonDialog);

        // 加载对话框布局
        View view = LayoutInflater.from(getContext()).inflate(com.alvilix.common.R.layout.common_dialog,null);
        // 实例化构建
        contentView = view.findViewById(com.alvilix.common.R.id.dialog_text);
        positiveButton = view.findViewById(com.alvilix.common.R.id.dialog_btn_confirm);
        negativeButton = view.findViewById(com.alvilix.common.R.id.dialog_btn_cancel);
        // The lookups above must succeed, because every setter dereferences these fields without a
        // null check.
        setContentView(view);
    }

    /**
     * 获取负方向按钮
     * @return Button 负方向按钮
     */
    public Button getNegativeButton(){
        return this.negativeButton;
    }

    /**
     * 获取正方向按钮
     * @return Button 正方向按钮
     */
    public Button getPositiveButton(){
        return this.positiveButton;
    }

    /**
     * 设置弹出的文字内容
     * @param content 文字内容
     */
    public void setContent(String content){
        this.contentView.setText(content);
    }

    /**
     * 添加负方向按钮点击事件
     * @param listener 事件监听方法
     */
    public void setOnNegativeListener(View.OnClickListener listener){
        this.negativeButton.setOnClickListener(listener);
    }

    /**
     * 添加正方向按钮点击事件
     * @param listener 事件监听方法
     */
    public void setOnPositiveListener(View.OnClickListener listener){
        this.positiveButton.setOnClickListener(listener);
    }
}
