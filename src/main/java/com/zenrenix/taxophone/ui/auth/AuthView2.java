package com.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import callback.BooleanCallback;
import callback.ClickHandler;

import state.StateSubject;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import mvp.Callback;

/**
 * Screen contract for the sign-in and profile flow; most setters pair a visual state with the
 * handler that fires from it.
 */
public interface AuthView2 {

    void setupTopBar(TopBarView topBarView, int delayInfoResId, boolean showDelayInfo, Callback onViewInitCallback);

    void setTopBarTitle(String title);

    void setPrivacyCheckListener(BooleanCallback listener);

    void updateCodeErrorState(boolean isError, boolean shake);

    void setStartAuthEnabled(boolean isEnabled);

    void setCodeInputButtonsState(boolean isEnabled);

    void showPrivacyPolicy();

    void setCodeSendMessage(String message);

    void setTimeToNextRequest(String message);

    void setNextRequestButton(int stringId, boolean isError, ClickHandler clickHandler);

    void setUpdateProfileButton(int stringId, boolean isError, ClickHandler clickHandler);

    void setStartAuthButton(int stringId, ClickHandler clickHandler);

    void showProfileNameInput(String hint, boolean isError, BooleanCallback clickHandler);

    void setProfileImageBitmap(Bitmap bitmap, ClickHandler clickHandler);

    void setProfileImage(Drawable drawable, boolean isError, ClickHandler clickHandler);

    void setDefaultProfileImage();

    void showBirthDayInput(String hint, boolean isError, ClickHandler clickHandler);

    void showProfileMailInput(String hint, boolean isSuccess, BooleanCallback onFocusChanged);

    void showEmailInput(String email, boolean isMailVisible, BooleanCallback onFocusChanged);

    Bitmap getProfileImage();

    void showPhoneInput(String phone, int maxLength, String prefix, BooleanCallback onFocusChanged);

    void showPhoneInputWithPrefix(String phone, int maxLength, String prefix, BooleanCallback onFocusChanged, String labelPrefix);

    void showNameInput(String hint, boolean isError, BooleanCallback onFocusChanged);

    void setCityResetBlock(String city, boolean isVisible, ClickHandler onClicked);

    void setNextRequestProgressState(boolean isVisible);

    void setEnterButtonImage(BooleanCallback onError, Drawable drawable);

    void setStartAuthProgressState(boolean isVisible);

    void setUpdateProfileButtonState(boolean isEnabled);

    void showSnackbar(String message);

    void setProfileUpdateProgressState(boolean isVisible);

    void setMailConfirmedAction(int stringId, boolean isError, ClickHandler clickHandler);

    void setMailConfirmedButtonState(boolean isEnabled);

    void setMailConfirmedTitle(String title);

    void hideKeyboard();

    void setRatingText(String ratingText);

    /**
     * AuthView.ProgressBarMode NONE is the default used when the mode argument is masked out.
     */
    void setCommonLoadProgress(boolean isVisible, AuthView.ProgressBarMode progressBarMode);

    void markSecondLoadDone();

    void markThirdLoadDone();

    void onPrimaryDataLoaded();

    void updateDisplayState();

    void setDisplayState(AuthView.DisplayState displayState);

    void setConfirmationCode(String confirmationCode);

    AuthView.DisplayState getDisplayState();

    StateSubject getCodeSubject();

    // Each bit of mask marks an argument that falls back to its default value.
    abstract class DefaultImpls {
        /**
         * Bit 1 replaces city with null, bit 2 replaces isVisible with false and bit 4 replaces
         * onClicked with null; a mask of 5 keeps only isVisible as passed.
         */
        public static void setCityResetBlock$default(AuthView2 view, String city, boolean isVisible, ClickHandler onClicked, int mask, Object handler) {
            // A non-null handler marks a super call with defaults, which this form cannot serve,
            // so it fails at once instead of dispatching.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCityResetBlock");
            }
            view.setCityResetBlock((mask & 1) != 0 ? null : city, (mask & 2) != 0 ? false : isVisible, (mask & 4) != 0 ? null : onClicked);
        }

        /**
         * Same mask scheme as above, where bit 1 belongs to isVisible but is ignored because a
         * boolean here has no default to fall back to.
         */
        public static void setCommonLoadProgress$default(AuthView2 view, boolean isVisible, AuthView.ProgressBarMode progressBarMode, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
            }
            // Only bit 2 is read: isVisible is always passed through as given, and a set bit 2
            // swaps the mode for NONE, so a mask of 2 shows or hides progress with no mode.
            view.setCommonLoadProgress(isVisible, (mask & 2) != 0 ? AuthView.ProgressBarMode.NONE : progressBarMode);
        }
    }
}
