/*
 * Android view with zoom-in and zoom-out buttons that passes press state to a native
 * ZoomControlModel and mirrors each button's enabled state. attachToMap must create the model
 * before wiring buttons, since attachButton uses it with !!; detachFromMap removes listeners and
 * closes subscriptions and the model.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton

import ru.alneria.sdk.R

/**
 * Элемент управления картой, позволяющий менять зум кнопками.
 */
class ZoomControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MapControl(context, attrs, defStyleAttr) {

    private var model: ZoomControlModel? = null
    /**
     * Subscriptions to the enabled channels, closed and cleared on detach.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    init {
        View.inflate(context, R.layout.dgis_zoom_control, this)
    }

    private fun attachButton(id: Int, button: ZoomControlButton) {
        model!!.let { model ->
            val imageButton = findViewById<ImageButton>(id)
            closeables += model.isEnabled(button).connect {
                imageButton.isEnabled = it
                // Отпускаем кнопку, если она стала недоступной.
                if (!it) {
                    model.setPressed(button, false)
                }
            }
            imageButton.setOnTouchListener { _, ev ->
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> model.setPressed(button, true)
                    // Cancel also ends the press, so a gesture taken over by a parent does not
                    // leave the button pressed.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        model.setPressed(
                            button,
                            false
                        )
                    }
                }

                // Returning false lets the ImageButton's own touch handling still run.
                return@setOnTouchListener false
            }
        }
    }

    override fun attachToMap(map: Map) {
        // A fresh model is made on each attach and read by attachButton below.
        model = ZoomControlModel(map)
        attachButton(R.id.dgis_zoom_in, ZoomControlButton.ZOOM_IN)
        attachButton(R.id.dgis_zoom_out, ZoomControlButton.ZOOM_OUT)
    }

    override fun detachFromMap(map: Map) {
        findViewById<ImageButton>(R.id.dgis_zoom_in).setOnTouchListener(null)
        findViewById<ImageButton>(R.id.dgis_zoom_out).setOnTouchListener(null)
        closeables.forEach(AutoCloseable::close)
        closeables.clear()
        model?.close()
    }
}
