/*
 * Declares the controller of the sign-in screen. Its lifecycle runs through start, pause, resume
 * and destroy. It moves between phone input and the code stage, takes SMS text, and tracks unsaved
 * changes and the profile photo. It drives the AuthView2 given through setView and reports to its
 * host through AuthScreenCallback.
 */
package com.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.AnalyticsTracker;

import base.BaseView;
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

public interface AuthScreen extends BaseView {

    /**
     * Hooks the host implements; showError takes a string resource id, not ready text.
     */
    interface AuthScreenCallback {
        void showError(int messageRes);

        /**
         * Asks the host to hide the soft keyboard, e.g. once the code is sent.
         */
        void hideKeyboard();

        void onScreenReady();
    }

    void setCallback(AuthScreenCallback callback);

    void setStartMode(boolean isStartMode);

    void onSmsCodeReceived(String message);

    void returnToInput();

    void cancelCheck();

    void discardChanges();

    void clearState();

    void setExitOnBack(boolean exitOnBack);

    AnalyticsTracker getAnalytics();

    boolean isCodeStage();

    Uri getPhotoUri();

    void setProfileImageUri(Uri uri);

    void showPhotoPreview(Uri uri);

    /**
     * The widgets this controller drives; it is an AuthView2, not a BaseView.
     */
    void setView(AuthView2 view);

    void setProfileBitmap(Bitmap bitmap);

    void cancelPending();

    void start();

    void initTopBar(TopBarView topBarView, VoidCallback onViewInitCallback);

    void pause();

    void resume();

    void startLoading();

    /**
     * True while a request started from this screen is running.
     */
    boolean isBusy();

    boolean getHasChanges();

    void destroy();
}
