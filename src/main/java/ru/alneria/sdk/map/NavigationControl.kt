/*
 * Builds a vertical column of map controls: on construction it stacks a zoom control above a
 * my-location control, both created with the same Android context.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Набор контролов для взаимодействия с картой
 */
class NavigationControl @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attributeSet, defStyleAttr) {

    init {
        orientation = VERTICAL

        addView(ZoomControl(context))
        addView(MyLocationControl(context))
    }
}
