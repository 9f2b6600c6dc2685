/*
 * Declares the user info screen host: top bar setup, showing info from an AuthProvider, a photo
 * picker, keyboard hiding, logout, and attach and detach hooks. UserInfoListener carries change
 * state, back, save, cancel, menu choices and Intent results outward. Its DefaultImpls lets
 * callers leave out the click handler of onHideTomMenu.
 */
package com.zenrenix.taxophone.ui.user_info;

import android.content.Intent;

import analytics.AnalyticsTracker;

import auth.AuthProvider;

import base.BaseView;
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface UserInfoView extends BaseView {
    void setupTopBar(TopBarView topBarView, VoidCallback callback);

    void setListener(UserInfoListener mListener);

    void showInfo();

    AnalyticsTracker getAnalytics();

    AuthProvider getUserInfo();

    void openPhotoPicker();

    void hideKeyboard();

    void onLogOut();

    void setView(app.ui.bind.TopBarListener view);

    void onAttach();

    void onDetach();

    interface UserInfoListener {
        void onStateChanged(boolean isChanged);

        void onBack();

        void onSave();

        void onCancel();

        void onHideTomMenu(Function0<Unit> clickHandler);

        void onMenuItemSelected(int mode);

        void onIntentResult(Intent data);

        abstract class DefaultImpls {
            // Replaces the arguments whose bits are set in mask with their default values.
            public static void onHideTomMenu$default(UserInfoListener listener, Function0<Unit> clickHandler, int mask, Object superCall) {
                // A non-null superCall throws UnsupportedOperationException before the listener is
                // called.
                if (superCall != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onHideTomMenu");
                }
                // Only bit 1, the click handler, is checked. So mask 1 calls onHideTomMenu(null),
                // and mask 0 passes the handler unchanged.
                listener.onHideTomMenu((mask & 1) != 0 ? null : clickHandler);
            }
        }
    }
}
