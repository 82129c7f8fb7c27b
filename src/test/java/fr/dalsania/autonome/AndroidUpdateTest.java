/*
 * Drives AndroidUpdate through MainActivity's menu against UpdateChannel, an HTTPS server on
 * loopback serving a temporary folder whose latest.json each test rewrites. launch gives the
 * device's copy of the app the release key as signer and withholds the install permission, so
 * accepting an offer goes to the settings screen unless a test grants it first. check chooses the
 * menu item, and await polls until the uncancellable progress dialog gives way; offer chains the
 * two with the download button. The served APKs and the signing key are read from target.
 */
package fr.dalsania.autonome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.UpdateChannel;

/** The update check and install from MainActivity's menu item, against the channel's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUpdateTest {
    private static final String IMPOSSIBLE =
            "Mise à jour impossible. Vérifiez la connexion Internet et réessayez.";
    private static final String APK = "niamapp-borne-test-hybride-0.3.256.apk";
    /**
     * Static so that the folder and the server outlive each test's instance, with the server bound
     * only once to port 443; the first launch in the JVM creates both.
     */
    private static Path channel;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        if (channel == null) {
            Path site = Files.createTempDirectory("site");
            channel = Files.createDirectories(site.resolve("android/test-hybride"));
            Files.createDirectories(channel.resolve("0.3.256"));
            UpdateChannel.start(site);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The installed app's signer, as the device has it: the release key's certificate.
        KeyStore keys = KeyStore.getInstance(new File("target/signing.p12"), "changeit".toCharArray());
        // Shadows the installed package's SigningInfo with the release certificate, which is the
        // signer a downloaded APK has to match.
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(
                new Signature[] {new Signature(keys.getCertificate("release").getEncoded())});
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;
        // Robolectric's reset between tests leaves this as the last test set it.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @Test
    public void anEqualVersionCodeIsUpToDate() throws Exception {
        // Version code 236 draws the up-to-date message, while the 237 used by the other tests
        // draws an offer.
        publish("0.3.255", 236, "niamapp-borne-test-hybride-0.3.255.apk", sha256("next-release.apk"));
        assertEquals("NiamApp 0.3.255 est à jour.", message(check()));
    }

    @Test
    public void aBadManifestOrNoneCannotUpdate() throws Exception {
        String sha256 = sha256("next-release.apk");
        // Rejected in turn: the checksum in upper case, the checksum short of its first digit,
        // another variant's filename, and a two-part version.
        String[][] manifests = {{"0.3.256", APK, sha256.toUpperCase()},
                {"0.3.256", APK, sha256.substring(1)},
                {"0.3.256", "niamapp-standard-test-hybride-0.3.256.apk", sha256},
                {"0.3", "niamapp-borne-test-hybride-0.3.apk", sha256}};
        for (String[] manifest : manifests) {
            publish(manifest[0], 237, manifest[1], manifest[2]);
            assertEquals(IMPOSSIBLE, message(check()));
        }
        // With latest.json gone the channel answers 404, which also ends in the failure message.
        Files.delete(channel.resolve("latest.json"));
        assertEquals(IMPOSSIBLE, message(check()));
    }

    @Test
    public void theGrantedPermissionLeadsToTheInstaller() throws Exception {
        offer("next-release.apk", "next-release.apk");
        // The permission is still refused from launch, so accepting the offer opens the app's
        // unknown-sources settings page for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Granted before the settings screen returns, as the user would do there; await then waits
        // for the download to end.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        await();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI under the app's provider authority with a read grant,
        // rather than the cache file's path.
        assertEquals("content://fr.dalsania.autonome.hybridtest.borne.update/update/NiamApp.apk",
                install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        // The cached update is byte for byte the APK the channel served.
        assertArrayEquals(Files.readAllBytes(Path.of("target/next-release.apk")),
                Files.readAllBytes(updateFile().toPath()));
    }

    @Test
    public void aRefusedPermissionAsksForIt() throws Exception {
        offer("next-release.apk", "next-release.apk");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelled with the permission still refused, the update stops and asks for the
        // permission instead.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Autorisez l’installation depuis NiamApp dans les réglages Android pour continuer.",
                message(await()));
    }

    @Test
    public void aWrongChecksumOrSignerKeepsThePreviousApk() throws Exception {
        // Granted up front, so accepting the offer goes straight to the download with no settings
        // screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Files.createDirectories(updateFile().getParentFile().toPath());
        // A previous update file, which a failed download has to leave untouched.
        Files.writeString(updateFile().toPath(), "previous");
        // The release APK under another APK's checksum, then an APK signed by another key.
        for (String[] apk : new String[][] {{"next-release.apk", "next-other.apk"},
                {"next-other.apk", "next-other.apk"}}) {
            // In the first pass the checksum belongs to another file; in the second the checksum
            // matches but the APK's signer is not the release key.
            offer(apk[0], apk[1]);
            assertEquals(IMPOSSIBLE, message(await()));
            assertEquals("previous", Files.readString(updateFile().toPath()));
        }
    }

    /** Serves an APK under the checksum of another, then accepts the check's offer. */
    private void offer(String served, String checksumOf) throws Exception {
        Files.copy(Path.of("target", served), channel.resolve("0.3.256/" + APK),
                StandardCopyOption.REPLACE_EXISTING);
        publish("0.3.256", 237, APK, sha256(checksumOf));
        AlertDialog offer = check();
        assertEquals("NiamApp 0.3.256 disponible", shadowOf(offer).getTitle());
        assertEquals("Télécharger et installer", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper run what the click posted before the caller awaits the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog check() throws Exception {
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        return await();
    }

    /** Waits for the update's background work, whose progress is the dialog that can't be cancelled. */
    private static AlertDialog await() throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds, while the check or download runs in the
        // background.
        for (int wait = 0; wait < 200; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // A cancelable dialog is an outcome, either the offer or a message. A dismissed one
            // means the work moved on to another screen, such as the settings page or the
            // installer.
            if (shadowOf(shown).isCancelable() || !shown.isShowing()) {
                return shown;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The update's work did not end");
    }

    private static void publish(String version, int code, String filename, String sha256)
            throws Exception {
        // Builds a manifest with one APK under the borne key, for example version 0.3.256,
        // version_code 237, and the borne filename with its checksum.
        Files.writeString(channel.resolve("latest.json"), "{\"version\":\"" + version
                + "\",\"version_code\":" + code + ",\"apks\":{\"borne\":{\"filename\":\"" + filename
                + "\",\"sha256\":\"" + sha256 + "\"}}}");
    }

    private static String sha256(String apk) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(
                Files.readAllBytes(Path.of("target", apk)))) {
            // Two lowercase hex digits per byte give the 64-character form that the manifests have
            // to carry; the upper-case and shortened copies are rejected.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private File updateFile() {
        return new File(activity.getCacheDir(), "niamapp-update/NiamApp.apk");
    }
}
