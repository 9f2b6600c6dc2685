/*
 * Cleans up after a ripple view's animation. Whether it ends or is cancelled, it clears the shared
 * animator holder and asks the controller to remove the view. Android calls onAnimationEnd after
 * onAnimationCancel, so a cancel runs both handlers.
 */
package com.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import kotlin.jvm.internal.Ref

class ViewClearAnimatorListener internal constructor(
    private val holder: Ref.ObjectRef<Animator?>,
    private val controller: MapViewController,
    private val view: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Nulling the shared Ref tells other code holding it that no animator is running.
        holder.element = null
        controller.removeRippleView(view)
        super.onAnimationEnd(animation)
    }

    override fun onAnimationCancel(animation: Animator) {
        holder.element = null
        controller.removeRippleView(view)
        super.onAnimationCancel(animation)
    }
}
