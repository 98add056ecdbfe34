/*
 * Starts App in the ui process and, by reflection, wraps both ends of the link between
 * MonitorManager and CoreService, so each crossing is logged to calls and then passed on. The
 * tests drive activities and system broadcasts and check what crosses. Each started activity is
 * reported with a running count, and the idle check is queued once the last activity is gone. A
 * home press schedules the unbind, and coming back cancels it. A screen started while the service
 * is lost is reported only after it is bound again. Screen broadcasts reach CoreService through
 * ScreenStateMonitor.
 */
package com.proxy.browser.base.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.proxy.browser.base.core.CoreService;
import com.proxy.browser.helper.network.ScreenStateMonitor;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.ui.main.MainActivity;
import com.proxy.browser.ui.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The UI process as App starts it: MonitorManager bound to CoreService (in the main process) and
 * what crosses between them when the user opens two screens, presses home and comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class ProcessMonitorTest {

    /**
     * The process name every activity report is expected to carry.
     */
    private static final String UI = "com.browser.android.mobile.web.fast.magic:ui";
    private static final String MAIN = MainActivity.class.getName();
    private static final String SETTING = SettingActivity.class.getName();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback calls and activity reports, in the order they crossed.
     */
    private final List<String> calls = new ArrayList<>();
    private MonitorManager monitor;
    private Handler handler;
    /**
     * The original callback, reached through the interface Stub.asInterface builds on its binder.
     * The logging wrapper forwards each call to it.
     */
    private ProcessMonitorCallback manager;

    /**
     * Records the calls between the processes, passing each on: MonitorManager's callback is
     * wrapped before the bind App.onCreate posted connects, its service binder after.
     */
    @Before
    public void connect() {
        monitor = MonitorManager.getInstance();
        handler = ReflectionHelpers.getField(monitor, "handler");
        ProcessMonitorCallback callback = ReflectionHelpers.getField(monitor, "callback");
        // Stub.asInterface on the binder that UiProcessApp.fromOtherProcess returns gives a
        // caller-side interface to the original callback.
        manager = ProcessMonitorCallback.Stub.asInterface(UiProcessApp.fromOtherProcess(callback.asBinder()));
        // Swapped in before the loopers are idled below, so the connection made there hands over
        // this wrapper.
        ReflectionHelpers.setField(monitor, "callback", new ProcessMonitorCallback.Stub() {
            @Override
            public void onBackground() throws RemoteException {
                calls.add("onBackground");
                manager.onBackground();
            }

            @Override
            public void onForeground() throws RemoteException {
                calls.add("onForeground");
                manager.onForeground();
            }

            @Override
            public void onIdle() throws RemoteException {
                calls.add("onIdle");
                manager.onIdle();
            }

            @Override
            public boolean isMonitored(String activityName) throws RemoteException {
                // isMonitored is forwarded without logging, so the tests' own queries leave calls
                // unchanged.
                return manager.isMonitored(activityName);
            }
        });
        // Idling the monitor's handler looper, then the main one, lets the posted bind run and its
        // connection arrive, which sets monitorService.
        shadowOf(handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The binder the bound service gave. Only reportActivity is overridden below, so it alone
        // is logged before being forwarded.
        final ProcessMonitor service = ReflectionHelpers.getField(monitor, "monitorService");
        ReflectionHelpers.setField(monitor, "monitorService", ProcessMonitor.Stub.asInterface(
                UiProcessApp.fromOtherProcess(new NoopProcessMonitor() {
                    @Override
                    public void reportActivity(String process, String activity, int count) throws RemoteException {
                        calls.add(process + " " + activity + " " + count);
                        service.reportActivity(process, activity, count);
                    }
                })));
    }

    /** No idle check or unbind may run after the test: in the UI process they end the JVM. */
    @After
    public void dropTimers() {
        // Passing null removes every pending callback and message on the monitor's handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Test
    public void startReportsEachActivityAndTheLastOneGoneSchedulesTheIdleCheck() throws RemoteException {
        // The connection MonitorManager holds must be among the application's bound service
        // connections.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(ReflectionHelpers.getField(monitor, "connection")));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        // Each started activity is reported as process, class name and count: MainActivity with 1,
        // then SettingActivity with 2.
        assertEquals(Arrays.asList(UI + " " + MAIN + " 1", UI + " " + SETTING + " 2"), calls);
        assertTrue(manager.isMonitored(SETTING));

        setting.pause().stop().destroy();
        assertFalse(manager.isMonitored(SETTING));
        assertTrue(manager.isMonitored(MAIN));
        // The idle check, kept for the hasCallbacks checks below.
        Runnable idleCheck = ReflectionHelpers.getField(monitor, "idleCheckTask");
        // With MainActivity still there the idle check leaves the process alone.
        shadowOf(handler.getLooper()).idleFor(Duration.ofMinutes(5));
        // Five minutes of handler time runs any pending idle check, and none is left queued
        // afterwards.
        assertFalse(handler.hasCallbacks(idleCheck));

        main.pause().stop().destroy();
        assertFalse(manager.isMonitored(MAIN));
        // A null activity name is expected to count as not monitored.
        assertFalse(manager.isMonitored(null));
        // With both activities gone, the idle check is queued again. dropTimers removes it before
        // it can run.
        assertTrue(handler.hasCallbacks(idleCheck));
    }

    @Test
    public void homeSchedulesTheUnbindAndTheReturnCancelsIt() throws RemoteException {
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        // The start-up reports are dropped, so only what the presses cause is compared.
        calls.clear();
        press("globalactions");
        // The "globalactions" reason is expected to cause no call at all.
        assertEquals(Arrays.asList(), calls);

        press("homekey");
        setting.pause().stop();
        Runnable unbind = ReflectionHelpers.getField(monitor, "unbindTask");
        assertTrue(handler.hasCallbacks(unbind));
        // Due time of the unbind scheduled by the first home press, compared after the second
        // press.
        Duration due = shadowOf(handler.getLooper()).getNextScheduledTaskTime();
        // One minute passes on the main clock before the second press, so a rescheduled unbind
        // would get a later due time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        press("homekey");
        // A second press does not push the unbind back.
        assertEquals(due, shadowOf(handler.getLooper()).getNextScheduledTaskTime());

        // Coming back to the screen is expected to remove the pending unbind.
        setting.restart().resume();
        assertFalse(handler.hasCallbacks(unbind));
        press("recentapps");
        // Expected order: one onBackground per home press, then the returning SettingActivity
        // reported with count 2, onIdle, and onForeground last.
        assertEquals(Arrays.asList("onBackground", "onBackground", UI + " " + SETTING + " 2", "onIdle",
                "onForeground"), calls);
    }

    @Test
    public void aScreenStartedAfterTheServiceWasLostIsReportedOnceBoundAgain() throws Exception {
        press("homekey");
        // The system reports the service gone.
        ReflectionHelpers.<ServiceConnection>getField(monitor, "connection").onServiceDisconnected(null);
        // Calls made before and during the disconnect are dropped; only what the new screen causes
        // is compared.
        calls.clear();
        // The bind, posted first, takes the permit before the report tries; its connection comes later.
        CountDownLatch hold = new CountDownLatch(1);
        // The monitor's executor. A task blocked on hold keeps it busy, so later work queues
        // behind it.
        ExecutorService executor = ReflectionHelpers.getField(monitor, "executor");
        // Blocks an executor thread until hold is counted down, for at most 30 s.
        executor.submit(() -> hold.await(30, TimeUnit.SECONDS));
        // While paused, the handler's looper runs tasks only when idled. The bind and the report
        // the new screen posts then run together in the order they were posted.
        shadowOf(handler.getLooper()).pause();
        Robolectric.buildActivity(SettingActivity.class).setup();
        shadowOf(handler.getLooper()).idle();
        shadowOf(handler.getLooper()).unPause();
        // Releasing hold lets the executor reach the work queued behind the blocking task.
        hold.countDown();
        // An empty task submitted last. Its completion is taken as the sign that the queued report
        // has finished.
        Future<?> reported = executor.submit(() -> { });
        try {
            // A 300 ms wait is expected to time out, because the report is still waiting for the
            // connection.
            reported.get(300, TimeUnit.MILLISECONDS);
            fail("reported before the bind settled");
        } catch (TimeoutException expected) {
            // the report waits for the connection
        }
        // The connection waits behind the screen's first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Once the main looper has delivered the connection, the marker task is expected to finish
        // within 5 s.
        reported.get(5, TimeUnit.SECONDS);
        // The service heard of the screen after the home press.
        assertEquals(Arrays.asList("onIdle"), calls);
    }

    @Test
    public void screenBroadcastsReachCoreServiceAndTheMonitorsOwnSteps() {
        ScreenStateMonitor screen = ScreenStateMonitor.getInstance(app);
        // The listener in place is expected to be CoreService. The replacement below logs each
        // event and forwards it there.
        final ScreenStateMonitor.ScreenListener core = ReflectionHelpers.getField(screen, "listener");
        assertTrue(core instanceof CoreService);
        screen.setListener(new ScreenStateMonitor.ScreenListener() {
            @Override
            public void onScreenOn() {
                calls.add("on");
                core.onScreenOn();
            }

            @Override
            public void onScreenOff() {
                calls.add("off");
                core.onScreenOff();
            }

            @Override
            public void onUserPresent() {
                calls.add("present");
                core.onUserPresent();
            }
        });
        // The ScreenStateMonitor's own handler looper. Idling it runs the steps it posts after a
        // broadcast.
        Looper steps = ReflectionHelpers.<Handler>getField(screen, "handler").getLooper();

        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen-off clears screenOn without that looper being idled.
        assertFalse(ReflectionHelpers.<Boolean>getField(screen, "screenOn"));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen-on needs the monitor's looper idled before screenOn is true and lastThrottleTime
        // is set.
        shadowOf(steps).idle();
        assertTrue(ReflectionHelpers.<Boolean>getField(screen, "screenOn"));
        long throttled = ReflectionHelpers.getField(screen, "lastThrottleTime");
        assertTrue(throttled > 0);
        // A second screen-on within 30 s is throttled.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(steps).idle();
        // lastThrottleTime keeps its value, showing the second screen-on was throttled.
        assertEquals(throttled, (long) ReflectionHelpers.<Long>getField(screen, "lastThrottleTime"));
        send(new Intent(Intent.ACTION_USER_PRESENT));
        // The listener still heard both screen-on broadcasts; throttling only kept
        // lastThrottleTime from moving.
        assertEquals(Arrays.asList("off", "on", "on", "present"), calls);
    }

    private void press(String reason) {
        // ACTION_CLOSE_SYSTEM_DIALOGS carries a "reason" extra, as the system sends it for home,
        // recents and global-action presses.
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
    }

    /** Broadcasts wait behind the frames, which wait for the clock here, so the clock moves on. */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Each send moves the main clock 100 ms, so clock-based schedules in the tests include
        // these steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
