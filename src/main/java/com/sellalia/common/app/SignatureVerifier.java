/*
 * Compares the SHA-1 fingerprint of the app's first signing certificate with an expected value.
 * The constructor computes the fingerprint once: it reads the package's signature bytes, parses
 * them as an X.509 certificate and digests the encoded certificate. checkSignature then trims both
 * strings and compares them exactly, returning false when no expected value was given.
 */
package com.sellalia.common.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sellalia.utils.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureVerifier {
    private Context context;
    /**
     * Uppercase, colon-separated hex as produced by toHex, computed once in the constructor.
     */
    private String computedHash = null;
    private String expectedHash = null;

    public SignatureVerifier(Context context, String expectedHash) {
        this.context = context;
        this.expectedHash = expectedHash;
        this.computedHash = computeSignatureHash();
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so only the last two digits are kept, and
     * single digits are zero-padded. Example: byte 10 gives "a" then "0A"; byte -1 gives
     * "ffffffff" then "FF"; together they make "0A:FF".
     */
    private String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            String hex = Integer.toHexString(bytes[i]);
            int len = hex.length();
            if (len == 1) {
                hex = "0" + hex;
            }
            if (len > 2) {
                hex = hex.substring(len - 2, len);
            }
            stringBuilder.append(hex.toUpperCase());
            if (i < bytes.length - 1) {
                stringBuilder.append(':');
            }
        }
        return stringBuilder.toString();
    }

    public String computeSignatureHash() {
        String hash = null;
        PackageManager pm = null;
        PackageInfo packageInfo = null;
        byte[] certBytes = null;
        String pkgName = null;
        InputStream input = null;
        CertificateFactory certFactory = null;
        X509Certificate cert = null;
        MessageDigest md = null;

        pm = context.getPackageManager();
        pkgName = context.getPackageName();

        try {
            packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only the first signature is used; any further signing certificates are ignored.
        certBytes = packageInfo.signatures[0].toByteArray();
        input = new ByteArrayInputStream(certBytes);

        try {
            certFactory = CertificateFactory.getInstance("X509");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cert = (X509Certificate)certFactory.generateCertificate(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole encoded certificate, not only its public key, whatever
            // the variable name says.
            byte[] publicKey = md.digest(cert.getEncoded());
            hash = toHex(publicKey);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return hash;
    }

    public boolean checkSignature() {
        if (expectedHash != null) {
            // Case and separators matter: the expected value must use the same uppercase,
            // colon-separated form.
            computedHash = computedHash.trim();
            expectedHash = expectedHash.trim();
            return computedHash.equals(expectedHash);
        } else {
            DebugLog.logError("SignCheck", "未给定真实的签名 SHA-1 值");
            return false;
        }
    }
}
