/*
 * Declares the widget-level operations of the sign-in screen: top bar, privacy acceptance, phone,
 * code, profile and mail fields, progress indicators and display state. Click and focus handlers
 * are Kotlin function types (Function0 or Function1 returning Unit), so Kotlin lambdas can be
 * passed straight in. DefaultImpls holds static helpers that take a bit mask of omitted arguments
 * and forward to the interface methods with fallback values.
 */
package com.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import io.reactivex.subjects.PublishSubject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

public interface AuthView2 {

    void setupTopBar(TopBarView topBarView, int delayInfoResId, boolean showDelayInfo, VoidCallback onViewInitCallback);

    void setTopBarTitle(String title);

    void setPrivacyAcceptListener(Function1<? super Boolean, Unit> listener);

    void showCodeError(boolean isError, boolean shake);

    void setStartAuthEnabled(boolean isEnabled);

    void setCodeInputButtonsState(boolean isEnabled);

    void showPrivacyPolicy();

    void showPrivacyAccept();

    void onPrivacyPolicyLoadError();

    void setCodeSendMessage(String message);

    void setTimeToNextRequest(String message);

    void setNextRequestButton(int stringId, boolean isError, Function0<Unit> clickHandler);

    void setUpdateProfileButton(int stringId, boolean isError, Function0<Unit> clickHandler);

    void setStartAuthButton(int stringId, Function0<Unit> clickHandler);

    void setProfileName(String hint, boolean isError, Function1<? super String, Unit> clickHandler);

    void setProfileBitmap(Bitmap bitmap, Function0<Unit> clickHandler);

    void setProfileImage(Drawable drawable, boolean isError, Function0<Unit> clickHandler);

    void setDefaultProfileImage();

    void setProfileBirthDay(String hint, boolean isError, Function0<Unit> clickHandler);

    void setProfileMail(String hint, boolean isSuccess, Function1<? super String, Unit> onFocusChanged);

    void setMail(String email, boolean isMailVisible, Function1<? super String, Unit> onFocusChanged);

    Bitmap getProfileImage();

    void setProfilePhone(String phone, int maxLength, String prefix, Function1<? super String, Unit> onFocusChanged);

    /**
     * Unlike setProfilePhone, this also takes labelPrefix; both take the field's maximum length
     * and a prefix.
     */
    void setPhone(String phone, int maxLength, String prefix, Function1<? super String, Unit> onFocusChanged, String labelPrefix);

    void setName(String hint, boolean isError, Function1<? super String, Unit> onFocusChanged);

    void setCityReset(String city, boolean isVisible, Function0<Unit> onClicked);

    void setNextRequestProgressState(boolean isVisible);

    void setEnterButton(Function1<? super String, Unit> onError, Drawable drawable);

    void setStartAuthProgressState(boolean isVisible);

    void setUpdateProfileButtonState(boolean isEnabled);

    void showSnackbar(String message);

    void setProfileUpdateProgressState(boolean isVisible);

    void setMailConfirmedButton(int stringId, boolean isError, Function0<Unit> clickHandler);

    void setMailConfirmedButtonState(boolean isEnabled);

    void setMailConfirmedTitle(String title);

    void hideKeyboard();

    void setRatingText(String ratingText);

    /**
     * ProgressBarMode and DisplayState are nested in AuthView, not in this interface.
     */
    void showProgress(boolean isVisible, AuthView.ProgressBarMode progressBarMode);

    void markFirstLoadDone();

    void markSecondLoadDone();

    void markThirdLoadDone();

    void showCurrentState();

    void setDisplayState(AuthView.DisplayState displayState);

    void setConfirmationCode(String confirmationCode);

    AuthView.DisplayState getDisplayState();

    /**
     * Being an RxJava PublishSubject, it gives a subscriber only the codes emitted after it
     * subscribed, with no replay of earlier ones.
     */
    PublishSubject<String> getCodeSubject();

    // Each bit of mask marks an argument that falls back to its default value.
    abstract class DefaultImpls {
        /**
         * Bit 1 turns city into null, bit 2 turns isVisible into false and bit 4 turns onClicked
         * into null. For example, mask 5 calls setCityReset(null, isVisible, null), and mask 0
         * passes all three as given.
         */
        public static void setCityResetBlock$default(AuthView2 view, String city, boolean isVisible, Function0<Unit> onClicked, int mask, Object handler) {
            // Any non-null handler throws UnsupportedOperationException before the view is called.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCityResetBlock");
            }
            view.setCityReset((mask & 1) != 0 ? null : city, (mask & 2) != 0 ? false : isVisible, (mask & 4) != 0 ? null : onClicked);
        }

        /**
         * Only bit 2 is read here: it replaces progressBarMode with ProgressBarMode.NONE, while
         * isVisible is always passed through. So mask 2 with isVisible true gives
         * showProgress(true, NONE), and bit 1 changes nothing.
         */
        public static void setCommonLoadProgress$default(AuthView2 view, boolean isVisible, AuthView.ProgressBarMode progressBarMode, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
            }
            view.showProgress(isVisible, (mask & 2) != 0 ? AuthView.ProgressBarMode.NONE : progressBarMode);
        }
    }
}
