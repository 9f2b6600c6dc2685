/*
 * Static provider returning NewsFactory.createNewsPresenter() cast to NewsView, where a null from
 * the factory raises NullPointerException.
 */
package app.injection;

import com.zenrenix.taxophone.ui.news.NewsView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class NewsPresenterFactory implements Factory {

    public static NewsView provideNewsPresenter(NewsFactory newsFactory) {
        return (NewsView) Preconditions.checkNotNullFromProvides(newsFactory.createNewsPresenter());
    }
}
