/*
 * Dialog that logs a show event, inflates R.layout.am and fills the text view R.id.bz with
 * R.string.bg formatted with the argument "1". A click on R.id.c0 logs a click event, dismisses
 * the dialog through DialogUtils.dismissSafely and then passes EVENT_FROM_TYPE_GIVE_VIP_OK to
 * RecommendManager.
 */
package com.proxy.browser.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.ui.main.RecommendManager;
import com.proxy.browser.util.DialogUtils;

public class VipSystemDialog extends StyledDialog {
    /**
     * Kept for resource lookup and for the RecommendManager call, which runs after dismissal.
     */
    private Context context;

    public VipSystemDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent("vip_get_system_dialog_show");

        setContentView(R.layout.am);

        TextView text = findViewById(R.id.bz);
        text.setText(context.getResources().getString(R.string.bg, "1"));

        findViewById(R.id.c0).setOnClickListener(v -> {
            Analytics.logEvent("vip_get_system_ok_click");
            DialogUtils.dismissSafely(this);
            RecommendManager.handleEventFrom(RecommendManager.EventFromType.EVENT_FROM_TYPE_GIVE_VIP_OK, context);
        });
    }
}
