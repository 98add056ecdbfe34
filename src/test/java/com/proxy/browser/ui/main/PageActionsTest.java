/*
 * Checks the actions a page offers in MainActivity: the long-press menu on links and images, the
 * ten-tab limit, storage permission and downloads, fullscreen video, the file chooser and the
 * location prompt. Each test loads a page through BrowserHost and then calls the WebView's
 * listeners and chrome client itself. Permission answers arrive as the result of the system's
 * permission screen, and menu rows are clicked after the dialog's list is laid out by hand.
 */
package com.proxy.browser.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.web.PageInfoManager;
import com.proxy.browser.ui.main.view.FullscreenContainer;
import com.proxy.browser.util.DownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BrowserHost.Engine answers requestFocusNodeHref at once by sending the given message, in place
 * of the engine's href lookup during a long press.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class, shadows = BrowserHost.Engine.class)
public class PageActionsTest {

    private static final String PAGE = "http://127.0.0.1:8080/a";
    private static final String LINK = "http://127.0.0.1:8080/link";
    private static final String IMAGE = "http://127.0.0.1:8080/img/cat.jpg";

    @Test
    public void longPressOnALinkOpensItInANewTabOrSharesIt() {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        // A link's menu has two rows: row 0 opens the link in a second tab whose WebView loads
        // LINK and closes the menu, and row 1 starts a chooser that wraps ACTION_SEND with the
        // link as its text.
        MaterialDialog menu = longPress(host, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK);
        assertEquals(2, menu.getItems().size());
        pick(menu, 0);
        assertEquals(2, PageInfoManager.getInstance().getViewCount());
        assertEquals(LINK, shadowOf(host.web()).getLastLoadedUrl());
        assertFalse(menu.isShowing());

        pick(longPress(host, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), 1);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(LINK, send.getStringExtra(Intent.EXTRA_TEXT));

        // Eight adds, as tabs counts 2 through 9, take the tab count from two to ten.
        for (int tabs = 2; tabs < 10; tabs++) {
            host.addTab();
        }
        assertEquals("10", host.tabCount());
        // The eleventh add is refused with a toast; dx is then clicked and a page loaded, so the
        // next long press has a WebView to land on.
        host.addTab();
        assertEquals("You can open at most 10 tabs", ShadowToast.getTextOfLatestToast());
        assertNotNull("the tab list stays open", host.list());
        host.list().findViewById(R.id.dx).performClick();
        host.open(PAGE);
        // Clearing toasts first means the next check can pass only on a toast raised by the menu
        // pick, and the view count must stay at ten.
        ShadowToast.reset();
        pick(longPress(host, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), 0);
        assertEquals("You can open at most 10 tabs", ShadowToast.getTextOfLatestToast());
        assertEquals(10, PageInfoManager.getInstance().getViewCount());
    }

