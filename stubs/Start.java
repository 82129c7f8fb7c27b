/*
 * The app's start here, where Robolectric stands in for the Android device: it launches the app
 * as the launcher does, runs the service that the app starts, chooses the options-menu item and
 * prints what the app shows. `mvn test -Dtest=Start` runs it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        System.out.println("Launched " + activity.getLocalClassName());
        Intent started = shadowOf(activity).getNextStartedService();
        Service service = Robolectric.buildService(
                Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                started).create().startCommand(0, 1).get();
        System.out.println("Notification: " + shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.title"));
        Menu menu = shadowOf(activity).getOptionsMenu();
        System.out.println("Menu: " + menu.getItem(0).getTitle());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Polls up to 300 times, 100 ms apart (about 30 seconds), for a new dialog; unlike a
        // device, whose main thread runs posted work by itself, this main looper runs queued tasks
        // only when idle() is called.
        for (int wait = 0; wait < 300 && ShadowAlertDialog.getLatestAlertDialog() == progress; wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(shadowOf(shown).getTitle() + ": " + shadowOf(shown).getMessage());
    }
}
