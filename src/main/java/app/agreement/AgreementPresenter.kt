/*
 * Presenter contract for the agreement screen. The presenter gets its view through attachView and
 * exposes an analytics tracker.
 */
package app.agreement

import analytics.AnalyticsTracker

/**
 * Loads the agreement preview into an [AgreementView] and saves it on request.
 */
interface AgreementPresenter {
    val analytics: AnalyticsTracker

    fun attachView(v: AgreementView)

    fun loadPreview()

    fun onViewDestroyed()
}
