/*
 * Robolectric tests follow the VIP flows, from the main screen's launch and gift box to the
 * recommend screen, against LoopbackServer, whose Lifecycle this class extends for its server
 * field. Each test sets Prefs keys before launching to choose a path: first launch, a known
 * e-mail, or a backdated show time. It then waits for the server's answer with started() and
 * checks the intents and dialogs that result. The last test takes the recommend screen's share
 * button through its failures, with no e-mail or no Play Store, to a success that wraps the saved
 * store link in a chooser.
 */
package com.proxy.browser.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.browser.android.mobile.web.fast.magic.R;
import com.google.gson.JsonObject;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.dialog.VipSystemDialog;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.proxy.http.LoopbackServer;
import com.proxy.browser.module.proxy.http.bean.UserVipInfo;
import com.proxy.browser.module.proxy.http.request.AccountRequest;
import com.proxy.browser.ui.helper.HelperActivity;
import com.proxy.browser.ui.main.view.PrivacyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The VIP jobs from the home screen's launch and gift box to the recommend screen, with the server's figures. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class VipTest extends LoopbackServer.Lifecycle {
    /**
     * One day in milliseconds, 86,400,000; the expiry dates and the server's totals are checked in
     * days built from it.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void firstLaunchGivesADayAndItsOkOpensTheRecommendScreen() throws Exception {
        MainActivity main = launch();
        Dialog vip = ShadowDialog.getLatestDialog();
        assertTrue(vip instanceof VipSystemDialog && vip.isShowing());
        // A first launch shows the VIP dialog; clicking this view hides it and starts the
        // recommend screen.
        vip.findViewById(R.id.c0).performClick();
        assertFalse(vip.isShowing());

        Dialog recommend = open(shadowOf(main).getNextStartedActivity());
        // The recommend screen's expiry is the install time plus one day, and on this path its
        // total reads "--".
        long installed = Prefs.getLong("base_key_new_user_install_time", 0);
        assertTrue(text(recommend, R.id.ee).contains(RecommendManager.formatDate(installed + DAY)));
        assertTrue(text(recommend, R.id.eg).contains("--"));
    }

    @Test
    public void laterLaunchesShowTheRecommendScreenOnceADayAndTheNewInstalls() throws Exception {
        String email = LoopbackServer.freshEmail("vip");
        // Marking the launch as not first and storing an e-mail sends the launch through the
        // server. The install dialog reports 0 installs and 0 days, and the recommend screen
        // follows because it has not been shown today.
        Prefs.putBoolean("key_if_first_launch", false);
        Prefs.putString("sp_google_email_key", email);
        MainActivity main = launch();
        assertInstallDialog(started(main), 0, 0);
        Intent recommend = shadowOf(main).getNextStartedActivity();
        assertEquals(RecommendDialogActivity.class.getName(), recommend.getComponent().getClassName());
        assertEquals(0, ((UserVipInfo) recommend.getSerializableExtra("key_vip_user_info")).shareCount);

        // a friend installs through this user's link; the same day's launch shows only the news
        LoopbackServer.referredInstall(server, LoopbackServer.unionId(server, email));
        main = launch();
        // One referred install counts for 7 days; no recommend screen follows, since it was
        // already shown this day.
        assertInstallDialog(started(main), 1, 7);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Backdating the last show time by a day makes the next launch show the recommend screen
        // again. The install dialog reads 0 again, so that one install is reported only once.
        Prefs.putLong("recommend_dialog_show_time", System.currentTimeMillis() - DAY);
        main = launch();
        assertInstallDialog(started(main), 0, 0);
        assertEquals(RecommendDialogActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void giftBoxLoadsThenShowsTheServersFigures() throws Exception {
        String email = LoopbackServer.freshEmail("gift");
        String unionId = LoopbackServer.unionId(server, email);
        // Six referred installs for this account; the server's total for them, 372 days, is what
        // the screen must show.
        for (int i = 0; i < 6; i++) {
            LoopbackServer.referredInstall(server, unionId);
        }
        Prefs.putString("sp_google_email_key", email);
        MainActivity main = launch();
        // Dismissing the launch dialog makes the next getLatestDialog the gift box's loading
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();

        main.findViewById(R.id.c2).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The loading dialog stays up until the server answers and the recommend intent starts.
        Intent intent = started(main);
        assertFalse(loading.isShowing());

        UserVipInfo info = (UserVipInfo) intent.getSerializableExtra("key_vip_user_info");
        // The expiry is read from the server for the same e-mail, so the check does not depend on
        // the clock.
        JsonObject record = LoopbackServer.post(server, "v2-userVipInfo", "{\"email\":\"" + email + "\"}");
        assertEquals(record.get("expire").getAsLong(), info.expire);
        // alltime is in seconds: 372 days is 372 × 86,400 = 32,140,800.
        assertEquals(372 * DAY / 1000, info.alltime);
        Dialog recommend = open(intent);
        // expire is in seconds, hence ×1000 before formatDate.
        assertTrue(text(recommend, R.id.ee).contains(RecommendManager.formatDate(info.expire * 1000L)));
        assertTrue(text(recommend, R.id.eg).contains("372"));
    }

    @Test
    public void recommendScreenSharesTheStoreLinkAndOpensHelp() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendDialogActivity.class);
        Activity screen = Robolectric.buildActivity(RecommendDialogActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.eh);
        // This first click starts HelperActivity.
        assertEquals(HelperActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // no e-mail and no Play Store: the account request fails with a toast
        click(dialog, R.id.ei);
        assertEquals(screen.getString(R.string.cj), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // with the Play Store: an interrupted account request (empty result) fails the same way, and a
        // screen recreated while the request was up takes its late result quietly
        PackageInfo store = LoopbackServer.installPlayStore();
        screen = Robolectric.buildActivity(RecommendDialogActivity.class, intent).setup().get();
        ShadowToast.reset();
        click(ShadowDialog.getLatestDialog(), R.id.ei);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(screen.getString(R.string.cj), ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(RecommendDialogActivity.class, intent).setup().get().onRequestPermissionsResult(2,
                new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {PackageManager.PERMISSION_DENIED});
        // Removes the Play Store again so the following steps run without it.
        shadowOf(screen.getPackageManager()).deletePackage(store.packageName);

        // With an e-mail but no link saved under sp_gp_url yet, sharing still fails with the
        // toast.
        Prefs.putString("sp_google_email_key", LoopbackServer.freshEmail("share"));
        screen = Robolectric.buildActivity(RecommendDialogActivity.class, intent).setup().get();
        ShadowToast.reset();
        click(ShadowDialog.getLatestDialog(), R.id.ei);
        assertEquals(screen.getString(R.string.cj), ShadowToast.getTextOfLatestToast());

        // Reporting the e-mail leads to the store link being saved under sp_gp_url, which is not
        // there at once, hence the wait.
        AccountRequest.reportGoogleEmail(null);
        LoopbackServer.await(() -> Prefs.getString("sp_gp_url") != null);
        String url = Prefs.getString("sp_gp_url");
        screen = Robolectric.buildActivity(RecommendDialogActivity.class, intent).setup().get();
        // Sharing now succeeds: a chooser wraps a send intent whose text holds the saved link, and
        // the screen finishes.
        click(ShadowDialog.getLatestDialog(), R.id.ei);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url));
        assertTrue(screen.isFinishing());
    }

    /** The last screen the activity started, once the server has answered. */
    private static Intent started(Activity activity) throws Exception {
        // The start comes only after the server's reply, so this polls until an intent appears;
        // peek leaves it in place for getNext to take.
        LoopbackServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the started recommend screen; returns its dialog. */
    private static Dialog open(Intent intent) {
        // The screen shows its content as a dialog, so the latest dialog after setup is that
        // screen's.
        assertNotNull(Robolectric.buildActivity(RecommendDialogActivity.class, intent).setup().get());
        return ShadowDialog.getLatestDialog();
    }

    private static void assertInstallDialog(Intent intent, int installs, int days) {
        assertEquals(VipInstallDialogActivity.class.getName(), intent.getComponent().getClassName());
        // A default of -1 makes a missing extra fail even when 0 is expected.
        assertEquals(installs, intent.getIntExtra("extra_install_count", -1));
        assertEquals(days, intent.getIntExtra("extra_vip_days", -1));
    }

    /** A tap, well after the last one (the screen ignores taps within 600 ms of each other). */
    private static void click(Dialog dialog, int id) throws InterruptedException {
        // Moving both the looper clock and the real clock by 700 ms gets past the 600 ms gap,
        // whichever clock the screen measures it with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Thread.sleep(700);
        dialog.findViewById(id).performClick();
        // Runs whatever the click posted before the caller checks its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
