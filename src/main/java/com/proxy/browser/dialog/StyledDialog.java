/*
 * Dialog base that passes the theme R.style.h to the Dialog constructor, so every subclass uses
 * it.
 */
package com.proxy.browser.dialog;

import android.app.Dialog;
import android.content.Context;

import com.browser.android.mobile.web.fast.magic.R;

/**
 * 对话框基类，用于指定基础样式
 */
public class StyledDialog extends Dialog {

    public StyledDialog(Context context) {
        super(context, R.style.h);
    }
}
