/*
 * Presents the bundles history on one view that switches between the list and a bundle's detail.
 * load fetches the list, and openBundle fetches the orders of the repository's history item.
 * screen records which of the two is shown, so showCurrentScreen can rebuild it. Every request
 * runs on io, reports on the main thread and is collected in one CompositeDisposable that release
 * disposes. bindView must run before start, a load or back handling.
 */
package com.zenrenix.taxophone.ui.bundles_history

import android.content.Context
import analytics.AnalyticsTracker
import app.departure.DepartureTimeManager
import app.log.AppLogger
import app.order.OrderController
import app.renvilor.ui.RenviLorScreen
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem
import java.util.concurrent.ConcurrentHashMap
import com.zenrenix.taxophone.ui.bundles_history.views.RenviLorDetailView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import settings2.JaldaToRepository
import javax.inject.Inject
import app.renvilor.ui.RenviLorView as BundlesView

/**
 * Bundles history: loads the client's past bundles from JaldaToRepository into the list, and a
 * selected bundle's orders into the detail screen. Back on the detail first folds an expanded
 * panel, then returns to the list.
 */
class RenviLorPresenter(private val context: Context) : RenviLorView {

    @Inject
    lateinit var settingsProvider: OrderController

    @Inject
    lateinit var analyticsProvider: AppLogger

    @Inject
    lateinit var navigatorProvider: AnalyticsTracker

    @Inject
    lateinit var dataSource: JaldaToRepository

    @Inject
    lateinit var formatter: DepartureTimeManager

    private lateinit var view: BundlesView
    private var callback: RenviLorView.RenviLorCallback? = null
    /**
     * The screen showCurrentScreen rebuilds; openBundle, handleBack and clearHistory switch it.
     */
    private var screen: RenviLorScreen = RenviLorScreen.BUNDLES_LIST
    /**
     * Set after the first successful list load; errors leave it false.
     */
    private var loaded = false
    private val disposables = CompositeDisposable()

    init {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    fun bindView(view: BundlesView) {
        this.view = view
    }

    override fun setCallback(callback: RenviLorView.RenviLorCallback) {
        this.callback = callback
    }

    override fun getScreen(): RenviLorScreen = screen

    override fun setScreen(screen: RenviLorScreen) {
        this.screen = screen
    }

    override fun getRepository(): JaldaToRepository = dataSource

    override fun getAnalytics(): AnalyticsTracker = navigatorProvider

    override fun isLoaded(): Boolean = loaded

    fun getDisposables(): CompositeDisposable = disposables

    /** Binds the top bar, whose back button goes to the activity's callback. */
    fun start() {
        view.setupTopBar { callback?.call() }
    }

    override fun showProgress() = view.setProgressVisible(true, false)

    override fun hideProgress() = view.setProgressVisible(false, false)

    fun loadBundles() = load(false)

    private fun load(reload: Boolean) {
        showProgress()
        // reload is false on first open and true from the list's refresh callback and the error
        // dialog's retry; it is passed straight to loadOrdersList.
        disposables.add(dataSource.loadOrdersList(reload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onBundlesLoaded(it as List<*>) }, { onLoadError(it as Throwable) }))
    }

    private fun onBundlesLoaded(bundles: List<*>) {
        loaded = true
        hideProgress()
        @Suppress("UNCHECKED_CAST")
        val items = bundles.filterIsInstance<RenviLorItem>()
        // An empty result shows the empty state and does not rebind the list.
        view.setEmptyStateVisible(items.isEmpty())
        if (items.isNotEmpty()) {
            view.showBundles(items, { openBundle() }, { load(true) })
        }
    }

    private fun onLoadError(error: Throwable) {
        hideProgress()
        analyticsProvider.logHandledException(error)
        // Retry always reloads the list with reload true, on either screen.
        view.showDialog(context.getString(R.string.bundles_history_load_error), null) { load(true) }
    }

    /** Opens the bundle the list marked as the history item. */
    private fun openBundle() {
        // With no history item nothing changes, the screen included.
        val item = dataSource.historyItem ?: return
        // The screen switches before the request, so showCurrentScreen reopens the detail even if
        // this load is cut short.
        screen = RenviLorScreen.BUNDLE_DETAIL
        showProgress()
        disposables.add(dataSource.loadHistoryBundle(item.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showDetail(item, it as List<*>) }, { onLoadError(it as Throwable) }))
    }

    @Suppress("UNCHECKED_CAST")
    private fun showDetail(item: RenviLorItem, orders: List<*>) {
        hideProgress()
        // handleBack becomes the detail's back action; the work types and the bundle map come
        // straight from the repository.
        view.showBundleDetail(item, orders as List<Nothing>, { handleBack() }, dataSource.selectedWorkType,
            dataSource.filteredWorkTypes as List<WorkType>, dataSource.bundleMap as ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>) { }
    }

    fun showCurrentScreen() {
        // Both branches fetch again instead of reusing earlier results.
        if (screen == RenviLorScreen.BUNDLE_DETAIL) openBundle() else load(false)
    }

    /** False while the detail shows an expanded panel: back then folds it first. */
    fun hasNavigationHistory(): Boolean =
        screen == RenviLorScreen.BUNDLES_LIST || view.animationState == RenviLorDetailView.DisplayMode.NONE

    fun handleBack() {
        // Example: on the detail with a panel expanded, the first back only folds it; the second
        // returns to the list and reloads it without forcing a refresh.
        if (screen == RenviLorScreen.BUNDLE_DETAIL && view.animationState != RenviLorDetailView.DisplayMode.NONE) {
            view.animationState = RenviLorDetailView.DisplayMode.NONE
        } else {
            screen = RenviLorScreen.BUNDLES_LIST
            showCurrentScreen()
        }
    }

    override fun clearHistory() {
        // Once the history item is cleared, openBundle returns at once until the list marks a new
        // one.
        dataSource.setHistoryItem(null)
        screen = RenviLorScreen.BUNDLES_LIST
    }

    fun release() {
        clearHistory()
        // After dispose, later requests are disposed as soon as they are added, so the presenter
        // is not reused.
        disposables.dispose()
    }
}
