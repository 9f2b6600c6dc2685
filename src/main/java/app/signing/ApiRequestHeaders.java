/*
 * Builds request headers that carry an API key, the app's package name and, when it can be read, a
 * SHA-1 digest of the package's first signing certificate; newCall then wraps a request and such
 * headers into a call object. getPackageSignature fetches the package info with GET_SIGNATURES and
 * digests only signatures[0]. buildHeaders reads the package name, package manager and key through
 * the environment given to the constructor.
 */
package app.signing;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApiRequestHeaders {
    private final z5.g_2 environment;

    public ApiRequestHeaders(z5.g_2 environment) {
        this.environment = environment;
    }

    public static String getPackageSignature(PackageManager packageManager, String packageName) {
        String firstDigestHex = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // A missing package info, an empty signature array or a null first entry gives null.
            // Only the first signature is digested, even when there are several.
            if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0 || packageInfo.signatures[0] == null) {
                return null;
            }
            firstDigestHex = sha1Hex(packageInfo.signatures[0]);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // An unknown package name also ends here with null, since firstDigestHex is still unset.
        return firstDigestHex;
    }

    private static String sha1Hex(Signature signature) {
        byte[] raw = signature.toByteArray();
        try {
            // If the runtime lacks the "SHA1" algorithm, the method returns null instead of
            // throwing.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(raw);
            // The 20-byte digest goes to u5.a_2.a().n().f, and that call's string is what
            // buildHeaders sends as the certificate value.
            return u5.a_2.a().n().f(digest);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public dg.v0_2 buildHeaders() {
        dg.v0_2.g_2
                apiKeyHeader = dg.v0_2.g_2.e("X-Goog-Api-Key", dg.v0_2.e);
        dg.v0_2.g_2
                packageHeader = dg.v0_2.g_2.e("X-Android-Package", dg.v0_2.e);
        dg.v0_2.g_2
                certHeader = dg.v0_2.g_2.e("X-Android-Cert", dg.v0_2.e);

        dg.v0_2
                headers = new dg.v0_2();
        String packageName = this.environment.l().getPackageName();
        headers.o(apiKeyHeader, this.environment.p().b());
        headers.o(packageHeader, packageName);

        // The certificate header is only sent when the signing digest could be read.
        String packageSignature = getPackageSignature(this.environment.l().getPackageManager(), packageName);
        if (packageSignature != null) {
            headers.o(certHeader, packageSignature);
        }
        return headers;
    }

    public k8.g_2.b_2 newCall(dg.d_2 request, dg.v0_2 headers) {
        return k8.g_2.b(dg.j_2.b(request, jg.d_2.a(headers)));
    }
}
