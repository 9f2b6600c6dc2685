/*
 * Reports whether the customization flag requires a code, fingerprint or face ID.
 */
package app.security;

import app.config2.CustomizationManager;

public abstract class AuthRequirements {

    public static boolean isCodeOrBiometricRequired() {
        return CustomizationManager.getInstance().getBoolean("require_code_or_fingerprint_or_face_id");
    }
}
