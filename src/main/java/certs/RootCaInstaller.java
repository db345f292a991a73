package certs;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import app.command.PlatformCommand;

/**
 * Checks for the LetsEncrypt root CA (ISRG Root X1) in the device's trust store and adds it to the
 * user CA store when it is missing. The certificate is read from the asset certs/isrgrootx1.pem.
 */
public final class RootCaInstaller {
    public static final String SUBJECT = "CN=ISRG Root X1,O=Internet Security Research Group,C=US";
    public final Context context;

    public RootCaInstaller(Context context) {
        this.context = context;
    }

    /**
     * Throws if the store cannot be opened, in which case presence is unknown.
     */
    public static boolean isInstalled() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidCAStore");
        // AndroidCAStore takes no stream or password, and it lists both system and user
        // certificates.
        store.load(null, null);
        for (String alias : Collections.list(store.aliases())) {
            Certificate cert = store.getCertificate(alias);
            // getName() returns the RFC 2253 form, so SUBJECT must match its order and spacing
            // exactly.
            if (cert instanceof X509Certificate && ((X509Certificate) cert).getSubjectX500Principal().getName().equals(SUBJECT)) {
                return true;
            }
        }
        return false;
    }

    public void install() throws Exception {
        X509Certificate cert;
        // try-with-resources closes the asset stream even if parsing fails.
        try (InputStream in = this.context.getAssets().open("certs/isrgrootx1.pem")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // The user CA store names each file by the old OpenSSL subject hash: the first four bytes
        // of the MD5 of the subject, little-endian, in hex, with a ".0" suffix.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(cert.getSubjectX500Principal().getEncoded());
        // If the digest starts with bytes 01 23 45 67, the file name is 67452301.0. %02x prints a
        // negative byte as two hex digits.
        String hash = String.format("%02x%02x%02x%02x", md5[3], md5[2], md5[1], md5[0]);
        PlatformCommand.saveRootCertificate(hash + ".0", cert);
    }
}
