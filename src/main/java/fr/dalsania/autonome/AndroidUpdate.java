/*
 * Checks a release manifest over HTTPS, offers a newer build, then downloads, verifies and hands
 * the APK to the system installer. check() runs latest() on one background thread through run(),
 * which shows a blocking progress dialog and sets busy until the work ends; UI work returns to the
 * activity thread through show(). When the app may not install packages, requestInstall() opens
 * the system setting and keeps the release in pendingPermission until the activity calls
 * permissionResult(). A download is written to a temporary file, hashed while copied, compared
 * with the manifest checksum, checked by verifyPackage() and only then moved to a fixed name
 * shared through a FileProvider.
 */
package fr.dalsania.autonome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AndroidUpdate {
    /**
     * The activity must call permissionResult() when a result with this request code returns,
     * since only that call resumes the pending download.
     */
    static final int PERMISSION_REQUEST = 4786;
    private static final String CHANNEL =
            "https://updates.example/android/test-hybride/";
    /**
     * 150 MiB, that is 157,286,400 bytes, enforced by copy() on the APK stream; the manifest uses
     * its own 16 KiB cap.
     */
    private static final long MAX_APK_BYTES = 150L * 1024L * 1024L;
    private final Activity activity;
    /**
     * A single worker thread, so manifest checks and downloads run in submission order and never
     * in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Release waiting for the install-sources permission; set in requestInstall and consumed once
     * by permissionResult.
     */
    private Release pendingPermission;
    /**
     * Set by run() before the worker starts and cleared on the UI thread after it ends, so check()
     * and download() ignore calls while a progress dialog is up.
     */
    private boolean busy;

    /**
     * checksum holds the 32 raw SHA-256 bytes decoded from the manifest, not hex text.
     */
    private record Release(String version, int code, String filename, byte[] checksum) {}

    AndroidUpdate(Activity activity) {
        this.activity = activity;
    }

    void check() {
        if (busy) {
            return;
        }
        // Any exception from latest(), including a JSONException for a missing key, ends in
        // run()'s generic failure message.
        run("Recherche de mise à jour…", () -> {
            Release latest = latest();
            show(() -> {
                // Only a strictly higher version code is offered: a manifest code of 236 against
                // an installed 236 reports up to date, while 237 prompts.
                if (latest.code() <= BuildConfig.VERSION_CODE) {
                    message("NiamApp " + BuildConfig.VERSION_NAME + " est à jour.");
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("NiamApp " + latest.version() + " disponible")
                        .setMessage("L’installation redémarrera l’application. Les réglages et les données locales sont conservés.")
                        .setNegativeButton("Annuler", null)
                        .setPositiveButton("Télécharger et installer",
                                (dialog, which) -> requestInstall(latest))
                        .show();
            });
        });
    }

    private Release latest() throws Exception {
        // connect() rejects any status other than 200 and does not follow redirects, so a redirect
        // also fails here.
        HttpsURLConnection connection = connect(CHANNEL + "latest.json");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                // The manifest is read into memory with a 16 KiB limit; a larger body throws
                // before parsing.
                copy(input, bytes, 16 * 1024, null);
            }
            JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            // Any edition value other than "borne" maps to "standard", which selects the entry
            // under apks.
            String edition = "borne".equals(BuildConfig.STATION_EDITION) ? "borne" : "standard";
            String version = json.getString("version");
            int code = json.getInt("version_code");
            JSONObject apk = json.getJSONObject("apks").getJSONObject(edition);
            String checksum = apk.getString("sha256");
            // The name is rebuilt locally and must equal the manifest's filename, so the download
            // path comes only from the validated version; for edition standard and version 1.2.3
            // it is niamapp-standard-test-hybride-1.2.3.apk.
            String filename = "niamapp-" + edition + "-test-hybride-" + version + ".apk";
            // The version must be three dot-separated groups of 1 to 5 digits, the code positive,
            // and the checksum exactly 64 lowercase hex characters.
            if (!version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}") || code < 1
                    || !filename.equals(apk.getString("filename"))
                    || !checksum.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid Android release manifest");
            }
            // Decode the hexadecimal SHA-256 into raw bytes.
            byte[] digest = new byte[32];
            for (int i = 0; i < digest.length; i++) {
                // Each pair of hex characters becomes one byte; "ff" parses to 255 and the cast
                // stores it as -1.
                digest[i] = (byte) Integer.parseInt(checksum.substring(i * 2, i * 2 + 2), 16);
            }
            return new Release(version, code, filename, digest);
        } finally {
            // Runs even when parsing or validation throws, so the connection is always released.
            connection.disconnect();
        }
    }

    private void requestInstall(Release latest) {
        // If the user already allows this app to install packages, no settings round trip is
        // needed.
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            download(latest);
            return;
        }
        pendingPermission = latest;
        try {
            // The result arrives later through the activity, which is why the release is stored
            // before launching.
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.fromParts("package", activity.getPackageName(), null)),
                    PERMISSION_REQUEST);
        } catch (ActivityNotFoundException error) {
            // Without a settings screen there is nothing to wait for, so the pending release is
            // dropped.
            pendingPermission = null;
            message("Cet appareil ne permet pas d’autoriser l’installation depuis NiamApp.");
        }
    }

    /**
     * Clears the pending release before acting, so a repeated callback does nothing; the
     * permission is checked again because the user may have returned without granting it.
     */
    void permissionResult() {
        Release latest = pendingPermission;
        pendingPermission = null;
        if (latest == null) {
            return;
        }
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            download(latest);
        } else {
            message("Autorisez l’installation depuis NiamApp dans les réglages Android pour continuer.");
        }
    }

    private void download(Release latest) {
        if (busy) {
            return;
        }
        run("Téléchargement de NiamApp " + latest.version() + "…", () -> {
            // The final file name is fixed, so each accepted update replaces the previous one in
            // this cache subdirectory.
            File directory = new File(activity.getCacheDir(), "niamapp-update");
            Files.createDirectories(directory.toPath());
            // A unique temporary file keeps a partial or rejected download from ever sitting at
            // the installable name.
            File temporary = File.createTempFile("download-", ".apk", directory);
            File current = new File(directory, "NiamApp.apk");
            try {
                HttpsURLConnection connection = connect(
                        CHANNEL + latest.version() + "/" + latest.filename());
                // copy() feeds the digest the same bytes it writes to disk, so the file need not
                // be read again for hashing.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream();
                     OutputStream output = Files.newOutputStream(temporary.toPath())) {
                    copy(input, output, MAX_APK_BYTES, digest);
                } finally {
                    connection.disconnect();
                }
                // Constant-time comparison of the expected 32 bytes with the computed hash; on
                // mismatch the finally below deletes the temporary file.
                if (!MessageDigest.isEqual(latest.checksum(), digest.digest())) {
                    throw new IOException("Invalid Android APK checksum");
                }
                verifyPackage(temporary, latest);
                // Reached only after both checks pass; afterwards deleteIfExists finds nothing,
                // and on any earlier throw the previous NiamApp.apk stays untouched.
                Files.move(temporary.toPath(), current.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary.toPath());
            }
            show(() -> {
                // The authority is the package name plus ".update" and must match a FileProvider
                // whose paths cover the cache subdirectory.
                Uri apk = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".update", current);
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(apk, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(install);
                } catch (ActivityNotFoundException error) {
                    message("L’installateur Android n’est pas disponible sur cet appareil.");
                }
            });
        });
    }

    // Accepts only an APK with the installed package name, the announced version and the same signers.
    private void verifyPackage(File apk, Release latest) throws Exception {
        PackageManager packages = activity.getPackageManager();
        // From API 28 signing data comes from signingInfo; older releases fill the deprecated
        // signatures field, so the same flag is used for both packages.
        boolean modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        @SuppressWarnings("deprecation")
        int flags = modern ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo downloaded = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // getPackageArchiveInfo returns null for a file it cannot parse; the version code must
        // equal the manifest's exactly, e.g. 237 against 237.
        if (downloaded == null
                || !installed.packageName.equals(downloaded.packageName)
                || !latest.version().equals(downloaded.versionName)
                || (modern ? downloaded.getLongVersionCode() : downloaded.versionCode)
                != latest.code()) {
            throw new IOException("APK edition or version mismatch");
        }
        Signature[] installedSigners = modern
                ? installed.signingInfo.getApkContentsSigners()
                : installed.signatures;
        // Without signingInfo on newer releases this falls back to signatures; a null result then
        // fails the comparison below.
        Signature[] downloadedSigners = modern && downloaded.signingInfo != null
                ? downloaded.signingInfo.getApkContentsSigners()
                : downloaded.signatures;
        // Signers must match element by element in the same order; an empty installed list is
        // refused so that two empty arrays never count as a match.
        if (installedSigners == null || installedSigners.length == 0
                || !Arrays.equals(installedSigners, downloadedSigners)) {
            throw new IOException("APK signature mismatch");
        }
    }

    /**
     * getResponseCode() performs the request, so any non-200 status, including 3xx since redirects
     * are off, throws, and the connection is closed before the error propagates.
     */
    private static HttpsURLConnection connect(String address) throws IOException {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Android release unavailable");
            }
            return connection;
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
    }

    /**
     * Counts bytes before writing, so a chunk that crosses the limit is never hashed or written;
     * with a 16,384-byte limit, a first read of 20,000 bytes throws at once, while exactly 16,384
     * bytes pass.
     */
    private static void copy(InputStream input, OutputStream output, long limit,
            MessageDigest digest) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > limit) {
                throw new IOException("Android update exceeds download limit");
            }
            if (digest != null) {
                digest.update(buffer, 0, read);
            }
            output.write(buffer, 0, read);
        }
    }

    private interface Operation {
        void run() throws Exception;
    }

    /**
     * Runs on the caller's thread up to execute(); every failure becomes one generic message, and
     * the finally step always posts the dismissal and the clearing of busy to the UI thread,
     * skipping dismiss if the activity was destroyed.
     */
    private void run(String wait, Operation operation) {
        busy = true;
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setMessage(wait)
                .setCancelable(false)
                .show();
        executor.execute(() -> {
            try {
                operation.run();
            } catch (Exception error) {
                show(() -> message("Mise à jour impossible. Vérifiez la connexion Internet et réessayez."));
            } finally {
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed()) {
                        progress.dismiss();
                    }
                    busy = false;
                });
            }
        });
    }

    /**
     * Skips the action while the activity is finishing or destroyed, so no dialog is attached to
     * an activity that is going away.
     */
    private void show(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                action.run();
            }
        });
    }

    private void message(String text) {
        new AlertDialog.Builder(activity)
                .setTitle("Mise à jour")
                .setMessage(text)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Lets queued work finish but accepts no new tasks; call it when the activity is done with
     * updates.
     */
    void close() {
        executor.shutdown();
    }
}
