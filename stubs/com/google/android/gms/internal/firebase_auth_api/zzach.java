/*
 * Stand-in for an internal class of Firebase Auth (com.google.firebase:firebase-auth, not served
 * here), not the library: only what the project's firebase.auth.internal calls.
 */
package com.google.android.gms.internal.firebase_auth_api;

public final class zzach {
    private zzach() {
    }

    /** True for an error that says the reCAPTCHA token was refused as invalid. */
    public static boolean zzb(Exception e) {
        return e.getMessage() != null && e.getMessage().contains("INVALID_RECAPTCHA_TOKEN");
    }
}
