/*
 * Checks DialogUtils' theme lookups and keyboard helpers under Robolectric. One test reads
 * colours, colour state lists, dimensions, drawables, booleans and gravity from AppTheme, and
 * expects each helper to give its fallback when the attribute yields nothing. The other shows an
 * input dialog on a started Activity. It expects showKeyboard to focus the field and raise the
 * soft input, and hideKeyboard to lower it.
 */
package com.afollestad.materialdialogs.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.browser.android.mobile.web.fast.magic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** material-dialogs' theme and keyboard helpers (DialogUtils) against a theme with the attributes and one without. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogUtilsTest {

    /**
     * Wrapping the application in AppTheme gives every lookup a theme to read. The field is built
     * anew for each test instance.
     */
    private final Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void resolvesThemeValuesOrFallsBack() {
        // The expected accent is read straight from the colour resource, so the check holds
        // whatever value R.color.as has.
        int accent = themed.getResources().getColor(R.color.as);
        assertEquals(accent, DialogUtils.resolveColor(themed, R.attr.colorAccent));
        // For md_title_color the expected colour is 0, where the colorAccent lookup above yields a
        // real colour.
        assertEquals(0, DialogUtils.resolveColor(themed, R.attr.md_title_color));
        // Color.argb(77, 0, 0, 0) is black with alpha 77 of 255, roughly 30 % opacity.
        assertEquals(Color.argb(77, 0, 0, 0), DialogUtils.getDisabledColor(themed));

        ColorStateList plain = DialogUtils.resolveActionTextColorStateList(themed, R.attr.colorAccent, (ColorStateList) null);
        assertEquals(accent, plain.getDefaultColor());
        // A negated attribute id stands for "not enabled". That state's colour is expected to be
        // the accent passed through adjustAlpha with factor 0.4.
        assertEquals(DialogUtils.adjustAlpha(accent, 0.4f), plain.getColorForState(new int[]{-android.R.attr.state_enabled}, 0));
        assertNotNull(DialogUtils.resolveActionTextColorStateList(themed, android.R.attr.textColorPrimary, (ColorStateList) null));
        ColorStateList fallback = ColorStateList.valueOf(Color.RED);
        // When the attribute gives no colour, the fallback list passed in is expected to come back
        // unchanged.
        assertEquals(fallback, DialogUtils.resolveActionTextColorStateList(themed, R.attr.md_title_color, fallback));

        assertTrue(DialogUtils.resolveDimension(themed, android.R.attr.listPreferredItemHeight) > 0);
        // A dimension lookup that finds none is expected to return -1. The positive list item
        // height above shows a found one.
        assertEquals(-1, DialogUtils.resolveDimension(themed, R.attr.md_divider_color));
        assertNotNull(DialogUtils.resolveDrawable(themed, android.R.attr.selectableItemBackground));
        assertNull(DialogUtils.resolveDrawable(themed, R.attr.md_list_selector));
        // windowNoTitle is expected to be true under AppTheme_NoActionBar and false under plain
        // AppTheme.
        assertTrue(DialogUtils.resolveBoolean(new ContextThemeWrapper(themed, R.style.AppTheme_NoActionBar), R.attr.windowNoTitle));
        assertFalse(DialogUtils.resolveBoolean(themed, R.attr.windowNoTitle));
        assertEquals(GravityEnum.END, DialogUtils.resolveGravityEnum(themed, R.attr.md_title_gravity, GravityEnum.END));
        assertTrue(DialogUtils.isColorDark(Color.RED));
        // Pure red is expected to count as dark, and mid grey at 128 per channel as light.
        assertFalse(DialogUtils.isColorDark(Color.rgb(128, 128, 128)));
    }

    @Test
    public void showsAndHidesTheKeyboardForAnInputDialog() {
        // setup() takes the Activity through create, start and resume, so the dialog has a window
        // to show on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // input(...) gives the dialog the EditText that both keyboard helpers act on.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .input("name", "", (dialog, input) -> { });
        MaterialDialog dialog = builder.show();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        DialogUtils.showKeyboard(dialog, builder);
        // Idling the main looper runs any work showKeyboard queued on the main thread before focus
        // and keyboard state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getInputEditText().hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        DialogUtils.hideKeyboard(dialog, builder);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
