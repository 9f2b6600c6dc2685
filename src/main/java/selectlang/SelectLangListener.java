package selectlang;

import app.callback.BooleanCallback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import app.listener.Callback;

/**
 * Callbacks the language selection screen's view side implements.
 */
public interface SelectLangListener {

    void onLanguagesLoaded(List languageList, BooleanCallback called);

    void bindTopBar(TopBarView topBarView, Callback called);
}
