/*
 * Declares the language selection screen host: top bar setup, loading and showing languages,
 * opening another screen by Class, and a listener that reports going back or a changed language.
 */
package com.zenrenix.taxophone.ui.select_lang;

import androidx.appcompat.app.AppCompatActivity;

import base.BaseView;
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface SelectLangView extends BaseView {
    void setupTopBar(TopBarView view, VoidCallback callback);

    void setListener(SelectLangListener listener);

    void showLanguages();

    void openScreen(AppCompatActivity activity, Class clazz);

    /**
     * attach accepts any Object, so the view type is not checked at compile time.
     */
    void attach(Object view);

    void loadLanguages();

    void dispose();

    interface SelectLangListener {
        void onBack();
        void onLanguageChanged();
    }
}
