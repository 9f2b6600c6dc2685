/*
 * Keeps the last requested state in a flag seeded from the view's visibility, and runs
 * ViewPropertyAnimator alpha fades, 200 ms by default.
 */
package ru.alneria.sdk.ui

import android.view.View

/**
 * Shows and hides a view by fading its alpha; a hidden view ends INVISIBLE so it takes no touches.
 */
internal class FadeAnimator(
    private val view: View,
    private val durationMs: Long = 200L
) {
    private var visible: Boolean = view.visibility == View.VISIBLE

    /**
     * Repeated calls with the current state do nothing, so a running fade is not restarted.
     */
    fun setVisible(visible: Boolean) {
        if (this.visible == visible) return
        this.visible = visible
        // Cancelling stops an opposite fade that is still running, so the end action of a
        // cancelled hide never sets the view to INVISIBLE after a show.
        view.animate().cancel()
        if (visible) {
            if (view.visibility != View.VISIBLE) {
                // Only a view that was not shown starts from alpha 0; a view caught mid-hide at
                // 0.4 fades up from 0.4.
                view.alpha = 0f
                view.visibility = View.VISIBLE
            }
            view.animate().alpha(1f).setDuration(durationMs).withEndAction(null)
        } else {
            view.animate().alpha(0f).setDuration(durationMs).withEndAction {
                view.visibility = View.INVISIBLE
            }
        }
    }
}
