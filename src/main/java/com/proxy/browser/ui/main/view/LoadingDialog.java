/*
 * Wraps a single full-screen Dialog that show creates lazily and dismiss drops, so calling show
 * while one is up does nothing. The dismiss listener clears the field only if it still refers to
 * the dismissed dialog and then notifies any DismissListener. createDialog builds the view from
 * its own layout and style, and the cancelable flag comes from the constructor.
 */
package com.proxy.browser.ui.main.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.util.DialogUtils;

public class LoadingDialog {

    public interface DismissListener {
        void onDismissed();
    }

    private Dialog dialog;
    private Context context;
    private boolean cancelable;
    private DismissListener dismissListener;

    public LoadingDialog(Context context, boolean cancelable) {
        this.context = context;
        this.cancelable = cancelable;
    }

    public void show() {
        if (dialog == null) {
            dialog = createDialog(context);
            // Replaces the false set in createDialog with the flag given to the constructor.
            dialog.setCancelable(cancelable);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Compares by identity so that a late dismiss of an older dialog cannot clear
                    // a newer one.
                    if (LoadingDialog.this.dialog == dialog) {
                        LoadingDialog.this.dialog = null;
                    }
                    if (dismissListener != null) {
                        dismissListener.onDismissed();
                    }
                }
            });
            DialogUtils.showSafely(dialog);
        }
    }

    public void dismiss() {
        if (dialog != null) {
            DialogUtils.dismissSafely(dialog);
            // Nulled at once so that a following show builds a new dialog even before the dismiss
            // callback has run.
            dialog = null;
        }
    }

    public Dialog createDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.ao, null);
        Dialog result = new Dialog(context, R.style.du);
        result.setCancelable(false);
        result.setContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return result;
    }

}
