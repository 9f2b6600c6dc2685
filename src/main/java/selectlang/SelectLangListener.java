/*
 * Two callbacks for the language screen: one receives the loaded languages together with a Kotlin
 * function taking an Integer, and the other binds a top bar with a no-argument callback.
 */
package selectlang;

import com.zenrenix.taxophone.provider.locale_provider.models.Language;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface SelectLangListener {

    void onLanguagesLoaded(List<Language> languageList, Function1<? super Integer, Unit> called);

    void bindTopBar(TopBarView topBarView, VoidCallback called);
}
