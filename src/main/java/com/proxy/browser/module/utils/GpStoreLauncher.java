package com.proxy.browser.module.utils;

import android.content.Context;
import android.content.Intent;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Shares the store link text through the system share sheet.
 */
public class GpStoreLauncher {

    /**
     * Sends text as plain text through an ACTION_SEND chooser. NEW_TASK lets a non-Activity
     * context start it; a failure to start is only logged.
     */
    public static void launch(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }
}
