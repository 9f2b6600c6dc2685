/*
 * Displays one road-event action as a clickable frame with an icon, an upper-case name and a
 * count, all driven by a RoadEventActionButtonModel. The layout is inflated once, in init. When
 * the view is attached to a window, it fills in the icon and name, subscribes to the count and
 * highlight channels and forwards clicks to the model. When it is detached, it closes those
 * subscriptions and removes the click listener. It can be attached and detached many times, and
 * each attach sets everything up again.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import java.util.Locale
import ru.alneria.sdk.R
import ru.alneria.sdk.platform.DirectUiThreadExecutor
import ru.alneria.sdk.ui.setResourceAndVisibility
import ru.alneria.sdk.ui.setTextAndVisibility

class RoadEventActionButton(
        val model: RoadEventActionButtonModel,
        context: Context
) : FrameLayout(context) {
    /**
     * Holds the subscriptions opened by attachToModel; onDetachedFromWindow closes them and
     * empties the list, so they are never closed twice.
     */
    private val closeables = mutableListOf<AutoCloseable>()
    private val iconView: ImageView
    private val nameView: TextView
    private val countView: TextView

    init {
        inflate(context, R.layout.dgis_road_event_action_button, this)
        iconView = findViewById(R.id.dgisRoadEventActionIcon)
        nameView = findViewById(R.id.dgisRoadEventActionName)
        countView = findViewById(R.id.dgisRoadEventActionCount)
        isClickable = true
    }

    private fun attachToModel() {
        // The icon and name are read once per attach and are not observed, so changes to them
        // appear only after the next attach.
        iconView.setResourceAndVisibility(model.icon?.toResourceId())
        // Locale.ROOT keeps the upper-casing the same whatever the device language is.
        nameView.setTextAndVisibility(model.name?.uppercase(Locale.ROOT))

        closeables += model.countChannel.connect(DirectUiThreadExecutor) {
            countView.setTextAndVisibility(it?.toString())
        }

        // With a highlight, its colour tints the icon, the name and the count background, and the
        // count text turns white. With a null highlight, all four fall back to the card's default
        // colours.
        closeables += model.highlightChannel.connect(DirectUiThreadExecutor) {
            val colorId = it?.toColorId()
            iconView.imageTintList = AppCompatResources.getColorStateList(context, colorId ?: R.color.dgis_card_icon)
            nameView.setTextColor(ContextCompat.getColor(context, colorId ?: R.color.dgis_card_text))
            countView.backgroundTintList = AppCompatResources.getColorStateList(context, colorId ?: R.color.dgis_card_overlay)
            countView.setTextColor(ContextCompat.getColor(context, if (it != null) android.R.color.white else R.color.dgis_card_text_dimmed))
        }

        // Set on every attach and cleared on detach, so a detached button does not reach the
        // model.
        setOnClickListener {
            model.onClicked()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachToModel()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Closing here stops the channels from updating views that are no longer on screen.
        closeables.forEach { it.close() }
        closeables.clear()
        setOnClickListener(null)
    }
}
