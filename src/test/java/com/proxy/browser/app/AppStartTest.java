/*
 * Starts App in the ui process through UiProcessApp and checks two stores. Prefs writes should
 * land in the SharePrefDb content provider's table, not in default SharedPreferences.
 * ProxyRepository should save and load ServiceProxy rows, with a later save replacing an earlier
 * one.
 */
package com.proxy.browser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.common.mm.lib.sharedb.SharePrefDb;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.proxy.ProxyRepository;
import com.proxy.browser.module.proxy.table.ServiceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** App starts as the host starts it, in the UI process; its stores work through their providers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class AppStartTest {

    @Test
    public void startsInUiProcessAndPrefsGoThroughTheProvider() {
        // The process name is expected to carry the ":ui" suffix that marks the UI process.
        assertEquals("com.browser.android.mobile.web.fast.magic:ui", App.getProcessName());
        assertTrue(Prefs.putString("k_text", "hello"));
        assertTrue(Prefs.putInt("k_int", 7));
        assertTrue(Prefs.putBoolean("k_flag", true));
        assertEquals("hello", Prefs.getString("k_text"));
        assertEquals(7, Prefs.getInt("k_int", 0));
        assertTrue(Prefs.getBoolean("k_flag", false));
        // A key never written returns the default passed in, here 42L.
        assertEquals(42L, Prefs.getLong("k_missing", 42L));

        // Querying the provider's uri with null projection, selection and order returns its rows.
        // The loop then scans the "key" column for the written key.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SharePrefDb.uri, null, null, null, null);
        boolean found = false;
        while (cursor.moveToNext()) {
            // The |= keeps found true once any row has matched.
            found |= "k_text".equals(cursor.getString(cursor.getColumnIndex("key")));
        }
        cursor.close();
        assertTrue("value stored in the provider's table", found);
        // The default SharedPreferences must not hold the key, which shows Prefs did not write
        // there.
        assertFalse("not a plain SharedPreferences",
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("k_text"));
    }

    @Test
    public void proxiesRoundTripThroughTheProxyProvider() {
        ServiceProxy a = proxy("127.0.0.1", 8388, 20);
        ServiceProxy b = proxy("127.0.0.1", 8389, 60);
        assertTrue(ProxyRepository.saveProxies(Arrays.asList(a, b)).toBlocking().single());
        // After saving a and b, saving just b is expected to leave one row, so a save replaces the
        // rows instead of appending.
        assertTrue(ProxyRepository.saveProxies(Arrays.asList(b)).toBlocking().single());
        // toBlocking().single() waits for the Observable's one emitted list.
        List<ServiceProxy> loaded = ProxyRepository.loadProxies().toBlocking().single();
        assertEquals(1, loaded.size());
        assertEquals(8389, loaded.get(0).port);
        assertEquals(60, loaded.get(0).load);
        assertEquals("pw", loaded.get(0).password);
        assertFalse("an empty list keeps the table", ProxyRepository.saveProxies(Arrays.<ServiceProxy>asList()).toBlocking().single());
    }

    /**
     * Builds a row with a fixed password and protocol, so only address, port and load differ
     * between proxies.
     */
    private static ServiceProxy proxy(String ip, int port, int load) {
        ServiceProxy p = new ServiceProxy();
        p.ip = ip;
        p.port = port;
        p.load = load;
        p.password = "pw";
        p.protocol = "aes-256-cfb";
        return p;
    }
}
