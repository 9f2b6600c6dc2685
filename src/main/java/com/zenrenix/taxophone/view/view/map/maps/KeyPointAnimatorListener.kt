/*
 * Listens to one leg of a marker's movement between key points. At the start, it records when the
 * leg began. At the end, it either stores how much of the leg remained or goes on to the next one.
 * The descriptor's isSelected doubles as the cancel flag: start clears it, cancel sets it, and end
 * reads it. This works because Android calls onAnimationCancel before onAnimationEnd. On both end
 * paths the animator is removed from the controller's list.
 */
package com.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.ValueAnimator
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint
import java.util.Queue
import kotlin.math.max
import address.model.MapMarkerDescriptor
import ru.alneria.sdk.map.Marker

class KeyPointAnimatorListener internal constructor(
    private val descriptor: MapMarkerDescriptor,
    private val controller: MapViewController,
    private val keyPoint: KeyPoint,
    private val duration: Long,
    private val queue: Queue<KeyPoint>,
    private val marker: Marker,
    private val nextKeyPoint: KeyPoint,
    private val animator: ValueAnimator
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
        descriptor.isSelected = false
        // Only markers with markerType 1 produce these log messages. The type has no other effect
        // here.
        if (descriptor.markerType == 1) {
            controller.logMessage("animation start")
        }
        // The start time and a zero actualDuration are set here so the end handler can work out
        // the remainder.
        keyPoint.startTimestamp = System.currentTimeMillis()
        keyPoint.actualDuration = 0L
    }

    override fun onAnimationEnd(animation: Animator) {
        if (descriptor.isSelected) {
            if (descriptor.markerType == 1) {
                controller.logMessage("animation canceled")
            }
            val elapsedTime = System.currentTimeMillis() - keyPoint.startTimestamp
            // Example: duration 1000, cancelled 300 ms after the start, gives actualDuration 700.
            // If more than 1000 ms passed, max clamps the result to 0.
            keyPoint.actualDuration = max(duration - elapsedTime, 0L)
            // Stores the interrupted key point, with its remaining time, on the descriptor.
            descriptor.currentKeyPoint = keyPoint
        } else {
            if (descriptor.markerType == 1) {
                controller.logMessage("animation finished")
            }
            // With points still queued, currentKeyPoint is cleared and the controller animates the
            // same marker again. With an empty queue, the marker keeps nextKeyPoint.
            if (queue.isNotEmpty()) {
                descriptor.currentKeyPoint = null
                controller.animateCrewMarker(marker)
            } else {
                descriptor.currentKeyPoint = nextKeyPoint
            }
        }
        // Runs on both branches, so cancelled and finished animators both leave the list.
        controller.animators.remove(animator)
    }

    override fun onAnimationCancel(animation: Animator) {
        // Only sets the flag. onAnimationEnd, which follows a cancel, does the actual work.
        descriptor.isSelected = true
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
