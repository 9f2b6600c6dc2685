/*
 * Holds the app's sign-in state in a lazily created singleton. Phone-based auth flows call
 * AuthRepository inside RxJava Singles, stored values come from AuthStorage, feature switches from
 * AuthRules, and referral and deep-link data from ReferralLinkHandler. checkLogin chains a server
 * check, an automatic fastAuth with stored credentials and push device registration, then
 * completes the shared CompletableSubject. startAuth is gated by AuthCooldownTimer and also starts
 * it, and a successful finishAuth or fastAuth marks the flow finished. Many ReferralLinkHandler
 * calls run only when PromoAnalytics has an instance, and the guarded getters return fixed values
 * otherwise.
 */
package auth;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthCooldownTimer;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthRepository;
import com.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import java.io.IOException;

import app.analytics2.PromoAnalytics;
import app.auth.AuthRules;
import app.auth.AuthStorage;
import app.auth.ReferralLinkHandler;
import app.client.ClientInfoRepository;
import app.log.AppLogger;
import app.referral.ReferralConfig;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.CompletableSubject;
import app.tracking.ReferralCode;
import push.PushMessageHandler;

public class AuthProvider {

    /* public methods */

    // single
    public Single checkLogin() {
        AppLogger.getInstance().debugTagged(AuthProvider.class, "LOADING","I started");

        String phoneNumber = AuthStorage.getPhoneNumber();
        // The phone number is read now, but the network call runs only when the Single is
        // subscribed.
        return Single.fromCallable(() ->
                remoteSource.checkAuth(normalizePhone(phoneNumber))
        ).flatMap(checkAuthResponse -> {
            // Only a check result of 100 leads to the automatic fastAuth. Any other result skips
            // both fastAuth and push registration, and the chain still ends in true with
            // completion signalled.
            if (checkAuthResponse == 100) {
                return loadDefault();
            } else {
                return Single.just(false);
            }
        }).flatMap(loadDefaultResult -> {
            if (loadDefaultResult) {
                // Reached only when fastAuth emits true. If fastAuth emits false, registration is
                // skipped and the chain also ends in true.
                return PushMessageHandler.getInstance()
                        .registerDeviceAsync(true);
            } else {
                return Single.just(true);
            }
        }).map(pushMessageLoadResult -> {
            // A false here can only come from the push registration, and completion is then left
            // untouched.
            if (pushMessageLoadResult) {
                completion.onComplete();
                return true;
            }

            return false;
        });
    }

    public Single deleteAccount() {
        // On true, clears the stored token, user name, phone and temporary auth. It also drops the
        // singleton, so the next getInstance starts with fresh fields.
        return Single.fromCallable(remoteSource::deleteAccount)
                .map(isDeleted -> {
                    if (isDeleted) {
                        AuthStorage.clearAuthToken();
                        AuthStorage.clearUserName();
                        AuthStorage.clearPhoneNumber();
                        AuthStorage.clearTempAuth();

                        instance = null;
                    }
                    return isDeleted;
                });
    }

    // single
    public Single startAuth(String email, String phone) {
        // The cooldown check runs first. While it reports blocked, the Single fails with
        // ApiErrorFallbackException and no request is sent.
        return tokenStore.getCooldownState()
                .flatMap(isBlocked -> {
                    if (isBlocked) {
                        throw new AuthCooldownTimer.ApiErrorFallbackException();
                    } else {
                        return Single.fromCallable(() -> remoteSource.startAuth(
                                normalizePhone(phone),
                                email
                        ));
                    }
                })
                .map(resultCode -> {
                    // Only code 0 starts the cooldown, and it does so before throwIfErrorCode
                    // inspects the code.
                    if (resultCode.equals(0)) {
                        tokenStore.startCooldown();
                    }

                    remoteSource.throwIfErrorCode(resultCode);
                    return resultCode.equals(0);
                });
    }

    // single
    public Single finishAuth(String phone, String code, String mode, String email, boolean isNameChanged) {
        return Single.fromCallable(() ->
                remoteSource.finishAuth(normalizePhone(phone), code, mode, email, isNameChanged)
        ).map(resultCode -> {
            // Any nonzero code fails the Single with an IOException carrying a localized message;
            // for example, 101 uses activity_end_auth_error_101. So finished is set only when the
            // code is 0.
            if (resultCode == 0) {
                return true;
            } else {
                throw new IOException(getErrorMessage(resultCode));
            }
        }).doOnSuccess(result -> {
            finished = true;
        });
    }

