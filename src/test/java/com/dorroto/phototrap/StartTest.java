/*
 * Covers how the app starts and how it moves between its two front screens: MainActivity, the trap
 * screen, and Console, which lists cameras. The "console" boolean in the default preferences
 * decides the launch. When it is unset, MainActivity starts Console and finishes; when it is
 * false, the trap screen stays. Console's toggle menu item sets it to false and the trap screen's
 * console button sets it to true. Firebase's init provider is registered before each test so the
 * activities can reach Firebase. Further tests cover the restart broadcast for the mail listener
 * and the service types and permission declared in the manifest.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void startFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dorroto.phototrap.firebaseinitprovider");
    }

    @Test
    public void launcherOpensConsoleByDefault() {
        // Nothing is written to preferences, so the default launch path applies.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Console.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void launcherShowsTrapWhenConsoleIsOff() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("console", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertNotNull(main.getSupportActionBar());
        assertNotNull(main.findViewById(R.id.btnStop));
    }

    @Test
    public void consoleListsTheCamerasOfCamNames() {
        // Console reads camera names from "camNames" split on ';' and its folder from
        // "photoDirConsole"; "showConsoleHint" is turned off.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Console");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("camNames", "Garden;Gate").putString("photoDirConsole", dir.getAbsolutePath())
                .putBoolean("showConsoleHint", false).commit();
        ActivityController<Console> controller = Robolectric.buildActivity(Console.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.listView3);
        assertEquals(2, list.getAdapter().getCount());
        // The list is measured and laid out so its rows exist as child views; the names are
        // gathered into a set because their order is not asserted.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.textView26)).getText().toString());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Garden", "Gate")), shown);

        // The toggle item must reopen MainActivity and store "console" as false, which makes the
        // next launch stay on the trap screen.
        shadowOf(controller.get()).clickMenuItem(R.id.toggle);
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("console", true));
    }

    @Test
    public void consoleHandOverKeepsTheMailListenerRestarting() {
        // After MainActivity has launched and handed over to Console, the
        // "ImapPhototrapYouWillNeverKillMe" broadcast must still restart IMAPListener with the
        // "startidle" action.
        Robolectric.buildActivity(MainActivity.class).setup();
        new serviceRestartReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("ImapPhototrapYouWillNeverKillMe"));
        Intent listener = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IMAPListener.class.getName(), listener.getComponent().getClassName());
        assertEquals("startidle", listener.getStringExtra("action"));
    }

    @Test
    public void trapScreenLeadsBackToTheConsole() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("console", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnconsole).performClick();
        assertEquals(Console.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("console", false));
    }

    @Test
    public void foregroundServicesDeclareTheirType() throws Exception {
        // Reads the merged manifest: both services must declare the dataSync foreground type, and
        // the matching FOREGROUND_SERVICE_DATA_SYNC permission must be requested, which Android
        // requires for that type from API level 34.
        android.content.pm.PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        for (Class<?> service : new Class<?>[]{HeadSetService.class, IMAPListener.class}) {
            assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, packages.getServiceInfo(new android.content.ComponentName(RuntimeEnvironment.getApplication(), service), 0).getForegroundServiceType());
        }
        String[] permissions = packages.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(java.util.Arrays.asList(permissions).contains("android.permission.FOREGROUND_SERVICE_DATA_SYNC"));
    }
}
