/*
 * Static setters that fill a SelectLangActivity's fields: setLangAdapter puts a SelectLangView
 * into presenter, and setLangListener puts a SelectLangListener into view.
 */
package selectlang;

import com.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
import com.zenrenix.taxophone.ui.select_lang.SelectLangView;

public abstract class SelectLangInjector {

    public static void setLangAdapter(SelectLangActivity to, SelectLangView langAdapter) {
        to.presenter = langAdapter;
    }

    public static void setLangListener(SelectLangActivity to, SelectLangListener langListener){
        to.view = langListener;
    }
}
