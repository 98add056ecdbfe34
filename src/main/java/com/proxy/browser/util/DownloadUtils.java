/*
 * Hands a URL to Android's DownloadManager, which saves it into the public Downloads folder under
 * a name worked out from the URL, Content-Disposition and MIME type. Image names are built by hand
 * from an extension found in the MIME type, then in the URL, then "png"; other names come from
 * URLUtil.guessFileName. The download shows a notification that stays after completion.
 */
package com.proxy.browser.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.util.Locale;

public class DownloadUtils {

    private static final String TAG = "g";

    public static void enqueueDownload(Context context, String url, String contentDisposition, String mimeType) {
        // An empty URL is ignored. Any failure while building or enqueuing the request is
        // swallowed, so callers get no signal.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // The trimmed URL is parsed here, while the naming code below receives the untrimmed
            // one.
            Uri normalizedUri = Uri.parse(url.trim());
            DownloadManager.Request request = new DownloadManager.Request(normalizedUri);

            String fileName = resolveFileName(url, contentDisposition, mimeType);

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(fileName);
            request.setMimeType(mimeType);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        } catch (Exception ignored) {
        }
    }

    public static String resolveFileName(String url, String contentDisposition, String mimeType) {
        if (!TextUtils.isEmpty(mimeType) && "image/*".endsWith(mimeType)) {
            return buildImageFileName(url, mimeType);
        }
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    private static String buildImageFileName(String url, String mimeType) {
        String trimmedUrl = url.trim();
        String extension = null;

        if (!TextUtils.isEmpty(mimeType)) {
            extension = getExtensionFromMimeType(mimeType);
        }

        if (TextUtils.isEmpty(extension)) {
            extension = getExtensionFromUrl(trimmedUrl);
        }

        if (TextUtils.isEmpty(extension)) {
            extension = "png";
        }

        // UrlFileNames.toBaseName supplies the name part and the extension follows a dot; for
        // example, base "photo" with type "image/gif" yields "photo.gif".
        String base = UrlFileNames.toBaseName(trimmedUrl);
        return base + "." + extension;
    }

    private static String getExtensionFromMimeType(String mimeType) {
        String normalized = mimeType.toLowerCase(Locale.US);
        // gif is matched by suffix and the others by substring, so "image/svg+xml" gives svg and
        // "image/jpeg" gives jpg.
        if (normalized.endsWith("gif")) {
            return "gif";
        } else if (normalized.contains("jpeg") || normalized.contains("jpg")) {
            return "jpg";
        } else if (normalized.contains("png")) {
            return "png";
        } else if (normalized.contains("webp")) {
            return "webp";
        } else if (normalized.contains("svg")) {
            return "svg";
        } else if (normalized.contains("bmp")) {
            return "bmp";
        }

        // Types that match none of the checks above go to Android's MimeTypeMap, which can return
        // null.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(normalized);
    }

    private static String getExtensionFromUrl(String url) {
        String normalized = url.toLowerCase(Locale.US);
        // Suffix checks run before substring checks so the URL's ending wins; for example,
        // "/jpg/pic.webp" gives webp rather than jpg.
        if (normalized.endsWith("gif")) {
            return "gif";
        } else if (normalized.endsWith("jpeg") || normalized.endsWith("jpg")) {
            return "jpg";
        } else if (normalized.endsWith("webp")) {
            return "webp";
        } else if (normalized.endsWith("svg")) {
            return "svg";
        } else if (normalized.endsWith("bmp")) {
            return "bmp";
        }

        if (normalized.contains("gif")) {
            return "gif";
        } else if (normalized.contains("jpeg") || normalized.contains("jpg")) {
            return "jpg";
        } else if (normalized.contains("webp")) {
            return "webp";
        } else if (normalized.contains("svg")) {
            return "svg";
        } else if (normalized.contains("png")) {
            return "png";
        }

        // Null lets buildImageFileName fall back to "png".
        return null;
    }
}