    public Single<Boolean> fastAuth(String phone, String login, String email, String birthday, boolean useEmailInforming) {
        return Single.fromCallable(() ->
                remoteSource.fastAuth(normalizePhone(phone), login, email,birthday, useEmailInforming)
        ).map(resultCode -> {
            // A code that throwIfErrorCode lets through still emits, as false when it is nonzero.
            // finished is set on any emission.
            remoteSource.throwIfErrorCode(resultCode);
            return resultCode == 0;
        }).doOnSuccess(code_ok -> {
            finished = true;
        });
    }

    // string
    public String getPhoneNumber() {
        return AuthStorage.getPhoneNumber();
    }

    public String getTempAuth() {
        return AuthStorage.getTempAuth();
    }

    public String getSavedLogin() {
        return AuthStorage.getUserName();
    }

    public String getAccessToken() {
        return AuthStorage.getAuthToken();
    }

    public CompletableSubject getCompletion() {
        // Returns the current subject. After resetCompletion, callers must fetch the subject again
        // to see later completions.
        return completion;
    }

    public String getPhoneMaskHead() {
        return phoneFormatter.stripAfterParenthesis(AuthRules.getPhoneMask());
    }

    public String getPhoneMask() {
        return AuthRules.getPhoneMask();
    }

    /** The country prefix that opens the phone mask: "+7" for "+7 (###) ###-##-##". */
    public String getPhonePrefix() {
        return getPhoneMaskHead().replace("(", "").trim();
    }

    /** The prefix of the company's shared referral codes (its code format); empty when it sets none. */
    public String getRefCodePrefix() {
        String format = ReferralConfig.getCodeFormat();
        return format != null ? format : "";
    }

    public String normalizePhone(String phone) {
        return phoneFormatter.normalizePhone(phone);
    }

    // int
    public int countMissingDigits(String phone) {
        // Returns countMissingDigits of the phone against the phone mask from getPhoneMask.
        return phoneFormatter.countMissingDigits(phone, getPhoneMask());
    }

    // long
    public Long getElapsedSeconds() {
        return tokenStore.getElapsedSeconds();
    }

    // bool
    public boolean isClientNameUsed() { return !AuthRules.isClientNameDisabled(); }

    public boolean isEmailCheckStrict() {
        return AuthRules.isEmailCheckStrict();
    }

    public boolean isDateOfBirthShown() { return !AuthRules.isDateOfBirthHidden();}

    public boolean isCallForAuthCodeUsed() {
        return AuthRules.isCallForAuthCodeUsed();
    }

    public boolean isCooldownActive() {
        return tokenStore.isCooldownActive();
    }

    public boolean needsForcedRegistration() {
        // Both this and needsMandatoryRegistration require that no token is stored.
        return !hasToken() && AuthRules.isRegistrationForced();
    }

    public boolean isAccountDeletionAllowed() {
        return AuthRules.isAccountDeletionAllowed();
    }

    public boolean isPrivacyPolicyChanged() {
        // True when the stored privacy policy version differs from the one in AuthRules.
        // storePrivacyPolicyVersion makes them equal.
        return AuthStorage.getPrivacyPolicyVersion() != getPrivacyPolicyVersion();
    }

    public boolean needsMandatoryRegistration() {
        return !hasToken() && AuthRules.isRegistrationMandatory();
    }

    public boolean isEmailInputValid(String email){
        return AuthRules.isEmailInputValid(email);
    }

    public boolean canAutoSignIn() {
        // Needs a stored token and AuthRules reporting that the email is missing for the loose
        // check.
        return hasToken() && AuthRules.isEmailMissingForLooseCheck();
    }

    public boolean isPhoneRegexpValid(String phone){
        return AuthRules.isPhoneRegexpValid(phone);
    }

    public boolean isFastAuthVerifyEnabled() { return !AuthRules.isFastAuthVerifyDisabled();}

    public boolean isEmailCheckNone(){
        return AuthRules.isEmailCheckNone();
    }

    public boolean isEmailCheckLoose() {
        return AuthRules.isEmailCheckLoose();
    }

    public boolean isEmailUsedForBlacklist() {
        return AuthRules.isEmailUsedForBlacklist();
    }

    public boolean isCallAuthCodeDisabled(){
        return !AuthRules.isCallAuthCodeEnabled();
    }

    public boolean isFinished() { return finished; }

