package com.afollestad.materialdialogs.a;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * 主题处理工具类
 */
public class DialogUtils {

    /**
     * Picks black or white by how dark the theme's primary text color is, then keeps 30% of its
     * alpha. Dark text gives a black divider with alpha round(255 * 0.3) = 77.
     */
    public static int getDisabledColor(Context c) {
        final int textPrimary =
                resolveColor(
                        c,
                        android.R.attr.textColorPrimary);
        final int dividerColor = isColorDark(textPrimary) ? Color.BLACK : Color.WHITE;
        return adjustAlpha(dividerColor, 0.3f);
    }

    /**
     * 通过透明度和色值生成透明色值
     */
    public static int adjustAlpha(int color, float factor) {
        // Only alpha is scaled and RGB stays as it is. For example, alpha 255 with factor 0.4
        // gives 102.
        final int alpha = Math.round(Color.alpha(color) * factor);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * A fallback of 0 means an unset attribute comes back as fully transparent.
     */
    public static int resolveColor(Context c, int attr) {
        return resolveColor(c, attr, 0);
    }

    /**
     * 获取color属性
     */
    public static int resolveColor(Context c, int attr, int fallback) {
        //通过context获取attr属性对应的色值
        final TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{attr});
        // The TypedArray is recycled in finally, so it is released even if reading the color
        // throws.
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    /**
     * 获取ColorStateList属性
     */
    public static ColorStateList resolveActionTextColorStateList(Context c, int attr, ColorStateList fallback) {
        final TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{attr});
        ColorStateList result = null;
        try {
            TypedValue value = a.peekValue(0);
            if (value == null) return fallback;
            // A plain color int becomes a two-state list through getActionTextStateList(). Any other value type is read
            // with getColorStateList.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                // 值类型为color int，手动创建ColorStateList
                result = getActionTextStateList(c, value.data);
            } else {
                result = a.getColorStateList(0);
            }
        } finally {
            a.recycle();
        }
        // If the attribute resolves to no list, the fallback is returned.
        if (result != null) return result;
        return fallback;
    }

    public static int getColor(Context c, int attr) {
        // attr is resolved here as a color resource id. There is no theme lookup.
        return android.support.v4.content.ContextCompat.getColor(c, attr);
    }

    public static String resolveString(Context c, int attr) {
        TypedValue typedvalueattr = new TypedValue();
        // When the attribute does not resolve to a string value, the string field stays null and
        // null is returned.
        c.getTheme().resolveAttribute(attr, typedvalueattr, true);
        return (String) typedvalueattr.string;
    }

    /**
     * These codes must match the ones decoded in resolveGravityEnum(Context, int, GravityEnum): 0 START, 1 CENTER, 2 END.
     */
    private static int gravityEnumToAttrInt(GravityEnum gravityEnum) {
        switch (gravityEnum) {
            case CENTER:
                return 1;
            case END:
                return 2;
            case START:
            default:
                return 0;
        }
    }

    public static GravityEnum resolveGravityEnum(Context c, int attr, GravityEnum defaultValue) {
        final TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            // An unset attribute uses the default's code. Any unknown value falls back to START.
            switch (a.getInt(0, gravityEnumToAttrInt(defaultValue))) {
                case 1:
                    return GravityEnum.CENTER;
                case 2:
                    return GravityEnum.END;
                default:
                    return GravityEnum.START;
            }
        } finally {
            a.recycle();
        }
    }

    public static Drawable resolveDrawable(Context context, int attr) {
        // The fallback is null, so an unset attribute returns null.
        return resolveDrawable(context, attr, (Drawable) null);
    }

    /**
     * 获取drawable属性
     */
    private static Drawable resolveDrawable(Context c, int attr, Drawable fallback) {
        final TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            Drawable result = a.getDrawable(0);
            if (result == null && fallback != null) result = fallback;
            return result;
        } finally {
            a.recycle();
        }
    }

    public static int resolveDimension(Context context, int attr) {
        // A result of -1 means the dimension attribute is unset.
        return resolveDimension(context, attr, -1);
    }

    /**
     * 获取dimensionPixelSize属性
     */
    private static int resolveDimension(Context c, int attr, int fallback) {
        final TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getDimensionPixelSize(0, fallback);
        } finally {
            a.recycle();
        }
    }

    public static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getBoolean(0, defaultValue);
        } finally {
            a.recycle();
        }
    }

    public static boolean resolveBoolean(Context context, int attr) {
        return resolveBoolean(context, attr, false);
    }

    /**
     * Uses weighted luminance. Pure red gives 1 - 0.299 = 0.701, so it counts as dark. Grey 128
     * gives about 0.498, so it counts as light.
     */
    public static boolean isColorDark(int color) {
        final double darkness =
                1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))
                        / 255;
        return darkness >= 0.5;
    }

    /**
     * 给view设置background
     */
    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists only from API 16, so older versions use the deprecated call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * 弹出输入法
     */
    public static void showKeyboard(final DialogInterface di, final MaterialDialog.Builder builder) {
        //MaterialDialog即当前dialog
        final MaterialDialog dialog = (MaterialDialog) di;
        if (dialog.getInputEditText() == null) return;
        // Posted to the view's queue so focus and the keyboard request run after the pending
        // layout pass. Nothing happens when getInputEditText() returns null.
        dialog.getInputEditText().post(new Runnable() {
            @Override
            public void run() {
                dialog.getInputEditText().requestFocus(); // 获取输入框的焦点
                InputMethodManager imm =
                        (InputMethodManager)
                                builder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(dialog.getInputEditText(), InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * 隐藏输入法
     */
    public static void hideKeyboard(DialogInterface di, MaterialDialog.Builder builder) {
        MaterialDialog dialog = (MaterialDialog) di;
        if (dialog.getInputEditText() == null) return;
        InputMethodManager imm =
                (InputMethodManager) builder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token comes from the focused view, or else from getView(). With no token there
            // is nothing to hide.
            View currentFocus = dialog.getCurrentFocus();
            IBinder binder = null;
            if (currentFocus != null) {
                binder = currentFocus.getWindowToken();
            } else {
                View view = dialog.getView();
                if (view != null) {
                    binder = view.getWindowToken();
                }
            }
            if (binder != null) {
                imm.hideSoftInputFromWindow(binder, 0);
            }
        }
    }

    /**
     * Passing 0 means the theme's primary text color is used. Disabled state gets 40% alpha.
     */
    public static ColorStateList getActionTextStateList(Context c, int textPrimary) {
        if (textPrimary == 0) textPrimary = resolveColor(c, android.R.attr.textColorPrimary);
        // ColorStateList takes the first matching state set, so the empty catch-all set must stay
        // last.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}};
        int[] colors = new int[]{adjustAlpha(textPrimary, 0.4f), textPrimary};
        return new ColorStateList(states, colors);
    }

    public static <T> boolean isIn(T object, T[] array) {
        // A null or empty array returns false without comparing.
        if (array == null || array.length == 0) return false;
        for (T arrayValue : array) {
            if (arrayValue.equals(object)) {
                return true;
            }
        }
        return false;
    }
}
