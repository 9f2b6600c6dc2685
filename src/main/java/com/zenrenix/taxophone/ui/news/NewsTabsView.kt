/*
 * Shows one of two cached lists, informationNews or actionNews, in a single NewsListWrapperView
 * and switches between them by tab index. setupNewsList stores both lists, decides whether the tab
 * row is visible and which tab opens, and routes tab taps through setSelectedTab and then the
 * caller's callback. selectedTab is shared state: setLastUpdateTime can change it so that the next
 * setupNewsList reopens the same tab, and isNewsListVisible reads it to pick the list it checks.
 */
package com.zenrenix.taxophone.ui.news

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.widget.OverScrollContainer
import address.model.ButtonStyle
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback
import com.zenrenix.taxophone.view.view.CustomTabLayout
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import news.wiring.NewsCategory

/**
 * The news screen's list: a news / discounts tab row over one news list, pull to refresh, and a
 * close banner on the discounts screen. Tab 0 shows the information news, tab 1 the actions.
 */
class NewsTabsView(context: Context) : OverScrollContainer(context), NewsListView {

    private lateinit var tabs: CustomTabLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var newsList: NewsListWrapperView
    private lateinit var banner: View

    /**
     * Both lists are kept so a tab switch redraws from memory; both are null until setupNewsList
     * runs.
     */
    private var informationNews: List<NewsItem?>? = null
    private var actionNews: List<NewsItem?>? = null
    private var selectedTab = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_news_view, this, true)
        tabs = findViewById(R.id.news_tabs)
        swipeRefreshLayout = findViewById(R.id.news_swipe_refresh)
        newsList = findViewById(R.id.news_list)
        banner = findViewById(R.id.news_banner)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        // The title order fixes the indices the rest of the class relies on: 0 is news, 1 is
        // actions.
        tabs.setTabTitles(arrayOf(context.getString(R.string.activity_news_title), context.getString(R.string.actions_tab_title)))
    }

    override fun clearNewsList() {
        showList(emptyList())
    }

    override fun setSelectedTab(pos: Int) {
        selectedTab = pos
        tabs.setSelectedTabIndex(pos)
        tabs.onAttached()
        // Only 1 selects the actions; any other index, such as 2, shows the information news.
        showList(if (pos == 1) actionNews else informationNews)
    }

    override fun isRefreshing(): Boolean = swipeRefreshLayout.isRefreshing

    override fun setRefreshing(refreshing: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }

    /**
     * The discounts screen shows the actions alone; the combined screen shows the tab row only when
     * both kinds exist, and otherwise the one kind there is.
     */
    override fun setupNewsList(
        sourceNewsList: List<*>?,
        selectedNewsList: List<*>?,
        itemListener: NewsListWrapperView.Listener,
        visibilityChangedCallback: (Int) -> Unit,
        category: NewsCategory
    ) {
        // filterIsInstance keeps only NewsItem elements, so nulls and other types drop out: [item,
        // null, "x"] becomes [item].
        informationNews = sourceNewsList?.filterIsInstance<NewsItem>()
        actionNews = selectedNewsList?.filterIsInstance<NewsItem>()
        newsList.listener = itemListener
        val bothKinds = !informationNews.isNullOrEmpty() && !actionNews.isNullOrEmpty()
        tabs.visibility = if (category != NewsCategory.DISCOUNTS && bothKinds) View.VISIBLE else View.GONE
        tabs.setListener { position ->
            setSelectedTab(position)
            visibilityChangedCallback(position)
        }
        // Example: a combined screen with no information news but some actions opens tab 1; with
        // both kinds it reopens selectedTab, which starts at 0.
        val tab = when {
            category == NewsCategory.DISCOUNTS -> 1
            bothKinds -> selectedTab
            informationNews.isNullOrEmpty() && !actionNews.isNullOrEmpty() -> 1
            else -> 0
        }
        setSelectedTab(tab)
    }

    override fun showNewsBanner(show: Boolean, callback: () -> Unit) {
        banner.visibility = if (show) View.VISIBLE else View.GONE
        // The close button is looked up on each call and its listener replaced, so only the latest
        // callback runs.
        findViewById<View>(R.id.news_banner_close).setOnClickListener { callback() }
    }

    /**
     * The back button is shown when showBack is true (the discounts screen is left through its
     * banner instead).
     */
    override fun setupTopBar(topBarView: TopBarView, callback: VoidCallback?, screenTitle: String?, showBack: Boolean) {
        topBarView.apply {
            setShouldShowTitle(true)
            setBackButtonState(showBack, false)
            applyTitleStyle()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { callback?.call() }
            setTitle(screenTitle)
            onAttached()
        }
    }

    /**
     * True only when the list view is visible and the list of the current tab has items.
     */
    override fun isNewsListVisible(): Boolean =
        newsList.visibility == View.VISIBLE && !(if (selectedTab == 1) actionNews else informationNews).isNullOrEmpty()

    override fun setOnNewsClickListener(listener: () -> Unit) {
        // The listener runs on the swipe layout's pull-to-refresh gesture.
        swipeRefreshLayout.setOnRefreshListener { listener() }
    }

    /**
     * Keeps the tab of the item read last, so the list rebuilt after the read shows the same kind.
     */
    override fun setLastUpdateTime(isVisible: Boolean, updateTime: Long) {
        if (tabs.visibility == View.VISIBLE) {
            // isVisible true selects the actions tab and false the news tab; with the tab row
            // hidden, selectedTab stays as it is.
            selectedTab = if (isVisible) 1 else 0
        }
    }

    private fun showList(items: List<NewsItem?>?) {
        newsList.setNewsList(items)
        newsList.onAttached()
    }
}
