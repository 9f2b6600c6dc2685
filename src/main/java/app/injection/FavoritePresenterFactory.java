/*
 * Static provider returning FavoriteFactory.createFavoritePresenter() cast to the ui.favorite
 * FavoriteView, with a null result rejected by NullPointerException.
 */
package app.injection;

import com.zenrenix.taxophone.ui.favorite.FavoriteView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class FavoritePresenterFactory implements Factory {

    public static FavoriteView provideFavoritePresenter(FavoriteFactory favoriteFactory) {
        return (FavoriteView) Preconditions.checkNotNullFromProvides(favoriteFactory.createFavoritePresenter());
    }
}
