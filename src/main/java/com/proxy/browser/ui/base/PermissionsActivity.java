/*
 * Base activity that runs runtime permission requests for storage, location and accounts, plus a
 * Google account lookup, and hands each outcome to a caller's callback. A request code ties each
 * flow together: 0 is storage with callback slot 0, 1 is location with slot 1, and 2 is
 * GET_ACCOUNTS with the accountCallback field. Activity result 10000 is the system account
 * chooser. A request method answers at once when the permission is held or the device is below API
 * 23. Otherwise it asks the system, directly or after a rationale dialog, and
 * onRequestPermissionsResult reports later. Stored preferences keep a first-denial flag and a
 * no-further-prompt flag.
 */
package com.proxy.browser.ui.base;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.browser.android.mobile.web.fast.magic.R;
import com.common.theme.theme.WrapActivity;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.app.App;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.module.proxy.http.request.AccountRequest;
import com.proxy.browser.util.MarketUtils;

@SuppressLint("Registered")
public class PermissionsActivity extends WrapActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    protected static final String TAG = "PermissionsActivity";

    /**
     * 权限检查的回调
     * 如果允许则直接回调
     * 如果拒绝或者选择"不再提醒"则请在onRequestPermissionResult回调中重试
     */
    public interface PermissionCallback {
        /**
         * allow is the grant. noMoreAsk is true only for a storage denial the system will no
         * longer prompt for, and denyTheFirstTime is true only for the first such denial on
         * record.
         */
        void onResult(boolean allow, boolean noMoreAsk, boolean denyTheFirstTime);
    }

    /**
     * 账号权限管理回调
     */
    public interface AccountPermissionCallback {
        /**
         * Called with true when the account permission is held or was just granted, and with false
         * after an ordinary denial.
         */
        void onAccountChecked(boolean check);

        /**
         * Called when the account permission is denied with no rationale left to show, meaning the
         * system will not prompt again.
         */
        void onAccountCancelled();

        /**
         * Called from onActivityResult with whether the account chooser ended with RESULT_OK.
         */
        void onAccountChosen(boolean checked);
    }

    public interface AccountCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Indexed by request code: slots 0 and 1 hold the pending storage and location callbacks. Each
     * slot is cleared once its result arrives, so a stored callback fires at most once.
     */
    private PermissionCallback[] permissionCallbacks = new PermissionCallback[3];
    /**
     * Shared by every account flow and never cleared. Each requestAccountPermission call replaces
     * it, and both permission result code 2 and chooser result 10000 report to it.
     */
    private AccountPermissionCallback accountCallback;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (allGranted(grantResults)) {
                if (permissionCallbacks[0] != null) {
                    permissionCallbacks[0].onResult(true, false, false);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23+, a denial with no rationale to show means the user chose not to
                    // be asked again. key_is_first_denied is flipped on the first such denial, so
                    // denyTheFirstTime is true only once for as long as the stored preference
                    // lasts. The slot is then cleared, so the plain denial below is not told too.
                    if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                        if (permissionCallbacks[0] != null) {
                            if (Prefs.getBoolean("key_is_first_denied", true)) {
                                Prefs.putBoolean("key_is_first_denied", false);
                                permissionCallbacks[0].onResult(false, true, true);
                            } else {
                                permissionCallbacks[0].onResult(false, true, false);
                            }
                        }
                        permissionCallbacks[0] = null;
                    }
                }
                // A callback still set here means a denial for which a rationale can still be
                // shown, so it is reported as an ordinary denial.
                if (permissionCallbacks[0] != null) {
                    permissionCallbacks[0].onResult(false, false, false);
                }
            }
            // Cleared on every code 0 outcome, so a repeated result reaches no stale callback.
            permissionCallbacks[0] = null;
        } else if (requestCode == 1) {
            if (permissionCallbacks[1] != null) {
                // Location asks for fine and coarse together, so allow is true only if both were
                // granted. Denials here are not split by whether the system will ask again.
                permissionCallbacks[1].onResult(allGranted(grantResults), false, false);
            }
            permissionCallbacks[1] = null;
        } else if (requestCode == 2) {
            handleAccountPermissionResult(grantResults, permissions);
        }
    }

    /**
     * Below API 23, or with no stored callback, a denial calls nothing at all. An interrupted
     * request (empty arrays) counts as a plain denial.
     */
    private void handleAccountPermissionResult(int[] grantResults, String[] permissions) {
        if (allGranted(grantResults)) {
            if (accountCallback != null) {
                accountCallback.onAccountChecked(true);
            }
        } else if (Build.VERSION.SDK_INT >= 23 && accountCallback != null) {
            // Right after a denial, a false rationale answer means the system will no longer
            // prompt, so it is reported as cancelled. A true answer is an ordinary denial.
            boolean show = permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);
            if (show) {
                accountCallback.onAccountChecked(false);
            } else {
                accountCallback.onAccountCancelled();
            }
        }
    }

    public void requestGoogleAccount(AccountCallback callback) {
        // Without the Play Store, the flow fails at once, before any prompt.
        if (!MarketUtils.isPlayStoreInstalled(App.getAppContext())) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        boolean hasAccount = !TextUtils.isEmpty(Prefs.getString("sp_google_email_key"));
        // An email already stored ends the flow with no callback at all, neither success nor
        // failure.
        if (hasAccount) {
            return;
        }
        // Passed on as noMoreask. False shows the rationale dialog first; true, which is set after
        // a past cancellation, asks the system directly.
        boolean noLonger = Prefs.getBoolean("key_if_checkout_no_onger_prompt", false);
        requestAccountPermission(new AccountPermissionCallback() {
            @Override
            public void onAccountChecked(boolean permission) {
                if (permission) {
                    // From API 26, getAccountsByType returns only accounts visible to the app, so
                    // the system chooser is opened instead. Its result comes back to
                    // onActivityResult with code 10000 and then to onAccountChosen.
                    if (Build.VERSION.SDK_INT >= 26) {//8.0
                        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                                new String[] { "com.google" }, null, null, null, null);
                        startActivityForResult(intent, 10000);
                    } else {
                        handleGoogleAccount(callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onAccountCancelled() {
                if (callback != null) {
                    callback.onFailure();
                }
                // Set after the failure callback, so the next requestGoogleAccount call skips the
                // rationale dialog.
                Prefs.putBoolean("key_if_checkout_no_onger_prompt", true);
            }

            @Override
            public void onAccountChosen(boolean checked) {
                if (checked) {
                    handleGoogleAccount(callback);
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        }, false, noLonger);
    }

    private void handleGoogleAccount(AccountCallback callback) {
        String email = getGoogleAccountName();
        // An empty or null account name counts as failure. On success, the callback runs before
        // the email is reported and the event is logged.
        if (!TextUtils.isEmpty(email)) {
            if (callback != null) {
                callback.onSuccess();
            }
            AccountRequest.reportGoogleEmail(email);
            Analytics.logEvent("account_get_user");
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    @SuppressLint("NewApi")
    public void requestAccountPermission(AccountPermissionCallback callback, boolean noMoreask,
            boolean denyTheFirstTime) {
        // Stored before any branch, even when the answer comes at once, so a later permission
        // result or chooser outcome reaches this callback.
        accountCallback = callback;
        // Below API 23, or when the permission is already granted, it counts as held.
        if (Build.VERSION.SDK_INT >= 23 && !hasAccountsPermission()) {
            if (noMoreask) {
                requestPermission(Manifest.permission.GET_ACCOUNTS, 2);
            } else {
                showAccountRationale(denyTheFirstTime, callback);
            }
        } else {
            if (callback != null) {
                callback.onAccountChecked(true);
            }
        }
    }

    public boolean hasAccountsPermission() {
        boolean accounts = ActivityCompat.checkSelfPermission(PermissionsActivity.this, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED;
        return accounts;
    }

    public void showAccountRationale(boolean denyTheFirstTime, AccountPermissionCallback callback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(PermissionsActivity.this);
        String appname = getString(R.string.bi);
        builder.content(R.string.bj, appname);
        builder.contentColor(getResources().getColor(R.color.a6));
        // The negative button has no handler, so declining leaves the callback uncalled.
        builder.negativeText(R.string.c0);
        builder.negativeColor(getResources().getColor(R.color.a6));
        builder.positiveText(R.string.bh);
        builder.positiveColor(getResources().getColor(R.color.as));
        builder.onPositive((dialog, which) -> {
            if (denyTheFirstTime) {
                // Opens the app's system settings page; nothing from there comes back to the
                // callback.
                openAppSettings(getPackageName());
            } else {
                requestPermission(Manifest.permission.GET_ACCOUNTS, 2);
            }
        });
        builder.show();
    }

    @SuppressLint("NewApi")
    public void requestStoragePermission(PermissionCallback callback, boolean noMoreAsk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            // True asks the system right away. False shows the bottom rationale sheet, which
            // stores the callback only when its allow view is tapped.
            if (noMoreAsk) {
                permissionCallbacks[0] = callback;
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
            } else {
                showStorageRationale(callback);
            }
        } else {
            if (callback != null) {
                callback.onResult(true, false, false);
            }
        }
    }

    @SuppressLint("NewApi")
    public void requestLocationPermission(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasLocationPermission()) {
            permissionCallbacks[1] = callback;
            // Both location permissions go in one request under code 1.
            requestMultiplePermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
        } else {
            if (callback != null) {
                callback.onResult(true, false, false);
            }
        }
    }

    public boolean hasLocationPermission() {
        boolean coarseLocation = ActivityCompat.checkSelfPermission(PermissionsActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Coarse is checked first, and a missing grant returns early; both permissions are needed
        // for true.
        if (!coarseLocation) {
            return false;
        }
        boolean fineLocation = ActivityCompat.checkSelfPermission(PermissionsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fineLocation) {
            return false;
        }
        return true;
    }

    public boolean hasStoragePermission() {
        return ActivityCompat.checkSelfPermission(PermissionsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void showStorageRationale(PermissionCallback callback) {
        ViewGroup viewGroup = (ViewGroup) View.inflate(PermissionsActivity.this, R.layout.bz, null);
        View allow = viewGroup.findViewById(R.id.h4);

        // Passing true to customView wraps the inflated layout in a scroll view.
        MaterialDialog dialog = new MaterialDialog.Builder(PermissionsActivity.this).customView(viewGroup, true).build();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Window attributes are changed after show, docking the sheet at the bottom and stretching
        // it to the full display width.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = display.getWidth();
        dialog.getWindow().setAttributes(params);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog is dismissed first; then the callback is stored and the system prompt
                // is requested with code 0.
                dialog.dismiss();
                permissionCallbacks[0] = callback;
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
            }
        });
    }

    public void requestPermission(String permission, int code) {
        ActivityCompat.requestPermissions(PermissionsActivity.this, new String[] { permission }, code);
    }

    public void requestMultiplePermissions(String[] permissions, int code) {
        ActivityCompat.requestPermissions(PermissionsActivity.this, permissions, code);
    }

    /**
     * True only when every requested permission is granted. An interrupted request delivers an
     * empty array, which counts as denied here.
     */
    private boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }

    @SuppressWarnings("ConstantConditions")
    @RequiresPermission(android.Manifest.permission.GET_ACCOUNTS)
    public String getGoogleAccountName() {
        Account account = null;
        final String GMAIL_ACCOUNT = "com.google";
        Account[] accounts = AccountManager.get(App.getAppContext()).getAccountsByType(GMAIL_ACCOUNT);
        // Takes the first account of type com.google and returns null when there is none.
        if (accounts.length > 0) {
            account = accounts[0];
        }
        return account != null ? account.name : null;
    }

    public void openAppSettings(String packageName) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points the settings screen at this app's details page.
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000) {
            if (accountCallback != null) {
                // -1 is RESULT_OK, so onAccountChosen gets true only when the user picked an
                // account.
                accountCallback.onAccountChosen(resultCode == -1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
