/*
 * Shows an image button that reflects and drives the map's my-location follow mode. On attach it
 * creates a model for the map, binds the button's enabled state, icon and tint to the model's
 * channels, and forwards clicks to the model. The model and every subscription go into one list,
 * so detach can close them all.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.content.res.AppCompatResources
import ru.alneria.sdk.R

/**
 * Control for determination and rendering current location on the map.
 */
public class MyLocationControl
@JvmOverloads
constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : MapControl(context, attrs, defStyleAttr) {
    // Holds the model and channel subscriptions from the latest attach; it is emptied on detach so
    // nothing is closed twice.
    private val closeables: MutableList<AutoCloseable> = mutableListOf()

    init {
        View.inflate(context, R.layout.dgis_my_location_control, this)
    }

    override fun attachToMap(map: Map) {
        val model = MyLocationControlModel(map).also {
            closeables.add(it)
        }

        val image = findViewById<ImageButton>(R.id.dgis_my_location)

        closeables += model.isEnabledChannel.connect {
            image.isEnabled = it
        }

        closeables += model.followStateChannel.connect {
            image.setImageResource(when (it) {
                CameraFollowState.OFF, CameraFollowState.FOLLOW_POSITION -> R.drawable.dgis_my_location
                CameraFollowState.FOLLOW_DIRECTION -> R.drawable.dgis_follow_direction
            })
            // The tint separates OFF from both follow states, while the icon changes only for
            // FOLLOW_DIRECTION, so FOLLOW_POSITION shows the plain icon with the secondary tint.
            image.imageTintList = AppCompatResources.getColorStateList(context, when (it) {
                CameraFollowState.OFF -> R.color.dgis_map_control_foreground
                CameraFollowState.FOLLOW_POSITION -> R.color.dgis_secondary
                CameraFollowState.FOLLOW_DIRECTION -> R.color.dgis_secondary
            })
        }

        image.setOnClickListener { model.onClicked() }
    }

    override fun detachFromMap(map: Map) {
        // The listener is removed before the model is closed, so a later click cannot reach a
        // closed model.
        findViewById<ImageButton>(R.id.dgis_my_location).setOnClickListener(null)
        closeables.forEach { it.close() }
        closeables.clear()
    }
}
