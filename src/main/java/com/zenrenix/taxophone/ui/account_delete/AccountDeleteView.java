/*
 * Contract for the account-deletion screen: start and destroy, top bar setup with a callback,
 * dismissal, analytics, and a listener for confirmation, keyboard and loading events.
 */
package com.zenrenix.taxophone.ui.account_delete;

import android.view.View;

import analytics.AnalyticsTracker;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;
import base.BaseView;

public interface AccountDeleteView extends BaseView {
    /**
     * Accepts any Object, so the view's type is not checked when the code compiles.
     */
    void attachView(Object view);

    void start();

    void destroy();

    void setupTopBar(TopBarView topBarView, VoidCallback callback);
    void setListener(AccountDeleteListener listener);
    void dismiss();
    AnalyticsTracker getAnalytics();

    interface AccountDeleteListener {
        void onDeleteConfirmed();
        void onShowKeyboard(View view);
        void onHideKeyboard(View view);
        /**
         * Loading state and input enablement are passed as separate flags, so input can stay
         * enabled or disabled regardless of loading.
         */
        void onLoadingStateChanged(boolean isLoading, boolean inputEnabled);
    }
}
