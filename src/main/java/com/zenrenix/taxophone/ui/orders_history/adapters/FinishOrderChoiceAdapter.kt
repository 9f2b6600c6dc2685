/*
 * Adapts a list of icon-and-title choices to RecyclerView rows, tinting each row's icon and text
 * with an accent color when the item is selected. setItems stores the list and recomputes a shared
 * right margin. Each holder's bind then applies that margin to every row except the last when
 * margins are enabled. Colors and dimensions come from the injected context field.
 */
package com.zenrenix.taxophone.ui.orders_history.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.ui.recyclerdecor.BaseListAdapter
import app.util3.DisplayUtils

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.utils.BitmapUtils

import javax.inject.Inject

class FinishOrderChoiceAdapter : BaseListAdapter<FinishOrderChoiceAdapter.ChoiceViewHolder>() {

    private var items: List<ChoiceItem>? = null

    private var itemMargin = 0
    private var marginEnabled = false

    /**
     * With 4 items, the width left after the items is split over 3 gaps; with 8 items the normal
     * margin is used; any other size keeps the earlier value. Example: listWidth 1048 and
     * itemWidth 200 give (1048 − 800) / 3 = 82.
     */
    private fun updateItemMargin() {
        // Throws when context is null.
        val context = context!!
        val elementMargin = context.resources.getDimension(R.dimen.small_margin).toInt()
        val listWidth = DisplayUtils.getScreenWidth() - elementMargin * 2
        val itemWidth = context.resources.getDimension(R.dimen.answer_item_width).toInt()
        val defaultMargin = context.resources.getDimension(R.dimen.normal_margin).toInt()

        if (items != null && items!!.size == 4) {
            itemMargin = (listWidth - itemWidth * 4) / 3
        } else if (items != null && items!!.size == 8) {
            itemMargin = defaultMargin
        }
    }

    init {
        // Fills the @Inject fields of this adapter.
        injectDependencies()
    }

    private fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    fun setItems(items: List<ChoiceItem>?) {
        this.items = items
        // The margin depends on the item count, so it is recomputed on every new list.
        updateItemMargin()
    }

    fun getItems(): List<ChoiceItem>? {
        return items
    }

    /**
     * Read at bind time, so the change affects only rows bound afterwards.
     */
    fun setMarginEnabled(enabled: Boolean) {
        marginEnabled = enabled
    }

    override fun getItemCount(): Int {
        return if (items != null) items!!.size else 0
    }

    fun bindChoiceItem(holder: ChoiceViewHolder, position: Int) {
        // With no items, binding does nothing.
        if (items != null) {
            holder.bind(items!![position], position)
        }
    }

    @Inject
    @JvmField
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
        return ChoiceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_choice, parent, false))
    }

    override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {
        bindChoiceItem(holder, position)
    }

    @Keep
    class ChoiceItem {
        val icon: Int
        val title: Int
        var titleStr: String? = null
            private set
        /**
         * Mutable, and read at bind time to choose the accent or the default color.
         */
        var selected = false

        constructor(@DrawableRes icon: Int, @StringRes title: Int) {
            this.icon = icon
            this.title = title
        }

        constructor(@DrawableRes icon: Int, titleStr: String?) {
            this.icon = icon
            title = NO_RES
            this.titleStr = titleStr
        }

        companion object {
            const val NO_RES = -1
        }
    }

    inner class ChoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val rootLayout: LinearLayout
        private val iconView: ImageView
        private val textView: TextView

        @ColorRes
        private fun colorFor(item: ChoiceItem): Int {
            return if (item.selected) R.color.accent else R.color.finish_order_choice_icon_color
        }

        /**
         * Holders are recycled, so a row that once got a margin would keep it unless it is reset.
         */
        private fun resetRightMargin(view: View?) {
            view?.let {
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                params.rightMargin = 0
                it.layoutParams = params
            }
        }

        private fun applyRightMargin(view: View?) {
            view?.let {
                // Only a positive margin is applied; zero or a negative result (items wider than
                // the list) leaves the current margin in place.
                if (itemMargin > 0) {
                    val marginParams = it.layoutParams as ViewGroup.MarginLayoutParams
                    marginParams.rightMargin = itemMargin
                    it.layoutParams = marginParams
                }
            }
        }

        init {
            rootLayout = itemView.findViewById(R.id.root)
            iconView = itemView.findViewById(R.id.icon)
            textView = itemView.findViewById(R.id.choice)
        }

        fun bind(item: ChoiceItem, position: Int) {

            // Literal backslash-n sequences in titleStr become the system line separator; for
            // example, "Too\nlate" shows on two lines. With no title at all, the text from an
            // earlier binding stays.
            if (item.title != ChoiceItem.NO_RES) {
                textView.setText(item.title)
            } else if (item.titleStr != null) {
                if (item.titleStr!!.contains("\\n")) {
                    val breakLine = System.getProperty("line.separator")
                    // If the separator property is missing, the text is not set.
                    if (breakLine != null) {
                        textView.text = item.titleStr!!.replace("\\n", breakLine)
                    }
                } else {
                    textView.text = item.titleStr
                }
            }

            textView.setTextColor(ContextCompat.getColor(context!!, colorFor(item)))

            // The icon is tinted with the same color as the text.
            val icon = BitmapUtils.tintDrawableWithColor(
                context, item.icon, colorFor(item)
            )
            iconView.setImageDrawable(icon)
            bindClick(rootLayout, position)

            if (items != null) {
                // When margins are enabled, every row except the last gets the right margin; for
                // example, with 4 items, positions 0–2 get it and position 3 is reset to 0.
                if (position < items!!.size - 1 &&
                    marginEnabled
                ) {
                    applyRightMargin(rootLayout)
                } else {
                    resetRightMargin(rootLayout)
                }
            }
        }
    }

    companion object
}
