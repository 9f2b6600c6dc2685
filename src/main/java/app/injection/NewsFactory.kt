/*
 * Builds the news presenter (NewsTabPresenter) and view (NewsTabsView) from one stored Context, a
 * new instance per call, typed as NewsView and NewsListView.
 */
package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.news.NewsListView
import com.zenrenix.taxophone.ui.news.NewsTabPresenter
import com.zenrenix.taxophone.ui.news.NewsTabsView
import com.zenrenix.taxophone.ui.news.NewsView

class NewsFactory(private val context: Context) {

    fun createNewsPresenter(): NewsView = NewsTabPresenter(context)

    fun createNewsView(): NewsListView = NewsTabsView(context)
}
