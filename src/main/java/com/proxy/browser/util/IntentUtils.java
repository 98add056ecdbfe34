package com.proxy.browser.util;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.proxy.browser.app.App;

public class IntentUtils {

    public static boolean isMailtoUri(String url) {
        return url != null && !TextUtils.isEmpty(url) && url.startsWith("mailto:");
    }

    /**
     * 打开 mailto: 类型的链接
     *
     * @param context 上下文
     * @param mailUri 链接 Uri 字符串
     * @return true 如果处理成功
     */
    public static boolean openMailto(Context context, String mailUri) {
        try {
            MailTo mailTo = MailTo.parse(mailUri);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // One To address and one Cc address are passed on, each wrapped in an array because
            // EXTRA_EMAIL and EXTRA_CC take string arrays; when there is no Cc, the extra is set
            // to null.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            intent.putExtra(Intent.EXTRA_CC, mailTo.getCc() == null ? null : new String[]{mailTo.getCc()});
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // message/rfc822 is the type email apps register for with ACTION_SEND.
            intent.setType("message/rfc822");
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isIntentUri(String intentUri) {
        return intentUri != null && !TextUtils.isEmpty(intentUri) && intentUri.startsWith("intent://");
    }

    /**
     * 打开 intent:// 类型 URI
     *
     * @param context   上下文
     * @param intentUri intent 字符串
     * @return true 如果处理成功
     */
    public static boolean openIntentUri(Context context, String intentUri) {
        try {
            Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            // web content may only reach browsable activities
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector stops the URI from naming a specific activity,
            // so it resolves only by action, data and categories.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The context argument is not used; the launch goes through the application context.
     */
    public static boolean openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return false;
        return openUrlInBrowser(url);
    }

    public static boolean openUrlInBrowser(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, which is added
            // above.
            App.getAppContext().startActivity(intent);
            return true;
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return false;
    }

}
