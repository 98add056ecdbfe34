/*
 * Runs the app's own network work against a local ApiServer that the inherited lifecycle starts
 * once for the class, then checks what the app stored in Prefs and which requests the server
 * logged. The server's request log is shared by every test of the class, so counts are taken
 * before an action and compared after it, never against fixed totals. Background work is waited
 * for with await, which polls a condition while the main looper advances. Robolectric shadows
 * supply the device state each test needs: no active network, a granted permission, an installed
 * Play Store and a Google account.
 */
package com.proxy.browser.module.proxy.http;

import static com.proxy.browser.module.proxy.http.LoopbackServer.await;
import static com.proxy.browser.module.proxy.http.LoopbackServer.freshEmail;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mm.liba.Liba;
import com.proxy.browser.base.binary.RulesFile;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.base.proxy.ProxyCallback;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.installref.InstallReferrerManager;
import com.proxy.browser.module.proxy.ProxyRepository;
import com.proxy.browser.module.proxy.http.bean.UserVipInfo;
import com.proxy.browser.module.proxy.http.request.AccountRequest;
import com.proxy.browser.module.proxy.http.request.DefaultRequestClient;
import com.proxy.browser.module.proxy.http.request.ProxyRequestFallback;
import com.proxy.browser.module.proxy.http.request.VipInfoCallback;
import com.proxy.browser.module.proxy.table.ServiceProxy;
import com.proxy.browser.stub.server.ApiServer;
import com.proxy.browser.ui.main.MainActivity;
import com.proxy.browser.ui.splash.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The app's own requests against the API stand-in: config at start, account, referral, login, cipher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class ApiJobsTest extends LoopbackServer.Lifecycle {

    /**
     * A fresh directory per test; the cipher test gives a second server an empty folder from it,
     * and relies on that server's config request failing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The start of the app must save two proxies and write a rules file byte-equal to the served
     * one. Afterwards a config request is made again once its stored time is more than four hours
     * old, while the rules file is not fetched again.
     */
    @Test
    public void appStartStoresProxiesAndRulesThenWaitsFourHours() throws Exception {
        // rulesPath is fixed for the JVM, so an earlier app's file may be there already: the start
        // is over when both request times are stored and the proxies saved
        LoopbackServer.awaitAppStart();
        // single() blocks for the one list emitted; a non-null list means the proxies from the
        // start have been saved.
        await(() -> ProxyRepository.loadProxies().toBlocking().single() != null);
        List<ServiceProxy> proxies = ProxyRepository.loadProxies().toBlocking().single();
        assertEquals(2, proxies.size());
        assertEquals(8388, proxies.get(0).port);
        assertEquals("stand-in-pass-2", proxies.get(1).password);
        // The saved proxy's domainBack must equal this class's loopback server URL.
        assertEquals(server.getUrl(), proxies.get(1).domainBack);
        // Whole-file byte comparison, so any change the app makes while writing the rules file
        // fails here.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/rules.acl")),
                Files.readAllBytes(Paths.get(RulesFile.rulesPath)));

        // Snapshots of the shared log: only growth after this point is judged.
        int fetches = count("v1-get");
        int rules = count("v1-whitelist");
        ProxyRequestFallback.requestVpnConfig(null);
        ProxyRequestFallback.requestAclFile();
        // Backdates the stored config time by 18,000,000 ms (5 h), which is past the four-hour
        // wait of 14,400,000 ms, so the next call must ask the server.
        Prefs.putLong("sp_last_request_vpn_config_time", System.currentTimeMillis() - 5 * 60 * 60 * 1000L);
        ProxyRequestFallback.requestVpnConfig(null);
        // an earlier app of this JVM may still ask too, so the count is awaited to pass, not to equal
        await(() -> count("v1-get") > fetches);
        // The immediate requestAclFile call above falls inside four hours of the stored rules
        // time, so the whitelist count must not move.
        assertEquals("no second rules file within four hours", rules, count("v1-whitelist"));
    }

    /**
     * Checks that the cipher returns the exact text for a 64-character input, then that a config
     * request the server answers badly reaches onProxyFailed and never onProxyReady.
     */
    @Test
    public void cipherRoundTripsAndANonZeroRetEndsInTheFallback() throws Exception {
        // 64 bytes: a whole padding block is added and the Base64 text gets a line break
        String text = "{\"email\":\"someone.with.a.longer.nam@mail.test\",\"from\":\"0a1b2c3\"}";
        assertEquals(64, text.length());
        // decode(encode(text)) must give back the same string, so whatever encode adds at this
        // length is removed again by decode.
        assertEquals(text, Liba.decode(Liba.encode(text)));

        ApiServer broken = new ApiServer(folder.newFolder("no-config").toPath());
        broken.start(0);
        try {
            // Points the shared request client at the second server for this request.
            DefaultRequestClient.getInstance().setBaseUrl(broken.getUrl());
            // An array because the anonymous callback can only write to an effectively final
            // variable: index 0 marks ready, index 1 marks failed.
            boolean[] result = new boolean[2];
            ProxyRequestFallback.requestVpnConfig(new ProxyCallback() {
                @Override
                public void onProxyReady() {
                    result[0] = true;
                }

                @Override
                public void onProxyFailed() {
                    result[1] = true;
                }
            });
            // the fallback then asks GithubRequestClient's fixed address: offline, it stays on loopback
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
            await(() -> result[1]);
            assertFalse(result[0]);
            // The second server logged only the config request, so the fallback did not ask it
            // again.
            assertEquals(List.of("v1-get"), broken.getRequests());
        } finally {
            // Stopped in finally so its port is freed even when an assertion above fails.
            broken.stop();
        }
    }

    /**
     * A referrer's union id stored at install must reach the server with the chosen account: the
     * app opens a Google account chooser, stores the picked e-mail, sends buildUser with that
     * referrer as from, and keeps a Play link ending in its own union id.
     */
    @Test
    public void chosenAccountIsReportedAndTheStoredReferrerBound() throws Exception {
        // The referrer's account is made as another phone would, straight through post, so it
        // already exists on the server.
        String referrerId = LoopbackServer.unionId(server, freshEmail("referrer"));
        String email = freshEmail("me");
        // no referrer service here: the referrer stored at install is used, kept until an e-mail is known
        Prefs.putString("install_receive_referrer", referrerId);
        InstallReferrerManager.getInstance().startReferrerTracking();
        givePlayStoreAndAccount(email);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The chooser is not run; its intent is only captured, and its result is fed back by hand
        // below.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{"com.google"}, chooser.getStringArrayExtra("allowableAccountTypes"));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        // Both must hold: the link stored and the bind flag cleared, which defaults to true while
        // unset.
        await(() -> Prefs.getString("sp_gp_url") != null && !Prefs.getBoolean("sp_need_bind_user", true));

        assertEquals(email, Prefs.getString("sp_google_email_key"));
        String unionId = Prefs.getString("sp_my_unicon_id");
        assertEquals(unionId, LoopbackServer.unionId(server, email));
        assertTrue(Prefs.getString("sp_gp_url").endsWith("referrer=" + unionId));
        // Log entries read as path, a space, then the decoded JSON body, so this matches the exact
        // body with the referrer as from.
        assertTrue(server.getRequests().contains("v2-buildUser {\"email\":\"" + email + "\",\"from\":\"" + referrerId + "\"}"));
        // The server's own record of the account must name the referrer too.
        assertEquals(referrerId, LoopbackServer.post(server, "v2-userVipInfo", "{\"email\":\"" + email + "\"}")
                .get("from").getAsString());
    }

    /**
     * With an e-mail already stored, the splash screen logs it in without any chooser; the
     * server's lastTime above 0 shows the login was recorded.
     */
    @Test
    public void splashLogsTheStoredEmailIn() throws Exception {
        String email = freshEmail("back");
        Prefs.putString("sp_google_email_key", email);
        Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> server.getRequests().contains("v2-login {\"email\":\"" + email + "\"}")
                && Prefs.getString("sp_my_unicon_id") != null);
        assertTrue(LoopbackServer.post(server, "v2-userVipInfo", "{\"email\":\"" + email + "\"}")
                .get("lastTime").getAsLong() > 0);
    }

    /**
     * Offline, the VIP request fails at once; the list is checked with no await, so onStart and
     * onFailure must both run before requestUserVip returns, and onSuccess and onFinish must not
     * run at all.
     */
    @Test
    public void vipInfoAskedOfflineEndsInFailure() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        List<String> calls = new ArrayList<>();
        AccountRequest.requestUserVip(new VipInfoCallback() {
            @Override
            public void onSuccess(UserVipInfo userVipInfo) {
                calls.add("success");
            }

            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onFailure() {
                calls.add("failure");
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        });
        assertEquals(List.of("start", "failure"), calls);
    }

    private static int count(String path) {
        // Counts exact matches only, so entries with a body such as a login never count; example:
        // count("v1-get") matches the bare config entries.
        return (int) server.getRequests().stream().filter(path::equals).count();
    }

    /** The host's part: a phone with the Play Store, GET_ACCOUNTS granted and one Google account. */
    private void givePlayStoreAndAccount(String email) throws IOException {
        LoopbackServer.installPlayStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Type com.google is the only type the chooser allows in the referral test, so the account
        // must use it.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }
}
