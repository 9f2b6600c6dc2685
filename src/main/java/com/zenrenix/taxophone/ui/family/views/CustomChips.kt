/*
 * Renders a list of Chip items as TextViews inside an inflated LinearLayout and reports taps by
 * chip index through a listener. Taps never change the checked flags, so showing a new selection
 * needs a new list followed by another onAttached call.
 */
package com.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenrenix.taxophone.R
import app.widget.OverScrollContainer

class CustomChips(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {

    lateinit var rootView: LinearLayout
    /**
     * Assigning a new list does not redraw the chips. Call onAttached() after changing it.
     */
    var list: List<Chip>? = null
    private var listener: ChipSelectionListener? = null

    companion object;

    init{
        inflateLayout()
    }

    private fun inflateChipView(): View? {
        // Inflated without a parent, so layout params on the item's root are ignored and addView
        // later supplies LinearLayout defaults.
        return (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.custom_chips_item_view, null)
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.custom_chips_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.root_view)
    }

    fun setListener(listener: ChipSelectionListener) {
        this.listener = listener
    }

    public override fun onAttached() {
        // Clears earlier chips so repeated calls rebuild the row instead of appending duplicates.
        rootView.removeAllViews()
        list?.forEach { item ->
            val clickListener: OnClickListener = OnClickListener { onChipClicked(item, it) }
            // If the item layout's root is not a TextView, that chip is silently skipped.
            val view = inflateChipView() as? TextView
            view?.run {
                text = item.name
                // The tag carries the index so a chip view can be matched back to its item.
                tag = item.index
                setBackgroundResource(if(item.checked) R.drawable.chip_selected_background else R.drawable.chip_unselected_background)
                setTextColor(ContextCompat.getColor(this@CustomChips.context, R.color.accent_button_text_color))
                setOnClickListener(clickListener)
                this@CustomChips.rootView.addView(this)
            }
        }
    }

    private fun onChipClicked(item: Chip, view: View) {
        listener?.onChipSelected(item.index)
    }

    data class Chip(val name: String, val index: Int, val checked: Boolean)

    interface ChipSelectionListener{
        fun onChipSelected(index: Int)
    }

    /**
     * Returns the index of the first checked chip; a null or empty list, or one with nothing
     * checked, gives 0, so chips 3 and 5 both unchecked read the same as chip 0 checked.
     */
    val selectedChip: Int get(){
        list?.forEach(){
            if (it.checked)
                return it.index
        }
        return 0
    }
}
