/*
 * Shows a news list: it converts news items into flagged adapter rows and binds them to a
 * RecyclerView when onAttached runs. A list passed to setNewsList becomes rows only at the next
 * onAttached, so it must be set before then. The row that matches the repository's last synced id
 * and key is marked read after a delay and scrolled into view. Read and load-more events go to
 * listener.
 */
package com.zenrenix.taxophone.ui.news

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem
import com.zenrenix.taxophone.view.adapters.CustomLayoutManager2

import app.widget.OverScrollContainer

import news.NewsRepository
import news.wiring.FlaggedNewsItem

class NewsListWrapperView : OverScrollContainer, NewsAdapter.NewsActionListener {

    /**
     * Inflation happens here, so recyclerView is set before any other member can use it.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    /**
     * Null means no list has been given; an empty list hides the RecyclerView in bindAdapter.
     */
    private var newsList: List<NewsItem?>? = null
    var listener: Listener? = null
    lateinit var recyclerView: RecyclerView

    fun setNewsList(list: List<NewsItem?>?) {
        newsList = list
    }

    /**
     * Null entries are skipped and do not advance adapterPosition, so each position equals the
     * row's index in the result. For example, with [A, null, B] where B matches the last sync, B
     * gets position 1 and onNewsItemAction(1, B) is scheduled.
     */
    private fun buildItems(news: List<NewsItem?>?): MutableList<FlaggedNewsItem> {
        val lastSyncId: Long? = NewsRepository.getInstance().getLastSyncId()
        val lastSyncKey: String? = NewsRepository.getInstance().getLastSyncKey()

        val result: MutableList<FlaggedNewsItem> = ArrayList()

        if (news != null && !news.isEmpty()) {
            var adapterPosition: Int = -1
            news.forEach { item ->

                item?.let { newsItem ->

                    val flaggedNewsItem = FlaggedNewsItem(
                        newsItem.getItemId(),
                        newsItem.getHeader(),
                        newsItem.getBody(),
                        newsItem.createTime,
                        newsItem.getVtmKey(),
                        newsItem.isAction(),
                        newsItem.getPictureUrl() ?: "",
                        false,
                        newsItem.validDate,
                        newsItem.getVersion()
                    )

                    flaggedNewsItem.setItemWasRead(newsItem.isWasRead());

                    var isFlagged = false;
                    if (flaggedNewsItem.getItemId() == lastSyncId) {
                        // A matching id with a different key leaves the row unflagged; both must
                        // match.
                        isFlagged = flaggedNewsItem.getVtmKey() == lastSyncKey;
                    }

                    adapterPosition++
                    flaggedNewsItem.setFlagged(isFlagged)

                    result.add(flaggedNewsItem)

                    // The row copy is marked read at once. The original item is marked read and
                    // reported only after the delay in onNewsItemAction.
                    if (isFlagged) {
                        flaggedNewsItem.setWasRead(true)
                        onNewsItemAction(adapterPosition, newsItem)
                    }
                }

            }
        }

        return result
    }

    private fun initView() {
        // Inflated with attachToRoot false and then added explicitly, so the inflated root becomes
        // this container's child.
        LayoutInflater.from(context).inflate(R.layout.layout_news_list_wrapper, this, false).also {
            addView(it)
        }

        initRecyclerView()
        setupScrollListener()
        applyOverScrollMode(recyclerView)
    }

    private fun setupScrollListener() {
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                // Fires when scrolling stops (state 0 is idle) and the list can no longer move
                // down. More items are requested only if the first item is an action.
                if(!rv.canScrollVertically(1) && newState == 0){
                    if(newsList != null && !newsList!!.isEmpty() && newsList?.get(0)?.isAction() == true) {
                        listener?.onLoadMore()
                    }
                }
            }

        })
    }

    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.news_item_recycler)
    }

    private fun bindAdapter() {
        // A null list does not hide the RecyclerView; it binds an adapter with no rows.
        if (newsList != null && newsList!!.isEmpty()) {
            recyclerView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.VISIBLE
            val adapter =
                NewsAdapter(context).also {
                    // Rows are rebuilt on every bind, so a flagged item schedules its delayed read
                    // again each time onAttached runs.
                    it.setItems(buildItems(newsList))
                    it.notifyDataSetChanged()
                    it.setListener(this)
                }

            recyclerView.run {
                (itemAnimator as SimpleItemAnimator).apply {
                    supportsChangeAnimations = false
                    moveDuration = 250L
                }

                layoutManager = CustomLayoutManager2(context)
                this.adapter = adapter
            }
        }
    }

    public override fun onAttached() {
        bindAdapter()
    }

    /**
     * After 250 ms the item is marked read, the listener is told, and the list scrolls smoothly to
     * the given position.
     */
    override fun onNewsItemAction(adapterPosition: Int, newsItem: NewsItem) {
        // Delay marking the news item as read so that the change is shown with an animation
        recyclerView.handler.postDelayed({
            newsItem.setWasRead(true);
            listener?.onItemRead(newsItem);
            recyclerView.layoutManager
                ?.smoothScrollToPosition(recyclerView, RecyclerView.State(), adapterPosition);
        }, 250)
    }

    interface Listener {

        fun onItemRead(newsItem: NewsItem)

        fun onLoadMore()
    }
}
