/*
 * Static provider returning FavoriteFactory.createFavoriteView() as the app.favorite FavoriteView,
 * throwing NullPointerException when the factory yields null.
 */
package app.injection;

import app.favorite.FavoriteView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class FavoriteViewFactory implements Factory {

    public static FavoriteView provideFavoriteView(FavoriteFactory favoriteFactory) {
        return (FavoriteView) Preconditions.checkNotNullFromProvides(favoriteFactory.createFavoriteView());
    }
}
