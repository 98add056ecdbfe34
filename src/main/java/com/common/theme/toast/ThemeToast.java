package com.common.theme.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * One short toast for the whole app: a new text replaces the one still showing instead of
 * queueing behind it.
 */
public class ThemeToast {

    private static ThemeToast instance;

    private final Context context;
    private Toast toast;

    private ThemeToast(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so an activity passed in is not held.
     */
    public static synchronized ThemeToast getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeToast(context.getApplicationContext());
        }
        return instance;
    }

    public void showText(CharSequence text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showResource(int resId) {
        showText(context.getText(resId));
    }
}
