/*
 * Shows a help screen whose body text is a formatted string resource.
 */
package com.proxy.browser.ui.helper;

import android.os.Bundle;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.ui.base.BaseActivity;

public class HelperActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a3);

        TextView body = findViewById(R.id.c4);
        // The same literal fills all three format arguments of the string resource.
        String msg = getResources().getString(R.string.bk,
                "Google Account",
                "Google Account",
                "Google Account");
        body.setText(msg);
    }
}
