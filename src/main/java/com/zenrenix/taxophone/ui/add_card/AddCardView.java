/*
 * Declares what an add-card presenter offers beyond BaseView. It is handed a view and a top bar
 * and can open a screen in an activity. It reports whether web authorization or app mode is in use
 * and takes the web auth path. It sends its outcomes back through AddCardListener.
 */
package com.zenrenix.taxophone.ui.add_card;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.dialog.CardAuthDialog;

import base.BaseView;
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

public interface AddCardView extends BaseView {
    /**
     * Takes the view as a plain Object, so its type is not checked at compile time.
     */
    void attachView(Object view);

    void onStop();

    void onDestroy();


    void initTopBar(TopBarView topBarView, VoidCallback onViewInitCallback);

    void openScreen(AppCompatActivity activity, Class<?> fragmentClass);

    boolean isWebAuthorizationUsed();

    void setListener(AddCardListener listener);

    boolean isAppMode();

    void setWebAuthPath(String path);

    void notifyCardProcessingFinished();

    void setupPaymentTypeView();

    /**
     * Returns a CardAuthDialog listener.
     */
    CardAuthDialog.CardAuthListener getCardAuthListener();

    boolean isCardSumSet();

    enum AddCardType {
        TYPE_WEB, TYPE_APP, NONE
    }

    interface AddCardListener {
        void onCardAdded();

        void onFinish();

        void onBackPressed();

        void showAuthDialog();
    }
}
