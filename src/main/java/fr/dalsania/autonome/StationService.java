/*
 * Keeps a native local server running as a foreground service with a low-importance ongoing
 * notification and a partial wake lock that keeps the CPU awake. onCreate sets up the notification
 * and lock once, each start command passes a files-directory path to startNative, and onDestroy
 * releases the lock and ends the whole process.
 */
package fr.dalsania.autonome;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;

public class StationService extends Service {
    private PowerManager.WakeLock wakeLock;
    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "station", "Serveur local", NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE);
        // The notification opens MainActivity when tapped and, being ongoing, cannot be swiped
        // away.
        startForeground(4783, new Notification.Builder(this, "station")
                .setSmallIcon(android.R.drawable.ic_menu_manage)
                .setContentTitle("Serveur local actif")
                .setContentText("Garder la caisse alimentée et connectée au réseau local")
                .setContentIntent(pending)
                .setOngoing(true)
                .build());
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "station-autonome:server");
        // Acquired without a timeout, so it stays held until onDestroy releases it.
        wakeLock.acquire();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this again with a null intent; the native result is ignored.
        startNative(new File(getFilesDir(), "station").getAbsolutePath());
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
        // Killing the process after releasing the lock also stops any threads the native library
        // started.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    static { System.loadLibrary("station_autonome"); }
    /**
     * The library is loaded by the static initializer above before this method can first be
     * called.
     */
    public static native String startNative(String dataDir);
}
