/*
 * Resets state when a ripple view's animation stops. Both end and cancel null the shared holder
 * and pass the view to removeRippleView. A cancel is followed by an end, so both handlers run.
 */
package com.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import kotlin.jvm.internal.Ref

class ViewResetAnimatorListener internal constructor(
    private val holder: Ref.ObjectRef<Animator?>,
    private val controller: MapViewController,
    private val view: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Other code holding this Ref sees null once the animation is over.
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
