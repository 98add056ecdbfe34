/*
 * Handles a WebView's chrome events for an activity: picking files for upload, showing video
 * fullscreen, a link or image context menu, geolocation prompts and a download confirmation. The
 * file chooser callback is stored by showFileChooser and answered by handleActivityResult, so the
 * activity must forward its result here. Fullscreen state (customView, fullscreenContainer,
 * videoView, savedOrientation) is filled by showCustomView, cleared by hideCustomView and read by
 * isFullscreen. The permission-checking paths cast the activity to PermissionsActivity. The class
 * is abstract: subclasses supply openInNewTab and the MenuCallbacks methods.
 */
package com.proxy.browser.ui.main.chrome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.app.App;
import com.proxy.browser.module.html.HtmlUtils;
import com.proxy.browser.module.web.WebChromeCallback;
import com.proxy.browser.ui.base.PermissionsActivity;
import com.proxy.browser.ui.main.view.FullscreenContainer;
import com.proxy.browser.util.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class WebChromeHandler implements WebChromeCallback, ToolbarCallbacks.MenuCallbacks {

    private final String tag = WebChromeHandler.class.getName();
    /**
     * Application context used for string and color lookups, link sharing and enqueueing
     * downloads.
     */
    private Context appContext = App.getAppContext();
    /**
     * Answered with a single Uri when a result arrives under request code 2, then set to null.
     */
    private ValueCallback<Uri> uploadMessage = null;
    /**
     * Set by showFileChooser and answered under request code 1; it is set to null after each
     * answer so a later result is not delivered to it again.
     */
    private ValueCallback<Uri[]> uploadMessageLollipop = null;
    private Activity activity;
    /**
     * Non-null while a fullscreen view is shown; showCustomView refuses a second view while it is
     * set.
     */
    private View customView;
    private FullscreenContainer fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Orientation requested before fullscreen forced landscape; hideCustomView restores it.
     */
    private int savedOrientation;
    /**
     * Set only when the fullscreen view is a FrameLayout whose focused child is a VideoView, so
     * its end can exit fullscreen.
     */
    private VideoView videoView;

    /**
     * The activity must be a PermissionsActivity for the context menu, geolocation and download
     * paths, which cast it.
     */
    public WebChromeHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Only API 21 and above stores the callback and opens a picker. Request code 1 is the one
        // handleActivityResult routes to uploadMessageLollipop. If the launch throws (no picker),
        // the page is answered with null at once and the callback cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            uploadMessageLollipop = filePathCallback;
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intent, 1);
            } catch (Exception e) {
                uploadMessageLollipop.onReceiveValue(null);
                uploadMessageLollipop = null;
            }
        }
    }


    /**
     * video full
     */

    @Override
    public boolean showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Declines when there is no view to show.
        if (view == null) {
            return false;
        }

        // With a view already showing, the new request is told to hide at once and refused. If
        // callback is null here, the check falls through and the new view replaces the stored one.
        if (customView != null && callback != null) {
            callback.onCustomViewHidden();
            return false;
        }

        customView = view;
        // Saved before the landscape request at the end so hideCustomView can put it back.
        savedOrientation = activity.getRequestedOrientation();

        // The container is laid over the whole window, filling the decor view, so the video covers
        // the page and toolbars.
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();

        fullscreenContainer = new FullscreenContainer(activity);
        fullscreenContainer.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        decor.addView(fullscreenContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Keeps the screen awake during playback; hideCustomView turns this off.
        customView.setKeepScreenOn(true);

        setFullscreenFlag(true);

        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            if (frameLayout.getFocusedChild() instanceof VideoView) {
                videoView = (VideoView) frameLayout.getFocusedChild();
                // One listener class serves both events: completion leaves fullscreen, and the
                // error handler returns false, which makes the player report completion too.
                videoView.setOnErrorListener(new VideoCompletionListener());
                videoView.setOnCompletionListener(new VideoCompletionListener());
            }
        }

        // Stored only after setup succeeds; hideCustomView returns false while this is null.
        customViewCallback = callback;

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        return true;
    }

    @Override
    public boolean hideCustomView() {
        // Returns false when not fullscreen, leaving the caller to handle the event otherwise.
        if (customView == null || customViewCallback == null) {
            return false;
        }

        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        if (decor != null) {
            decor.removeView(fullscreenContainer);
        }

        /* Below API 19 the callback is notified explicitly */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                customViewCallback.onCustomViewHidden();
            } catch (Throwable ignored) {
            }
        }

        // setFullscreenFlag(false) must run before customView is cleared, because it resets system
        // UI visibility only on a non-null customView.
        customView.setKeepScreenOn(false);
        setFullscreenFlag(false);
        fullscreenContainer = null;
        customView = null;

        if (videoView != null) {
            videoView.setOnErrorListener(null);
            videoView.setOnCompletionListener(null);
            videoView = null;
        }

        // Restores the orientation saved on entry, undoing the forced landscape.
        activity.setRequestedOrientation(savedOrientation);
        return true;
    }

    /**
     * Adds or removes only the FLAG_FULLSCREEN bit, leaving the window's other flags untouched;
     * clearing it also makes the system bars visible again on the custom view.
     */
    private void setFullscreenFlag(boolean value) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        if (value) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

            if (customView != null)
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // The edited attributes take effect only once written back to the window.
        activity.getWindow().setAttributes(params);
    }

    /**
     * resultCode is not checked; only the presence of returned data decides. With no intent or no
     * data (a cancelled pick), the page's file chooser callback is answered with null and cleared.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result = intent == null ? null : intent.getData();

        if (result == null) {
            if (requestCode == 1 && uploadMessageLollipop != null) {
                uploadMessageLollipop.onReceiveValue(null);
                uploadMessageLollipop = null;
            }
            return;
        }
        // A single picked image Uri u is wrapped as the one-element array {u}, the form the API 21
        // callback expects.
        if (requestCode == 1) {
            Uri[] results = new Uri[] {result};
            if (uploadMessageLollipop != null) {
                uploadMessageLollipop.onReceiveValue(results);
                uploadMessageLollipop = null;
            }
        } else if (requestCode == 2) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }


    /**
     * Requests to open a new window are ignored.
     */
    @Override
    public void openNewWindow(WebView view, Message message) {}

    @Override
    public void showContextMenu(final WebView.HitTestResult result) {
        // The first two options are always present; a third is added only for images. Selections
        // are matched by text, not position.
        List<String> options = new ArrayList<>();
        options.add(appContext.getResources().getString(R.string.bq));
        options.add(appContext.getResources().getString(R.string.bp));

        // Add images only options if the target is an image or anchor with image.
        if (result != null && (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            options.add(appContext.getResources().getString(R.string.br));
        }

        // The link or image URL under the touch, used by every option.
        final String extra = result.getExtra();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.items(options);
        // Each branch dismisses itself; when storage permission is missing the dialog stays open
        // so the user can pick again after granting.
        builder.autoDismiss(false);
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                // Matched by the displayed string because positions differ depending on whether
                // the image option was added.
                if (charSequence.equals(appContext.getResources().getString(R.string.bq))) {
                    openInNewTab(appContext.getResources().getString(R.string.a4), extra);
                    materialDialog.dismiss();
                } else if (charSequence.equals(appContext.getResources().getString(R.string.bp))) {
                    HtmlUtils.shareLink(appContext, extra);
                    materialDialog.dismiss();
                } else if (charSequence.equals(appContext.getResources().getString(R.string.br))) {
                    if (activity != null) {
                        if (((PermissionsActivity) activity).hasStoragePermission()) {
                            // The image URL serves as both the download URL and the
                            // content-disposition argument, with a wildcard image MIME type.
                            DownloadUtils.enqueueDownload(appContext, extra, extra, "image/*");
                            materialDialog.dismiss();
                        } else {
                            ((PermissionsActivity) activity).requestStoragePermission(null, true);
                        }
                    }
                }
            }
        });
        builder.show();


    }

    @Override
    public void showGeolocationPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // With a null activity no dialog is shown and the callback is never invoked.
        if (activity != null) {
            // The dialog shows the origin; OK allows, Cancel or back denies, and the false retain
            // argument means the decision is not remembered.
            if (((PermissionsActivity) activity).hasLocationPermission()) {
                new AlertDialog.Builder(activity)
                        .setMessage(origin)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            } else {
                ((PermissionsActivity) activity).requestLocationPermission(null);
                // Without permission, the permission is requested and this request is denied at
                // once, so the page must ask again after it is granted.
                callback.invoke(origin, false, false);
            }
        }
    }


    @Override
    public void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimeType, long contentLength) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title(R.string.b7);
        // The file name is guessed from the URL, content disposition and MIME type.
        builder.content(URLUtil.guessFileName(url, contentDisposition, mimeType));
        builder.positiveText(R.string.c1);
        builder.positiveColor(appContext.getResources().getColor(R.color.bv));
        builder.negativeText(R.string.ad);
        // Taps do not close the dialog; each button dismisses it itself.
        builder.autoDismiss(false);
        builder.negativeColor(appContext.getResources().getColor(R.color.bu));
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                materialDialog.dismiss();
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                // With permission the download is enqueued and the dialog closed. Otherwise
                // permission is requested and checked again right away; if still not granted, the
                // dialog stays open for another tap.
                if (activity != null) {
                    if (((PermissionsActivity) activity).hasStoragePermission()) {
                        DownloadUtils.enqueueDownload(appContext, url, contentDisposition, mimeType);
                        materialDialog.dismiss();
                    } else {
                        ((PermissionsActivity) activity).requestStoragePermission(null, true);
                        if (activity != null) {
                            if (((PermissionsActivity) activity).hasStoragePermission()) {
                                DownloadUtils.enqueueDownload(appContext, url, contentDisposition, mimeType);
                                materialDialog.dismiss();
                            }
                        }
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Opens url in a new tab under the given title.
     */
    public abstract void openInNewTab(String title, String url);

    /**
     * True while any fullscreen state remains; hideCustomView clears all three.
     */
    public boolean isFullscreen() {
        return (fullscreenContainer != null) || (customView != null) || (videoView != null);
    }

    private class VideoCompletionListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false leads the player to call onCompletion, so an error also exits
            // fullscreen.
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Playback end leaves fullscreen and restores orientation.
            hideCustomView();
        }
    }

}
