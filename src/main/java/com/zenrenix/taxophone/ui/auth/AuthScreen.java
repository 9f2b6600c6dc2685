package com.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.AnalyticsTracker;

import mvp.BaseView;
import mvp.Callback;

/**
 * Screen contract for code confirmation and profile editing; the callback reports success, each
 * typed digit and back presses.
 */
public interface AuthScreen extends BaseView {

    interface AuthScreenCallback {
        void onSuccess();

        /**
         * Fired once per digit so the caller can track partial code entry.
         */
        void onDigit(int digit);

        void onBackClick();
    }

    void setCallback(AuthScreenCallback callback);

    void hideKeyboard();

    void confirmCode();

    void resetCodeInput();

    void onBackPressed();

    void showError(String message);

    void clearErrors();

    void setLoading(boolean isLoading);

    AnalyticsTracker getAnalytics();

    /**
     * Lets callers check that the code is complete before confirming it.
     */
    boolean isCodeEntered();

    Uri getPhotoUri();

    void setProfileImageUri(Uri uri);

    void showPhotoPreview(Uri uri);

    void showDialog(AppCompatActivity activity);

    void setProfileBitmap(Bitmap bitmap);

    void clearProfileImage();

    void onProfileUpdateClicked();

    void initTopBar(TopBarView topBarView, Callback onViewInitCallback);

    void setAcceptState(boolean isAccepted);

    /**
     * Reflects the privacy checkbox state set through setAcceptState.
     */
    boolean isPrivacyAccepted();

    boolean isProfileEditable();

    void clearCodeInput();
}
