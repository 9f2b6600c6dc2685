package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.select_lang.SelectLangListView
import com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter
import com.zenrenix.taxophone.ui.select_lang.SelectLangView
import selectlang.SelectLangListener

/**
 * Builds the language selection screen's presenter and view, each bound to the Context given here.
 */
class SelectLangModule(private val context: Context) {

    /**
     * Returns a new presenter on every call.
     */
    fun createSelectLangPresenter(): SelectLangView = SelectLangPresenter(context)

    /**
     * Returns a new view on every call.
     */
    fun createSelectLangView(): SelectLangListener = SelectLangListView(context)
}
