/*
 * Reports whether the device declares fingerprint hardware; on Android P and later it also
 * requires that the app has been granted USE_BIOMETRIC.
 */
package app.util3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.TaxophoneApplication;

public abstract class FingerprintUtils {

    public static boolean hasFingerprint() {
        Context context = TaxophoneApplication.getApplication();
        // USE_BIOMETRIC exists only from API 28 (P), so older versions check the hardware feature
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.hasSystemFeature(
                        PackageManager.FEATURE_FINGERPRINT) && ContextCompat.checkSelfPermission(
                        context, android.Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED;


        } else {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        }
    }
}
