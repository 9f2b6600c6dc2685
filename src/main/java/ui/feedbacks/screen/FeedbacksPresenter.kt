/*
 * A view attaches as an untyped Any, the three lifecycle calls follow, and getAnalytics hands out
 * a tracker.
 */
package ui.feedbacks.screen

import analytics.AnalyticsTracker

/**
 * The feedback screen's presenter, driven by the activity's lifecycle.
 */
interface FeedbacksPresenter {

    fun attachView(view: Any)

    fun getAnalytics(): AnalyticsTracker

    fun onStart()

    fun onResume()

    fun onDestroy()
}