    @Test
    public void savingAnImageOrAFileAsksForStorageThenEnqueuesADownloadNamedByDownloadUtils() {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        // With the rationale reported false, a denial reads as one the user asked not to be asked
        // again, so the callback gets allow false and noMoreAsk true, exactly once.
        shadowOf(host.main.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        List<String> answers = new ArrayList<>();
        host.main.requestStoragePermission((allow, noMoreAsk, first) -> answers.add(allow + " " + noMoreAsk), true);
        answerPermissions(host.main, PackageManager.PERMISSION_DENIED);
        assertEquals("a denial with no more asking is told once", Arrays.asList("false true"), answers);

        // An image's menu has three rows, and row 2 saves it; without the grant the pick only asks
        // for WRITE_EXTERNAL_STORAGE and enqueues nothing, and after the grant the same menu
        // enqueues one request for IMAGE.
        MaterialDialog menu = longPress(host, WebView.HitTestResult.IMAGE_TYPE, IMAGE);
        assertEquals(3, menu.getItems().size());
        pick(menu, 2);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(host.main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads().getRequestCount());

        shadowOf(host.main).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(menu, 2);
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest image = shadowOf(downloads().getRequest(0));
        assertEquals(Uri.parse(IMAGE), image.getUri());
        assertEquals(DownloadUtils.resolveFileName(IMAGE, IMAGE, "image/*"), image.getTitle());
        assertTrue(image.getTitle().toString().endsWith(".jpg"));

        String file = "http://127.0.0.1:8080/get?id=4";
        // A download started by the page asks first: Cancel closes the dialog and leaves the count
        // at one; the second time, the dialog shows the name from the Content-Disposition header
        // and OK enqueues it under that title.
        shadowOf(host.web()).getDownloadListener().onDownloadStart(file, "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse("Cancel closes the dialog", ask.isShowing());
        assertEquals(1, downloads().getRequestCount());
        shadowOf(host.web()).getDownloadListener().onDownloadStart(file, "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("report.pdf", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(2, downloads().getRequestCount());
        assertEquals("report.pdf", shadowOf(downloads().getRequest(1)).getTitle());
        assertFalse(ask.isShowing());
    }

    @Test
    public void fullscreenVideoFileChooserAndLocationPromptAnswerThePage() {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        WebView web = host.web();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ViewGroup decor = (ViewGroup) host.main.getWindow().getDecorView();
        // The orientation is read before fullscreen so that its restore after back can be checked
        // against it.
        int orientation = host.main.getRequestedOrientation();
        FrameLayout video = new FrameLayout(host.main);
        chrome.onShowCustomView(video, () -> { });
        // The cover is the decor view's last child and holds the video as its first child; it
        // forces landscape and sets FLAG_FULLSCREEN, and back undoes all three without finishing.
        ViewGroup cover = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(cover instanceof FullscreenContainer);
        assertSame(video, cover.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.main.getRequestedOrientation());
        assertTrue((host.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        host.main.onBackPressed();
        assertEquals(-1, decor.indexOfChild(cover));
        assertEquals(orientation, host.main.getRequestedOrientation());
        assertEquals(0, host.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse("back left fullscreen only", host.main.isFinishing());

        // One-element arrays let the lambdas store a result the test can read; a picked photo
        // reaches the callback as a one-element array, and a cancelled pick passes null.
        Uri[][] picked = {null};
        assertTrue(chrome.onShowFileChooser(web, uris -> picked[0] = uris, null));
        ShadowActivity.IntentForResult pick = shadowOf(host.main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(host.main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked[0][0]);
        assertTrue(chrome.onShowFileChooser(web, uris -> picked[0] = uris, null));
        pick = shadowOf(host.main).getNextStartedActivityForResult();
        shadowOf(host.main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull("a cancelled pick answers the page with null", picked[0]);
        // checkActivities(true) makes Robolectric fail startActivity when nothing resolves the
        // intent; picked is preset to an empty array so that null can only come from the callback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        picked[0] = new Uri[0];
        assertTrue(chrome.onShowFileChooser(web, uris -> picked[0] = uris, null));
        assertNull("with no picker app the page is answered with null", picked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        String origin = "http://127.0.0.1:8080/";
        Boolean[] allowed = {null};
        // The first prompt is answered false at once while both location permissions are
        // requested, and both are then denied.
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed[0] = allow);
        assertFalse("denied while the permission is asked", allowed[0]);
        assertEquals(2, shadowOf(host.main).getLastRequestedPermission().requestedPermissions.length);
        answerPermissions(host.main, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        Boolean[] located = {null};
        // With both answers granted, requestLocationPermission reports allow true.
        host.main.requestLocationPermission((allow, noMoreAsk, first) -> located[0] = allow);
        answerPermissions(host.main, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertTrue("both granted", located[0]);
        // Once both permissions are held, the prompt is an AlertDialog, and its positive button,
        // after an idle, answers the page with allow true.
        shadowOf(host.main).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed[0] = allow);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserHost.idle();
        assertTrue(allowed[0]);

        // Without a browser controller, onShowFileChooser returns false, which tells the engine to
        // cancel the pick itself.
        host.tab().setBrowserController(null);
        assertFalse("with no controller the engine cancels the pick itself",
                chrome.onShowFileChooser(web, uris -> picked[0] = uris, null));
    }

    /** The permission screen's answer to the activity's pending request, delivered as the system does. */
    private static void answerPermissions(Activity activity, int... results) {
        // The names are copied from the request intent, so the results match them by position; for
        // example, two location permissions need two results.
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(names, asked.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private static ShadowDownloadManager downloads() {
        // Request counts read through this shadow add up across calls, which the checks for one
        // and then two requests rely on.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static MaterialDialog longPress(BrowserHost host, int type, String extra) {
        WebView web = host.web();
        WebView.HitTestResult hit = new WebView.HitTestResult();
        // The hit-test result is set before the touch, so anything that reads it during the long
        // press sees this type and URL.
        hit.setType(type);
        hit.setExtra(extra);
        shadowOf(web).setHitTestResult(hit);
        long t = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // One second of looper time passes between DOWN and UP, past the long-press timeout, and
        // the UP's event time matches it; the dialog returned is whichever one was shown last.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
        BrowserHost.idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(MaterialDialog menu, int position) {
        // The list is measured at unspecified size and laid out at 400 by 600 so its rows exist as
        // children; getChildAt then needs the chosen row to fall inside those 600 px.
        menu.getRecyclerView().measure(0, 0);
        menu.getRecyclerView().layout(0, 0, 400, 600);
        menu.getRecyclerView().getChildAt(position).performClick();
        BrowserHost.idle();
    }
}