    public boolean isEmailValidationEnabled(){
        return AuthRules.isEmailValidationEnabled();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isReferralProcessed() {
        // Without a PromoAnalytics instance this reports true, as if the referral had been
        // processed.
        if (PromoAnalytics.getInstance() != null) {
            return userData.isReferralProcessed();
        }

        return true;
    }

    public boolean isFirstRun() {
        // Reports false when there is no PromoAnalytics instance.
        if (PromoAnalytics.getInstance() != null) {
            return userData.isFirstRun();
        }

        return false;
    }

    public boolean hasToken() {
        // TextUtils.isEmpty treats null and "" alike, so an absent token and an empty stored token
        // both mean no token.
        return !TextUtils.isEmpty(getAccessToken());
    }

    public boolean hasMailConfirmedUri() {
        return userData.getMailConfirmedUri() != null;
    }

    public boolean isPromoContent() {
        return userData.isPromoContent();
    }

    public boolean isNewsLink() { return userData.isNewsLink(); }

    public boolean isLoggedIn() { return userData.isNewsDiscountLink(); }

    /**
     * Only checks that the intent has data. The answer comes from the URI stored in
     * ReferralLinkHandler, not from the intent's own data.
     */
    public boolean isAuthIntent(Intent intent) {
        if (intent == null) {
            return false;
        } else if (intent.getData() == null) {
            return false;
        }

        return userData.getMailConfirmedUri() != null;
    }

    public boolean isConnected() {
        // True only when PromoAnalytics exists and the run counter is exactly 1.
        return PromoAnalytics.getInstance() != null && userData.getRunCounter() == 1;
    }

    // void
    public void signalComplete() {
        // A completed CompletableSubject stays completed, so later subscribers get onComplete at
        // once until resetCompletion swaps in a new subject.
        if (completion == null) {
            completion = CompletableSubject.create();
        }

        completion.onComplete();
    }

    public void trackInstall() {
        if (PromoAnalytics.getInstance() != null) {
            userData.trackInstall();
        }
    }

    public void markFirstRunDone() {
        if (PromoAnalytics.getInstance() != null) {
            userData.markFirstRunDone();
        }
    }

    public void saveProcessedCode(String code) {
        // Null or empty codes are ignored.
        if (PromoAnalytics.getInstance() != null && code != null && !code.isEmpty()) {
            userData.saveProcessedCode(code);
        }
    }

    public void setAccessToken(String token) {
        // Null or empty tokens are ignored, so this call cannot clear a stored token; clearToken
        // does that.
        if (token != null && !token.isEmpty()) {
            AuthStorage.setAuthToken(token);
        }
    }

    public void handleDeepLink(Uri uri) {
        if (PromoAnalytics.getInstance() != null) {
            userData.handleUri(uri);
        }
    }

    public void incrementRunCounter() {
        if (PromoAnalytics.getInstance() != null) {
            userData.incrementRunCounter();
        }
    }

    public void markReferralProcessed() {
        if (PromoAnalytics.getInstance() != null) {
            userData.markReferralProcessed();
        }
    }

    public void clearContentUri() {
        userData.clearContentUri();
    }

    public void clearInstallReferrer() {
        if (PromoAnalytics.getInstance() != null) {
            userData.clearInstallReferrer();
        }
    }

    public void cancelSubscriptions() {
        // A disposed CompositeDisposable also disposes anything added to it later.
        subscriptions.dispose();
    }

    public void clearMailConfirmedUri(){
        userData.clearMailConfirmedUri();
    }

    public void clearProcessedCode() {
        if (PromoAnalytics.getInstance() != null) {
            userData.clearProcessedCode();
        }
    }


    /**
     * Subscribers to the previous subject are not told about later signalComplete calls.
     */
    public void resetCompletion() {completion= CompletableSubject.create();}



    public void setFinished(boolean finished){
        this.finished=finished;
    }


    public void clearUserName() {
        AuthStorage.clearUserName();
    }


    public void clearCodeFromLink(){
        userData.clearCodeFromLink();
    }

    public void clearPhoneNumber(){
        AuthStorage.clearPhoneNumber();
    }

    public void clearToken() {
        AuthStorage.clearAuthToken();
    }

    public void clearTempAuth(){
        AuthStorage.clearTempAuth();
    }

    public void clearInstance(){
        // The next getInstance builds a new AuthProvider with finished, initialized and
        // clientChanged false and a new completion subject.
        instance = null;
    }

    public void storePrivacyPolicyVersion(){
        AuthStorage.setPrivacyPolicyVersion(getPrivacyPolicyVersion());
    }

    public void markInitialized() {
        initialized = true;
    }

    // string
    public String getRemainingTimeText() {
        return tokenStore.getRemainingTimeText();
    }

    public String applyCountryPrefix(String encodedPhone) {
        return phoneFormatter.applyCountryPrefix(encodedPhone);
    }

    public String getDataFromContentUri() {
        return userData.getDataFromContentUri();
    }

    public String getUserName() {
        return userData.getCodeFromLink();
    }

    public boolean hasUserName() {
        return !TextUtils.isEmpty(getUserName());
    }

    public String getProcessedCode() {
        return userData.getProcessedCode();
    }

    public String getMailConfirmedUrl() {
        return userData.getMailConfirmedUrl();
    }

    public String takeLastDigits(String phone) {
        // The phone is normalized first, so the formatter sees the same form that is sent to the
        // server.
        return phoneFormatter.takeLastDigits(normalizePhone(phone));
    }

    // object
    public ReferralCode getInstallReferrer() {
        if (PromoAnalytics.getInstance() != null) {
            // Returns null when there is no PromoAnalytics instance.
            return userData.getInstallReferrer();
        }
        return null;
    }

    public FirebaseAuth getFirebaseAuth(){
        return firebaseAuth;
    }

    /** The signed-in Firebase user's id, or null when nobody is signed in. */
    public String getCurrentUserId() {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    /** The current client's id as text, or null without a client. */
    public String getClientId() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null ? String.valueOf(client.getId()) : null;
    }

    /** The user picked another client: its data must be pushed once to the client's listeners. */
    public void setClientChanged(boolean clientChanged) {
        this.clientChanged = clientChanged;
    }

    public boolean needsClientSync() {
        return clientChanged;
    }

    public void setNeedsClientSync(boolean needsClientSync) {
        // Writes the same flag as setClientChanged, and needsClientSync reads it.
        this.clientChanged = needsClientSync;
    }

    /* private methods */

    private String getErrorMessage(int errorCode) {
        // Starts from the generic auth error text, and codes 100 to 103 replace it with their own
        // strings. For example, 100 gives the network error message, while 42 keeps the generic
        // text.
        String message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error);
        switch (errorCode) {
            case 100:
                message = TaxophoneApplication.instance().getString(R.string.dialog_network_error_msg);
                break;
            case 101:
                message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_101);
                break;
            case 102:
                message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_102);
                break;
            case 103:
                message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_103);
                break;
        }
        return message;
    }

    /* constructors */

    private AuthProvider() {}

    /* private fields */

    private final AuthRepository remoteSource = new AuthRepository();
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Completed by checkLogin and signalComplete, and replaced by resetCompletion.
     */
    private CompletableSubject completion = CompletableSubject.create();
    private static AuthProvider instance;

    /**
     * Keeps the cooldown state that gates startAuth, along with its elapsed seconds and
     * remaining-time text.
     */
    private final AuthCooldownTimer tokenStore = new AuthCooldownTimer();

    private final PhoneNumberFormatter phoneFormatter = new PhoneNumberFormatter();
    /**
     * FirebaseAuth.getInstance() returns the default Firebase app's instance, so that app must be
     * initialized before the provider is first created.
     */
    private final FirebaseAuth firebaseAuth=FirebaseAuth.getInstance();
    private final ReferralLinkHandler userData = new ReferralLinkHandler();

    /**
     * Set by a successful finishAuth or fastAuth and by setFinished; read by isFinished.
     */
    private boolean finished;
    /**
     * Only markInitialized sets this, and only a new instance resets it.
     */
    private boolean initialized;
    private boolean clientChanged;

    private Single<Boolean> loadDefault() {
        // Automatic sign-in with the stored phone number and saved login, a null email and birthday,
        // and true as the last argument.
        return fastAuth(getPhoneNumber(), getSavedLogin(), null, null, true);
    }


    public static AuthProvider getInstance() {
        // Created lazily on the first call, with a second null check under the class lock.
        // deleteAccount and clearInstance set it back to null, so the next call builds a new one.
        if (instance == null) {
            synchronized (AuthProvider.class) {
                if (instance == null) {
                    instance = new AuthProvider();
                }
            }
        }

        return instance;
    }

    private int getPrivacyPolicyVersion(){
        return AuthRules.getPrivacyPolicyVersion();
    }
}
