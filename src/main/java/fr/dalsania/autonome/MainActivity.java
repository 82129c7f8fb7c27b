/*
 * Starts StationService in the foreground as soon as the activity is created, and routes the menu,
 * the settings screen's result and the activity's end to one AndroidUpdate made in onCreate.
 */
package fr.dalsania.autonome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The app's start: keeps the local server's service running and offers the update check.
 */
public class MainActivity extends Activity {
    private AndroidUpdate update;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // startForegroundService obliges the service to call startForeground shortly after, and
        // MainActivityTest shows StationService doing so.
        startForegroundService(new Intent(this, StationService.class));
        update = new AndroidUpdate(this);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Rechercher une mise à jour");
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Whatever item is chosen starts the check, because the menu only ever holds the one item
        // added in onCreateOptionsMenu.
        update.check();
        return true;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The settings screen's answer is read from the package manager, not from the result code.
        if (request == AndroidUpdate.PERMISSION_REQUEST) {
            update.permissionResult();
        }
    }

    @Override protected void onDestroy() {
        update.close();
        super.onDestroy();
    }
}
