/*
 * Builder collects a title, a message and a PrivacyListener into one DialogContent, and create
 * passes it to the constructor. onCreate picks one of two layouts by screen height, fills the text
 * views from resources and the content, and wires share, help, close and the back key to the
 * listener. show then centers the window at full width.
 */
package com.proxy.browser.ui.main.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.util.DisplayUtil;

/**
 * Share dialog (VIP time, how sharing earns more) whose buttons only call the listener. Nothing here dismisses it, and touching
 * outside does not close it.
 */
public class PrivacyDialog extends Dialog {

    public interface PrivacyListener {
        void onHelpClick();

        void onShareClick();

        void onBackPressed();

        void onCloseClick();
    }

    /**
     * A plain holder filled by Builder; the enclosing classes write its fields directly rather
     * than through setters.
     */
    private static class DialogContent {
        private SpannableString title;
        private SpannableString message;
        private PrivacyListener listener;

        public DialogContent() {}

        public SpannableString getTitle() {
            return title;
        }

        public SpannableString getMessage() {
            return message;
        }
    }

    /**
     * Each setter writes into the same DialogContent and returns the builder for chaining; fields
     * never set stay null.
     */
    public static class Builder {
        private Context context;
        private DialogContent content;

        public Builder(Context context) {
            this.context = context;
            this.content = new DialogContent();
        }

        public Builder setTitle(SpannableString title) {
            content.title = title;
            return this;
        }


        public Builder setMessage(SpannableString message) {
            content.message = message;
            return this;
        }

        public Builder setListener(PrivacyListener listener) {
            content.listener = listener;
            return this;
        }

        /**
         * Dialogs created from one builder share its DialogContent, so later setter calls change
         * what they show and which listener they call.
         */
        public PrivacyDialog create() {
            return new PrivacyDialog(context, content);
        }
    }

    private DialogContent content;

    public PrivacyDialog(Context context, DialogContent content) {
        super(context, R.style.dl);
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @SuppressLint("StringFormatMatches")
    private void initViews() {
        // Heights above 800 as reported by DisplayUtil.getScreenHeight use one layout and all
        // others the alternate; both layouts must contain every id looked up below.
        if (DisplayUtil.getScreenHeight(getContext()) > 800) {
            setContentView(R.layout.bq);
        } else {
            setContentView(R.layout.br);
        }

        ((TextView) findViewById(R.id.ej)).setText(getContext().getResources()
                .getString(R.string.ca, Integer.valueOf(5), Integer.valueOf(1)));
        ((TextView) findViewById(R.id.ef)).setText(getContext().getResources()
                .getString(R.string.be, Integer.valueOf(7)));
        ((TextView) findViewById(R.id.ee)).setText(content.getTitle());
        ((TextView) findViewById(R.id.eg)).setText(content.getMessage());
        findViewById(R.id.ei).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler checks both content and listener for null, so a dialog built
                // without setListener ignores taps.
                if (content != null && content.listener != null) {
                    content.listener.onShareClick();
                }
            }
        });
        findViewById(R.id.eh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (content != null && content.listener != null) {
                    content.listener.onHelpClick();
                }
            }
        });
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Events with a repeat count above zero from a held back key are ignored.
                // Returning false lets the dialog's normal back handling continue after the
                // listener runs.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (content != null && content.listener != null) {
                        content.listener.onBackPressed();
                    }
                }
                return false;
            }
        });
        findViewById(R.id.eb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (content != null && content.listener != null) {
                    content.listener.onCloseClick();
                }
            }
        });
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the window exists; it centers the dialog, stretches it to full
        // width, sizes it to its content and removes the decor padding.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(params);
    }
}
