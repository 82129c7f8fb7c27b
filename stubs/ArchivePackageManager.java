/*
 * Stand-in for the part of Android's package manager that Robolectric lacks: reading an APK
 * archive's signers. Robolectric's own parser reads the archive's package name and version; the
 * signers are read here from the archive's JAR (v1) signature.
 */
package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // Asks the parent with no flags, so flags such as GET_ACTIVITIES are ignored here, while
        // Android's package manager honours them.
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info == null || (flags & (PackageManager.GET_SIGNATURES
                | PackageManager.GET_SIGNING_CERTIFICATES)) == 0) {
            return info;
        }
        try (JarFile jar = new JarFile(path)) {
            CodeSigner[] signers = null;
            // Reading an entry to its end checks its digest and tells its signers. Every entry but
            // the signature's own files must be signed, and by the same signers.
            for (JarEntry entry : Collections.list(jar.entries())) {
                try (InputStream input = jar.getInputStream(entry)) {
                    input.readAllBytes();
                }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (entry.getCodeSigners() == null
                        || signers != null && !Arrays.equals(signers, entry.getCodeSigners())) {
                    return null;
                }
                signers = entry.getCodeSigners();
            }
            if (signers == null) {
                return null;
            }
            // Either signature flag fills only signatures here, whereas Android fills signingInfo
            // for GET_SIGNING_CERTIFICATES.
            info.signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) {
                info.signatures[i] = new Signature(
                        signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            return info;
        } catch (IOException | SecurityException | CertificateEncodingException error) {
            return null;
        }
    }
}
