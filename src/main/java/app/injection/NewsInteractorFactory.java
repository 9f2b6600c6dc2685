/*
 * Static provider returning NewsFactory.createNewsView() cast to NewsListView, with a null result
 * rejected by NullPointerException.
 */
package app.injection;

import com.zenrenix.taxophone.ui.news.NewsListView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class NewsInteractorFactory implements Factory {

    public static NewsListView provideNewsView(NewsFactory newsFactory) {
        return (NewsListView) Preconditions.checkNotNullFromProvides(newsFactory.createNewsView());
    }
}
