/*
 * Drives a news list view: it fetches news items through the repository on the io scheduler,
 * receives them on the main thread, sorts them, and splits them into informational and action
 * lists according to the current NewsCategory. Both fetch paths end in updateContent, which counts
 * unread items, rebuilds the view, trims stored news and notifies the tab listener. The mode,
 * loading and unreadCount fields are shared state that reload, updateContent and the filters read
 * on every pass. Dependencies are injected in the constructor, but attachView must run before any
 * method that touches the view.
 */
package com.zenrenix.taxophone.ui.news

import analytics.AnalyticsTracker
import android.content.Context
import android.os.Bundle
import app.cache.CacheManager
import news.wiring.NewsCategory
import app.city.LocationState
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import app.log.AppLogger
import news.NewsRepository
import app.order.OrderController as OrderManager2
import push.PushMessageHandler
import app.analytics2.AnalyticsScreens
import app.garlavex.GarlaVexManager
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class NewsTabPresenter(context: Context) : NewsView {
    
    // The contract NewsView owns the JVM name getNewsProvider() (the order controller).
    @Inject
    @get:JvmName("getNewsRepository")
    lateinit var newsProvider: NewsRepository
    
    @Inject
    lateinit var garlaVexProvider: GarlaVexManager
    
    @Inject
    lateinit var analyticsProvider: AnalyticsTracker
    
    @Inject
    lateinit var loggingProvider: AppLogger
    
    @Inject
    lateinit var guidesProvider: CacheManager
    
    @Inject
    lateinit var pushProvider: PushMessageHandler
    
    @Inject
    lateinit var locationProvider: LocationState
    
    @Inject
    lateinit var orderProvider: OrderManager2
    
    /**
     * lateinit, so any call that reaches the view before attachView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: NewsListView
    /**
     * After dispose() this composite disposes anything added to it at once, so later reloads
     * deliver nothing.
     */
    private var disposables = CompositeDisposable()
    /**
     * Tracks only the latest observeNews subscription; CompositeDisposable.remove also disposes
     * it, so one observe stream feeds updateContent at a time.
     */
    private var newsDisposable: Disposable? = null
    /**
     * DEFAULT builds both lists, DISCOUNTS builds only the action list, and any other value leaves
     * both null.
     */
    private var mode: NewsCategory = NewsCategory.DEFAULT
    private var unreadCount: Int = 0
    /**
     * When true, the next reload fetches through newsProvider.loadNews() instead of observing;
     * subscribeToUpdates clears it.
     */
    private var loading = false
    private var listener: NewsTabListener? = null
    
    private val context: Context
    
    init {
        this.context = context
        injectDependencies()
    }
    
    /**
     * Keeps non-null action items whose validDate is unset or still in the future, in their sorted
     * order; an item valid until yesterday is dropped.
     */
    private fun filterActionNews(newsItems: List<NewsItem?>?): List<NewsItem?>? {
        if (mode == NewsCategory.DEFAULT || mode == NewsCategory.DISCOUNTS) {
            if (newsItems == null) {
                return null
            }
            val actions = ArrayList<NewsItem?>()
            for (item in newsItems) {
                if (item != null && item.isAction && (item.validDate == null || item.validDate!! > Date())) {
                    actions.add(item)
                }
            }
            return actions
        }
        return null
    }
    
    /**
     * Only DEFAULT mode gets an informational list, so in DISCOUNTS the view receives null here.
     */
    private fun filterInfoNews(newsItems: List<NewsItem?>?): List<NewsItem?>? {
        if (mode == NewsCategory.DEFAULT) {
            if (newsItems == null) {
                return null
            }
            val filtered = ArrayList<NewsItem?>()
            for (item in newsItems) {
                if (item != null && !item.isAction && (item.validDate == null || item.validDate!! > Date())) {
                    filtered.add(item)
                }
            }
            return filtered
        }
        // Unreachable: DEFAULT has already returned above
        if (mode == NewsCategory.DEFAULT && newsItems != null) {
            return filterNews(newsItems)
        }
        return null
    }
    
    /**
     * Keeps action items when the repository reports a forced update and non-action items
     * otherwise; null entries are always dropped.
     */
    private fun filterNews(news: List<NewsItem?>): List<NewsItem?> {
        val filtered = ArrayList<NewsItem?>()
        for (item in news) {
            val include = if (newsProvider.isForceUpdate()) {
                item != null && item.isAction
            } else {
                item != null && !item.isAction
            }
            if (include) {
                filtered.add(item)
            }
        }
        return filtered
    }
    
    /**
     * A fetch here does not replace an earlier observe subscription; both keep delivering to
     * updateContent.
     */
    private fun reload() {
        unreadCount = 0
        if (!loading) {
            loadNews()
            return
        }
        // The indicator stays on until updateContent or stopRefresh turns it off.
        if (!view.isNewsListVisible) {
            view.setRefreshing(true)
        }
        subscribeToUpdates()
    }
    
    private fun createDiscountsDismissAction(): () -> Unit {
        return {
            logGuidesClosed()
            listener?.onDismiss()
            analyticsProvider.logEventWithBundle("on_discounts_closed", Bundle())
        }
    }
    
    private fun createNewsItemListener(): NewsListWrapperView.Listener {
        return object : NewsListWrapperView.Listener {
            /**
             * The item is stored before the unread count of its VTM key is decremented, then the
             * view records it as the latest seen item of its kind.
             */
            override fun onItemRead(newsItem: NewsItem) {
                newsProvider.saveItem(newsItem)
                newsProvider.decrementUnread(newsItem.getVtmKey())
                view.setLastUpdateTime(newsItem.isAction(), newsItem.getItemId())
                analyticsProvider.logEventWithBundle("on_news_detail_open", Bundle())
            }
            
            override fun onLoadMore() {
            }
        }
    }
    
    private fun loadNews() {
        val vtmKey = garlaVexProvider.getSelectedVtmKey()
        newsDisposable?.let { disposables.remove(it) }
        // Handled exceptions are logged instead of reaching the default Rx error handler.
        val subscription = newsProvider.observeNews(vtmKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::updateContent, loggingProvider::logHandledException)
        newsDisposable = subscription
        disposables.add(subscription)
    }
    
    private fun createNewsComparator(): Comparator<NewsItem?> {
        return Comparator { item1, item2 ->
            compareNewsItems(item1, item2)
        }
    }
    
    /**
     * Null entries sort first, and the read check comes before the dates, so an unread old item
     * still precedes a read new one.
     */
    private fun compareNewsItems(item1: NewsItem?, item2: NewsItem?): Int {
        if (item1 == null && item2 == null) return 0
        if (item1 == null) return -1
        if (item2 == null) return 1
        
        if (item1.isWasRead && !item2.isWasRead) return 1
        if (item2.isWasRead && !item1.isWasRead) return -1
        
        val date1 = item1.createTime
        val date2 = item2.createTime
        // Items without a time sort after those with one; two such items count as equal.
        if (date1 == null && date2 == null) return 0
        if (date1 == null) return 1
        if (date2 == null) return -1
        
        // Reversed order puts newer items first: an item created at 11:00 sorts before one created
        // at 10:00.
        return date2.compareTo(date1)
    }
    
    /**
     * Order matters: resetSyncState() resets the sync state first, and loading must be true before
     * reload() so that it takes the network-fetch path.
     */
    private fun createTabOpenAction(): () -> Unit {
        return {
            resetSyncState()
            loading = true
            reload()
        }
    }
    
    /**
     * Position 1 also marks the guides cache as updated and sets its file name again, the same
     * pair used by refreshGuides and updateContent.
     */
    private fun createTabSelectedHandler(): (Int) -> Unit {
        return { position ->
            // Position 1 is the discounts tab
            if (position == 1) {
                analyticsProvider.logExitEvent()
                analyticsProvider.logEventWithBundle("on_discounts_tab_selected", Bundle())
                guidesProvider.markUpdatedNow()
                guidesProvider.setFileName(guidesProvider.getCurrentFileName())
            } else {
                analyticsProvider.logEventWithBundle("on_news_tab_selected", Bundle())
            }
        }
    }
    
    private fun subscribeToUpdates() {
        // Cleared before subscribing, so a reload during the one-second delay takes the observe
        // path.
        loading = false
        val subscription = newsProvider.loadNews()
            .delay(1000L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::updateContent, loggingProvider::logHandledException)
        disposables.add(subscription)
    }
    
    private fun logGuidesClosed() {
        analyticsProvider.logEventWithBundle("on_guides_closed", Bundle())
    }
    
    private fun updateContent(newsList: List<NewsItem?>?) {
        val mutableNewsList = newsList?.toMutableList()
        // Unread items go first, then newer createTime before older. Items without a createTime
        // come after those with one. Collections.sort returns at once on a null list, so null input
        // reaches the filters and both of them return null.
        Collections.sort(mutableNewsList, createNewsComparator())
        
        // The old list is cleared only when visible, before setupNewsList rebuilds it.
        if (view.isNewsListVisible) {
            view.clearNewsList()
        }
        
        if (view.isRefreshing) {
            view.setRefreshing(false)
        }
        
        unreadCount = 0
        // Example: three informational items with one read and two unread action items give
        // unreadCount 4.
        val informationNews = filterInfoNews(mutableNewsList)
        if (informationNews != null && !informationNews.isEmpty()) {
            // unreadCount is recounted from zero on every update, so repeated emissions
            // do not count the same items twice.
            unreadCount += informationNews.filter { it != null && !it.isWasRead }.size
        }
        
        val actionNews = filterActionNews(mutableNewsList)
        if (actionNews != null && !actionNews.isEmpty()) {
            unreadCount += actionNews.filter { it != null && !it.isWasRead }.size
        }
        
        // New item and tab listeners are created on each update, so the view always holds the
        // latest ones.
        view.setupNewsList(
            informationNews,
            actionNews,
            createNewsItemListener(),
            createTabSelectedHandler(),
            mode
        )
        
        // The unread total goes to the repository as a Long after the view has been rebuilt.
        newsProvider.deleteOldNews(unreadCount.toLong())
        listener?.onNewsUpdated()
        
        // In DISCOUNTS mode the informational list is always null, so any non-empty action list
        // takes this branch.
        if ((informationNews == null || informationNews.isEmpty()) && actionNews != null && !actionNews.isEmpty()) {
            guidesProvider.markUpdatedNow()
            guidesProvider.setFileName(guidesProvider.getCurrentFileName())
        }
    }
    
    private fun refreshGuides() {
        if (mode == NewsCategory.DISCOUNTS) {
            guidesProvider.markUpdatedNow()
            guidesProvider.setFileName(guidesProvider.getCurrentFileName())
        }
    }
    
    override fun logDiscountsAutoOpen(visible: Boolean) {
        if (visible) {
            analyticsProvider.logEventWithBundle("on_discounts_auto_open", Bundle())
        }
    }
    
    /**
     * Reloading comes before the guides refresh, which only acts in DISCOUNTS mode.
     */
    override fun onResume() {
        reload()
        refreshGuides()
    }
    
    /**
     * Cases are checked in order: DEFAULT with both kinds of items falls to nav_item_news, DEFAULT
     * with only action items gives actions_tab_title, and DISCOUNTS without action items but with
     * regular ones gives activity_news_title.
     */
    override fun getScreenTitle(): String {
        val titleRes = when {
            mode == NewsCategory.DISCOUNTS && newsProvider.hasActionItems() -> R.string.actions_tab_title
            !newsProvider.hasActionItems() && newsProvider.hasRegularItems() -> R.string.activity_news_title
            newsProvider.hasActionItems() && !newsProvider.hasRegularItems() -> R.string.actions_tab_title
            else -> R.string.nav_item_news
        }
        return context.getString(titleRes)
    }
    
    override fun setTabListener(listener: NewsTabListener) {
        this.listener = listener
    }
    
    /**
     * Only read by reload, so it takes effect on the next reload or onResume.
     */
    override fun setNeedToLoadNews(isLoading: Boolean) {
        loading = isLoading
    }
    
    override fun logScreen() {
        analyticsProvider.logCurrentScreen(context, AnalyticsScreens.NEWS, NewsTabPresenter::class.java, Bundle())
    }
    
    /**
     * Does not reload; the new mode applies from the next updateContent, title or banner call.
     */
    override fun setNewsCategory(mode: NewsCategory) {
        this.mode = mode
    }
    
    /**
     * The push data and auto-detect reset happen only in DEFAULT mode; the sync state is reset in
     * every mode.
     */
    override fun resetSyncState() {
        newsProvider.setSyncState(-1L, null)
        if (mode == NewsCategory.DEFAULT) {
            pushProvider.setData(null)
            locationProvider.setAutoDetect(true)
        }
    }
    
    override fun attachView(view: NewsListView) {
        this.view = view
    }
    
    override fun dispose() {
        disposables.dispose()
    }
    
    /**
     * The banner's click runs the tab-open action, and the banner receives whether the mode is
     * DISCOUNTS.
     */
    override fun setupNewsBanner() {
        view.setOnNewsClickListener(createTabOpenAction())
        view.showNewsBanner(mode == NewsCategory.DISCOUNTS, createDiscountsDismissAction())
    }
    
    /**
     * Both detail screens are logged on every call, whatever the current mode.
     */
    override fun logDetailsScreens() {
        analyticsProvider.logCurrentScreen(context, AnalyticsScreens.NEWS_DETAILS, NewsTabPresenter::class.java, Bundle())
        analyticsProvider.logCurrentScreen(context, AnalyticsScreens.DISCOUNTS_DETAILS, NewsTabPresenter::class.java, Bundle())
    }
    
    /**
     * Runs from init; calling it again injects every field once more.
     */
    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }
    
    override fun setSelectedTab(position: Int) {
        view.setSelectedTab(position)
    }

    override fun getNewsProvider(): OrderManager2 = orderProvider

    override fun stopRefresh() {
        view.setRefreshing(false)
    }
    
    /**
     * onNewsUpdated fires after every updateContent; onDismiss fires from the discounts dismiss
     * action.
     */
    interface NewsTabListener {
        fun onNewsUpdated()
        fun onDismiss()
    }
}
