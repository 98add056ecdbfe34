/*
 * Shows and dismisses dialogs while guarding against finishing activities and any thrown error. On
 * app launch, it chooses between a first-run dialog and the recommendation flow.
 */
package com.proxy.browser.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.dialog.VipSystemDialog;
import com.proxy.browser.ui.main.RecommendManager;

public class DialogUtils {

    /**
     * Returns true only when show() was called and did not throw; a null dialog, a finishing host
     * activity or an already visible dialog all return false.
     */
    public static boolean showSafely(Dialog dialog) {
        if (dialog == null) {
            return false;
        }

        try {
            Context context = dialog.getContext();
            if (context instanceof Activity && ((Activity)context).isFinishing()) {
                return false;
            }

            if (dialog.isShowing()) {
                return false;
            }

            dialog.show();
            return true;
        } catch (Throwable e) {

        }

        return false;
    }

    /**
     * Does nothing for a null dialog, a finishing host activity or a dialog that is not showing,
     * and swallows any error from dismiss.
     */
    public static void dismissSafely(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            Context context = dialog.getContext();
            if (context instanceof Activity && ((Activity)context).isFinishing()) {
                return;
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * The first-launch flag is cleared and the install time saved before the dialog is shown, so a
     * failed show does not repeat the first-run path.
     */
    public static void onAppLaunch(Context activity) {
        if (Prefs.getBoolean("key_if_first_launch", true)) {
            Prefs.putBoolean("key_if_first_launch", false);
            Prefs.putLong("base_key_new_user_install_time", System.currentTimeMillis());
            showSafely(new VipSystemDialog(activity));

        } else {
            RecommendManager.handleEventFrom(RecommendManager.EventFromType.EVENT_FROM_TYPE_BOOST, activity);
        }

    }
}
