package com.zenrenix.taxophone.ui.select_lang;

import androidx.appcompat.app.c_2;

import base.BaseView;
import base.Callback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Language selection screen; the listener is told about going back and about a change of language.
 */
public interface SelectLangView extends BaseView {
    void setupTopBar(TopBarView view, Callback callback);

    void setListener(SelectLangListener listener);

    void showLanguages();

    void openScreen(c_2 activity, Class clazz);

    interface SelectLangListener {
        void onBack();
        /**
         * Called after the language has changed, so that dependent screens can be refreshed.
         */
        void onLanguageChanged();
    }
}
