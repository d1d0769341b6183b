/*
 * Checks that HeadSetService is kept alive and can be shut down. The restart receiver starts the
 * service only while MainActivity.keepServiceRunning is false. The service, once started, runs in
 * the foreground, sets that flag, and on destroy broadcasts the restart action the receiver
 * listens for. Leaving the forcedUpdate screen stops the service. All three tests share
 * MainActivity's static fields, which are reset around each test.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeepRunningTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The MainActivity fields are static, so they are reset both before and after each test;
     * otherwise one test's mode or flags would leak into the next.
     */
    @Before
    @After
    public void resetTrap() {
        MainActivity.currentMode = "stop";
        MainActivity.keepServiceRunning = false;
        MainActivity.recordingActive = false;
    }

    @Test
    public void restartBroadcastStartsTheServiceUnlessItRuns() {
        // With keepServiceRunning false the receiver must start HeadSetService;
        // getNextStartedService also consumes that recorded start, so the later null check sees
        // only new starts.
        new serviceRestartReceiver().onReceive(app, new Intent("PhotoTrapYouWillNeverKillMe"));
        assertEquals(HeadSetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MainActivity.keepServiceRunning = true;
        new serviceRestartReceiver().onReceive(app, new Intent("PhotoTrapYouWillNeverKillMe"));
        // Null means the receiver recorded no second start once the flag says the service already
        // runs.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceRunsInTheForegroundAndAsksForARestartWhenKilled() {
        // The mode is set before create so the service starts with "photo" rather than the reset
        // value "stop".
        MainActivity.currentMode = "photo";
        ServiceController<HeadSetService> service = Robolectric.buildService(HeadSetService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(MainActivity.keepServiceRunning);

        service.destroy();
        // The last broadcast is read because the restart request sent by destroy should be the
        // most recent one.
        Intent restart = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("PhotoTrapYouWillNeverKillMe", restart.getAction());
    }

    @Test
    public void forcedUpdateExitStopsTheService() {
        Robolectric.buildActivity(forcedUpdate.class, new Intent(app, forcedUpdate.class).setAction("forced")).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancelling, rather than pressing a button, exercises the dialog's cancel path as the way
        // out of the screen.
        dialog.cancel();
        // Runs the work posted to the main thread so the stop request is recorded before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.recordingActive);
        assertEquals(HeadSetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
