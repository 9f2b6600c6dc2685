/*
 * Reads authentication settings from the CustomizationManager singleton on each call, so changed
 * settings take effect on the next call without caching. The phone pattern is the exception: it is
 * compiled once, when the class first loads. The email check mode is a single integer, with 0 for
 * none, 1 for loose and 2 for strict, and three predicates map it to booleans. Validation helpers
 * combine that mode, or the phone setting, with the compiled patterns.
 */
package app.auth;

import android.text.TextUtils;

import java.util.regex.Pattern;

import app.client.ClientInfoRepository;

import app.config2.CustomizationManager;

public abstract class AuthRules {
    private static final Pattern emailPattern =
            Pattern.compile("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}$", Pattern.CASE_INSENSITIVE);

    private static final Pattern phoneRegexpPattern;

    static {
        // Runs once per class load, so later changes to "phone_regexp" don't reach
        // phoneRegexpPattern; a null or empty setting compiles ".+", which accepts any non-empty
        // string.
        String phoneRegexp = getPhoneRegexp();
        phoneRegexpPattern = Pattern.compile(phoneRegexp != null && !phoneRegexp.isEmpty() ? getPhoneRegexp() : ".+",
                Pattern.CASE_INSENSITIVE);
    }

    public static boolean isClientNameDisabled() {
        return CustomizationManager.getInstance().getBoolean("dont_use_client_name");
    }

    /**
     * Mode value read by the three isEmailCheck predicates; a value other than 0, 1 or 2 makes all
     * three false.
     */
    private static int getEmailForSendingCheck() {
        return CustomizationManager.getInstance().getInt("email_for_sending_check");
    }

    public static String getPhoneMask() {
        return CustomizationManager.getInstance().getString("phone_mask");
    }

    public static int getPrivacyPolicyVersion() {
        return CustomizationManager.getInstance().getInt("privacy_policy_version");
    }

    private static String getPhoneRegexp() {
        return CustomizationManager.getInstance().getString("phone_regexp");
    }

    public static boolean isAccountDeletionAllowed() {
        return CustomizationManager.getInstance().getBoolean("allow_delete_account");
    }

    public static boolean isRegistrationForced() {
        return CustomizationManager.getInstance().getBoolean("forced_registration");
    }

    public static boolean isRegistrationMandatory() {
        return CustomizationManager.getInstance().getBoolean("mandatory_registration");
    }

    public static boolean isEmailCheckNone() {
        return getEmailForSendingCheck() == 0;
    }

    public static boolean isEmailCheckStrict() {
        return getEmailForSendingCheck() == 2;
    }

    public static boolean isEmailCheckLoose() {
        return getEmailForSendingCheck() == 1;
    }

    public static boolean isCallForAuthCodeUsed() {
        return CustomizationManager.getInstance().getBoolean("use_call_for_auth_code");
    }

    public static boolean isEmailUsedForBlacklist() {
        return CustomizationManager.getInstance().getBoolean("use_email_for_blacklist_client");
    }

    /**
     * In strict mode the input must be present; otherwise an empty or null input passes. Either way
     * any present value must match the email pattern.
     */
    public static boolean isEmailInputValid(String email) {
        // Trace: in strict mode "" gives false; otherwise "" and null give true, and "x@y" fails
        // in both modes because it has no dotted domain.
        return isEmailCheckStrict()
                ? email != null && !email.isEmpty() && isEmailValid(email)
                : email == null || email.isEmpty() || isEmailValid(email);
    }

    public static boolean isEmailMissingForLooseCheck() {
        // True only in loose mode when the client's stored current email is null or empty.
        return isEmailCheckLoose() && TextUtils.isEmpty(ClientInfoRepository.getInstance().getCurrentEmail());
    }

    public static boolean isFastAuthVerifyDisabled() {
        return CustomizationManager.getInstance().getBoolean("fast_auth_verify_disabled");
    }

    public static boolean isDateOfBirthHidden() {
        return CustomizationManager.getInstance().getBoolean("hide_date_of_birth");
    }

    public static boolean isEmailValidationEnabled() {
        // Inverted flag: validation is on unless "disable_email_validation" is set.
        return !CustomizationManager.getInstance().getBoolean("disable_email_validation");
    }

    public static boolean isCallAuthCodeEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_call_for_auth_code");
    }

    public static boolean isEmailValid(String email) {
        // The email must be non-null, because it goes straight to the matcher.
        return emailPattern.matcher(email).matches();
    }

    public static boolean isPhoneRegexpValid(String phoneNumber) {
        String phoneRegexp = getPhoneRegexp();
        // With no phone regexp configured, every number passes, null included; otherwise a null
        // number is matched as "" against the pattern compiled at class load.
        return phoneRegexp == null
                || phoneRegexp.isEmpty()
                || phoneRegexpPattern.matcher(phoneNumber == null ? "" : phoneNumber).matches();
    }
}
