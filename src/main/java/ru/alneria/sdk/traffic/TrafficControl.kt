/*
 * Shows a map button for traffic that redraws itself from states pushed by a native model.
 * Attaching to a map creates a TrafficControlModel, subscribes to its state channel and forwards
 * clicks to it. Detaching closes both and drops the model, so clicks after that do nothing. The
 * view stays invisible until a state other than HIDDEN arrives.
 */
package ru.alneria.sdk.traffic

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import ru.alneria.sdk.R
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapControl

@Suppress("unused")
class TrafficControl @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : MapControl(context, attributeSet, defStyleAttr) {

    /**
     * Holds the model and its channel subscription from attachToMap; detachFromMap closes and
     * clears them together.
     */
    private val closeables = mutableListOf<AutoCloseable>()
    private var model: TrafficControlModel? = null

    init {
        View.inflate(context, R.layout.dgis_traffic_control, this)
        // The safe call ignores clicks made before attach or after detach.
        findViewById<ImageButton>(R.id.dgisTrafficControlButton).setOnClickListener { model?.onClicked() }
        findViewById<View>(R.id.dgisTrafficControl).visibility = View.INVISIBLE
    }

    override fun attachToMap(map: Map) {
        val model = TrafficControlModel(map)

        closeables.add(model)
        closeables.add(model.stateChannel.connect { state -> update(state) })

        this.model = model
    }

    override fun detachFromMap(map: Map) {
        closeables.forEach { subscription ->
            subscription.close()
        }
        closeables.clear()
        model = null
    }

    private fun update(state: TrafficControlState) {
        val root = findViewById<View>(R.id.dgisTrafficControl)

        if (state.status == TrafficControlStatus.HIDDEN) {
            root.visibility = View.INVISIBLE
            // Stops the spinner so its endless rotation does not keep running while the button is
            // hidden.
            root.findViewById<View>(R.id.dgisTrafficControlLoadingIndicator).clearAnimation()
            return
        }

        root.visibility = View.VISIBLE

        val checked = state.status == TrafficControlStatus.ENABLED

        val button = findViewById<ImageButton>(R.id.dgisTrafficControlButton)
        ContextCompat.getColorStateList(
            button.context, when {
                // The background takes the score colour only when the status is DISABLED and a
                // score exists: DISABLED with score 4 uses the resource from 4.toTrafficColor(),
                // while ENABLED keeps the normal background.
                state.status == TrafficControlStatus.DISABLED && state.score != null -> state.score.toInt().toTrafficColor()
                else -> R.color.dgis_map_control_background_normal
            }
        ).let(button::setBackgroundTintList)
        ImageViewCompat.setImageTintList(
            button,
            ContextCompat.getColorStateList(
                button.context, when {
                    // The icon is tinted blue only when the button is enabled and has no score;
                    // with a score, the circle and the number show the state instead.
                    checked && state.score == null -> R.color.dgis_blue
                    else -> R.color.dgis_map_control_foreground_normal
                }
            )
        )

        val circle = findViewById<View>(R.id.dgisTrafficControlCircle)
        // The circle behind the number is filled with the score colour when enabled, and with the
        // normal background otherwise.
        if (state.score == null) {
            circle.visibility = View.GONE
        } else {
            circle.visibility = View.VISIBLE
            ContextCompat.getColorStateList(
                circle.context, when {
                    checked -> state.score.toInt().toTrafficColor()
                    else -> R.color.dgis_map_control_background_normal
                }
            ).let(circle::setBackgroundTintList)
        }

        val score = findViewById<TextView>(R.id.dgisTrafficControlText)
        if (state.score == null) {
            score.visibility = View.GONE
        } else {
            score.visibility = View.VISIBLE
            score.text = state.score.toString()
            score.setTextColor(
                ContextCompat.getColor(
                    score.context, when {
                        // White text sits on the coloured circle when enabled.
                        checked -> android.R.color.white
                        else -> R.color.dgis_map_control_foreground_normal
                    }
                )
            )
        }

        val loadingIndicator = findViewById<View>(R.id.dgisTrafficControlLoadingIndicator)
        // Every LOADING update starts a new rotation that replaces any running one; other statuses
        // hide the indicator and stop it.
        if (state.status == TrafficControlStatus.LOADING) {
            loadingIndicator.visibility = View.VISIBLE
            val rotate = RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            ).also {
                // One full turn every 2500 ms around the view centre, repeated forever at constant
                // speed.
                it.duration = 2500
                it.repeatCount = Animation.INFINITE
                it.interpolator = LinearInterpolator()
            }
            loadingIndicator.startAnimation(rotate)
        } else {
            loadingIndicator.visibility = View.GONE
            loadingIndicator.clearAnimation()
        }
    }
}
