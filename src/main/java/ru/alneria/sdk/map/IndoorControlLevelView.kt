/*
 * One row of the indoor level list, showing a level name and an optional mark. IndoorControl
 * creates these rows, sets their names, and toggles the active styling and mark visibility as
 * model state changes.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ru.alneria.sdk.R

class IndoorControlLevelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val textView: TextView
    private val mark: View

    init {
        inflate(context, R.layout.dgis_indoor_control_level, this)
        textView = findViewById(R.id.dgisIndoorControlLevelTextView)
        mark = findViewById<View>(R.id.dgisIndoorControlLevelMark)
    }

    var levelName: CharSequence
        get() = textView.text
        set(value) {
            textView.text = value
        }

    /**
     * Both branches set both the text color and the background color, so a row switching from
     * active to inactive is fully restored: accented text on the overlay versus plain text on
     * transparent.
     */
    fun setIsActive(active: Boolean) {
        textView.setTextColor(
            ContextCompat.getColor(
                textView.context,
                if (active) R.color.dgis_map_control_text_accented else R.color.dgis_map_control_text
            )
        )
        textView.setBackgroundColor(
            ContextCompat.getColor(
                textView.context,
                if (active) R.color.dgis_map_control_overlay else android.R.color.transparent
            )
        )
    }

    fun setIsMarked(marked: Boolean) {
        // GONE rather than INVISIBLE, so a hidden mark takes no space in the row's layout.
        mark.visibility = if (marked) View.VISIBLE else View.GONE
    }
}
