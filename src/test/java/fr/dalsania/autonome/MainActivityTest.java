/*
 * Checks with Robolectric that the launcher's intent builds MainActivity, that the activity asks
 * to start StationService and offers the update check, and what that service does once created and
 * destroyed. launch keeps the service intent the activity sent, because Robolectric records a
 * started service instead of running it. The second test then builds the service from that intent.
 */
package fr.dalsania.autonome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;
import android.view.Menu;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The launcher's start of MainActivity, and the local server's service that it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Intent service;

    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        service = shadowOf(activity).getNextStartedService();
    }

    @Test
    public void startsTheServiceAndItsMenuChecksForAnUpdate() {
        assertEquals(StationService.class.getName(), service.getComponent().getClassName());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Rechercher une mise à jour", menu.getItem(0).getTitle());
        // The progress dialog appears at once, before the check's background work ends.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals("Recherche de mise à jour…",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The check's result then finds the activity destroyed, and is dropped.
        controller.destroy();
    }

    @Test
    public void theServiceRunsInTheForegroundWithItsNativeServerUntilDestroyed() {
        ServiceController<StationService> started =
                Robolectric.buildService(StationService.class, service).create();
        StationService station = started.get();
        // START_STICKY has Android recreate the service after the system kills it.
        assertEquals(Service.START_STICKY, station.onStartCommand(service, 0, 1));
        // A station folder exists in the app's files directory once the service has been created.
        assertTrue(new File(station.getFilesDir(), "station").isDirectory());
        assertEquals(4783, shadowOf(station).getLastForegroundNotificationId());
        Notification notification = shadowOf(station).getLastForegroundNotification();
        assertEquals("station", notification.getChannelId());
        // Tapping the foreground notification reopens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock taken at creation keeps the CPU running while the service lives, and
        // destroying the service has to release it.
        assertTrue(lock.isHeld());

        started.destroy();
        assertFalse(lock.isHeld());
    }
}
