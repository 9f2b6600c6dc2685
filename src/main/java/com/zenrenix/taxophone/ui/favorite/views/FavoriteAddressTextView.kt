/*
 * Keeps the title, subtitle and hint in fields and copies them into the inflated rows only in
 * refresh. setHint refreshes at once, but setTitle and setSubtitle only store, so the caller must
 * call refresh after them for the change to show. The tap target is handed out through
 * getClickableView rather than handled here.
 */
package com.zenrenix.taxophone.ui.favorite.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zenrenix.taxophone.R

/**
 * The chosen address of a favourite as a tappable row (favorite_address_view): its title and
 * subtitle, or the hint while no address is set.
 */
class FavoriteAddressTextView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val titleView: TextView
    private val subtitleView: TextView
    private val clickable: View
    private var title: String? = null
    private var subtitle: String? = null
    private var hint: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.favorite_address_view, this, true)
        titleView = findViewById(R.id.favorite_address_title)
        subtitleView = findViewById(R.id.favorite_address_subtitle)
        clickable = findViewById(R.id.favorite_address_clickable)
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setSubtitle(subtitle: String?) {
        this.subtitle = subtitle
    }

    fun setHint(hint: String) {
        this.hint = hint
        refresh()
    }

    /** Shows what was set: the title, or the hint in its place when there is none. */
    fun refresh() {
        titleView.text = if (title.isNullOrEmpty()) hint else title
        // The title row is disabled while it shows the hint: a null or empty title with hint "Add"
        // shows "Add" disabled.
        titleView.isEnabled = !title.isNullOrEmpty()
        subtitleView.text = subtitle
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun getClickableView(): View = clickable
}
