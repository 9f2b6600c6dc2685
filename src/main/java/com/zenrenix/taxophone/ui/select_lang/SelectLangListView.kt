/*
 * Shows the languages through a LanguageAdapter in a vertical RecyclerView and reports taps back
 * by position. The caller drives it: onLanguagesLoaded fills the list and sets the tap callback,
 * and bindTopBar sets the title and the back action.
 */
package com.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.view.LayoutInflater
import address.model.ButtonStyle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.language2.LanguageAdapter
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.locale_provider.models.Language
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import selectlang.SelectLangListener

/**
 * The language list of the language screen (layout_select_lang_view); a tap reports the row's
 * position.
 */
class SelectLangListView(context: Context) : OverScrollContainer(context), SelectLangListener {

    private val listView: RecyclerView
    /**
     * Declared before init, so the adapter already exists when the init block hands it to the
     * list.
     */
    private val adapter = LanguageAdapter(context)

    init {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_select_lang_view, this, false))
        listView = findViewById(R.id.select_lang_list)
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = adapter
        applyOverScrollMode(listView)
    }

    override fun onAttached() {}

    override fun onLanguagesLoaded(languageList: List<Language>, called: (Int) -> Unit) {
        // toMutableList gives the adapter a new list, so later changes to languageList do not
        // reach it; notifyDataSetChanged then redraws every row.
        adapter.setItems(languageList.toMutableList())
        // A tap passes the adapter's position value straight on to called.
        adapter.setItemClickListener { called(it) }
        adapter.notifyDataSetChanged()
    }

    override fun bindTopBar(topBarView: TopBarView, called: VoidCallback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(context.getString(R.string.settings_view_change_language_title))
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.setClickListener { called?.call() }
        topBarView.setBackButtonState(true, false)
        topBarView.onAttached()
    }
}
