/*
 * A centered, full-width dialog with two checkboxes and two buttons, where either button passes
 * the combined checkbox state to an ExitListener as a SelectStatus. No code here dismisses the
 * dialog, so closing it is left to the listener. Views and listeners are built in onCreate, so the
 * checkboxes exist only once the dialog has been created. Checking either box logs its own
 * analytics event.
 */
package com.proxy.browser.ui.main.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.analytics.Analytics;

public class ExitConfirmDialog extends Dialog {

    /**
     * Encodes both checkboxes: NONE means neither is checked, CLEAN only clearCacheCheck, NOT_SHOW
     * only dontShowCheck, and All both.
     */
    public enum SelectStatus {
        SELECT_STATUS_NONE,
        SELECT_STATUS_CLEAN,
        SELECT_STATUS_NOT_SHOW,
        SELECT_STATUS_All
    }

    /**
     * Holds only the context; create is the same as calling the constructor directly.
     */
    public static final class Builder {
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ExitConfirmDialog create() {
            return new ExitConfirmDialog(context);
        }
    }

    public ExitConfirmDialog(Context context) {
        super(context, R.style.dl);
    }

    private AppCompatCheckBox clearCacheCheck;
    private AppCompatCheckBox dontShowCheck;

    private ExitListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.al);
        clearCacheCheck = findViewById(R.id.bp);
        dontShowCheck = findViewById(R.id.bq);
        findViewById(R.id.bo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes both buttons do nothing.
                if (listener != null) {
                    listener.onCancel(getSelectStatus());
                }
            }
        });
        findViewById(R.id.br).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onExit(getSelectStatus());
                }
            }
        });
        clearCacheCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking logs an event; unchecking is silent.
                if (isChecked) {
                    Analytics.logEvent("exit_clear_check");
                }
            }
        });
        dontShowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Analytics.logEvent("exit_dontshow_check");
                }
            }
        });
    }

    /**
     * Tests three exact combinations and leaves both-checked to the final branch. Example:
     * dontShowCheck checked and clearCacheCheck unchecked gives NOT_SHOW; both checked gives All.
     */
    private SelectStatus getSelectStatus() {
        if (dontShowCheck.isChecked() && !clearCacheCheck.isChecked()) {
            return SelectStatus.SELECT_STATUS_NOT_SHOW;
        } else if (!dontShowCheck.isChecked() && clearCacheCheck.isChecked()) {
            return SelectStatus.SELECT_STATUS_CLEAN;
        } else if (!dontShowCheck.isChecked() && !clearCacheCheck.isChecked()) {
            return SelectStatus.SELECT_STATUS_NONE;
        } else {
            return SelectStatus.SELECT_STATUS_All;
        }
    }

    public void setListener(ExitListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        // Window attributes are changed after super.show so the window is already set up; the
        // dialog is centered, stretched to full width, sized to its content, and its decor padding
        // is removed.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(params);
    }

    /**
     * Receives clicks on the dialog's two buttons together with the checkbox state.
     */
    public interface ExitListener {
        void onCancel(SelectStatus status);

        void onExit(SelectStatus status);
    }
}
