package com.proxy.browser.base.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.proxy.browser.app.App;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.host.UiProcessApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** App started in its main process (CoreService and the providers live there), not the UI one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherProcessStartTest.MainProcessApp.class)
public class OtherProcessStartTest {

    /** The host's part, reporting the main process. */
    public static class MainProcessApp extends UiProcessApp {
        @Override
        protected String reportedProcess() {
            return getPackageName();
        }
    }

    @Test
    public void startInTheMainProcessDoesNoneOfTheUiProcessWork() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getPackageName(), App.getProcessName());
        assertNull(ReflectionHelpers.getStaticField(LifecycleRegistrar.class, "instance"));
        assertNull(ReflectionHelpers.getStaticField(MonitorManager.class, "instance"));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(UiProcessApp.SERVER_URL, Prefs.getString("sp_server_url"));

        // MonitorManager ends only the UI process: run here, its unbind leaves the process be.
        Runnable unbind = ReflectionHelpers.callInstanceMethod(MonitorManager.getInstance(), "getUnbindTask");
        unbind.run();
    }
}
