/*
 * Hands Dagger the NewsRepository kept by a NewsRepositoryHolder: get() forwards the stored holder
 * to the static provideNewsRepository, which reads getProvider() each time and throws
 * NullPointerException rather than returning null.
 */
package app.injection;

import news.NewsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NewsRepositoryFactory implements Factory {
    private final NewsRepositoryHolder component;

    public NewsRepositoryFactory(NewsRepositoryHolder newsRepositoryHolder) {
        this.component = newsRepositoryHolder;
    }

    public static NewsRepositoryFactory create(NewsRepositoryHolder newsRepositoryHolder) {
        return new NewsRepositoryFactory(newsRepositoryHolder);
    }

    public static NewsRepository provideNewsRepository(NewsRepositoryHolder newsRepositoryHolder) {
        return (NewsRepository) Preconditions.checkNotNullFromProvides(newsRepositoryHolder.getProvider());
    }

    /**
     * No instance is cached here, so repeated get() calls return whatever the holder yields on
     * each call.
     */
    @Override
    public NewsRepository get() {
        return provideNewsRepository(this.component);
    }
}
