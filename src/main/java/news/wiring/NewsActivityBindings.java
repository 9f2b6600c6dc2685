/*
 * Two static setters that assign a NewsView to a NewsActivity's presenter field and a NewsListView
 * to its view field, overwriting any earlier value.
 */
package news.wiring;

import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.news.NewsListView;
import com.zenrenix.taxophone.ui.news.NewsView;

public abstract class NewsActivityBindings {
    public static void bindFirstAdapter(NewsActivity newsActivity, NewsView newsView) {
        newsActivity.presenter = newsView;
    }

    public static void bindSecondAdapter(NewsActivity newsActivity, NewsListView newsListView) {
        newsActivity.view = newsListView;
    }
}
