/*
 * Shows a compass button that rotates against the map bearing and fades out whenever the bearing
 * is exactly zero. attachToMap creates a model whose bearing channel drives the button.
 * detachFromMap closes everything registered in closeables and then empties the list.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import androidx.annotation.LayoutRes
import ru.alneria.sdk.R
import ru.alneria.sdk.ui.FadeAnimator

open class CompassControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    @LayoutRes layout: Int = R.layout.dgis_compass_control
) : MapControl(context, attrs, defStyle) {

    private val control: View
    private val fadeAnimator: FadeAnimator
    private val closeables: MutableList<AutoCloseable> = ArrayList<AutoCloseable>()

    init {
        View.inflate(context, layout, this)
        // Assumes the layout's first child is an ImageButton; any other view throws a
        // ClassCastException here.
        control = getChildAt(0) as ImageButton
        if (!isInEditMode) {
            // Hidden at runtime until the bearing handler decides visibility.
            control.visibility = INVISIBLE
        }

        fadeAnimator = FadeAnimator(control)
    }

    override fun attachToMap(map: Map) {
        val model = CompassControlModel(map)

        control.setOnClickListener {
            model.onClicked()
        }

        closeables.add(model)
        closeables.add(
            model.bearingChannel.connect {
                // Negated so the icon turns opposite to the map, e.g. bearing 30 gives rotation
                // -30.
                control.rotation = -it.value.toFloat()
                fadeAnimator.setVisible(it.value != 0.0)
            }
        )
    }

    override fun detachFromMap(map: Map) {
        control.setOnClickListener(null)
        closeables.forEach(AutoCloseable::close)
        closeables.clear()
    }
}
