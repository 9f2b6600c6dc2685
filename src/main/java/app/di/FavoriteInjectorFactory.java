/*
 * Fills a FavoriteActivity. The Builder takes a required FavoriteFactory, and build() checks it
 * and returns a FavoriteMembersInjector backed by a private Injector. injectMembers passes that
 * factory to FavoritePresenterFactory and FavoriteViewFactory and hands the results to
 * FavoriteActivityInjector.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.FavoriteFactory;
import app.injection.FavoritePresenterFactory;
import app.injection.FavoriteViewFactory;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import app.favorite.FavoriteActivityInjector;

public abstract class FavoriteInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private FavoriteFactory favoriteDetailsIntegration;

    private Builder() {
    }

    public Builder favoriteDetailsIntegration(FavoriteFactory favoriteDetailsIntegration) {
      this.favoriteDetailsIntegration = Preconditions.checkNotNull(favoriteDetailsIntegration);
      return this;
    }

    public FavoriteMembersInjector build() {
      // If favoriteDetailsIntegration(...) was never called, the field is null and this throws
      // rather than returning an injector.
      Preconditions.checkBuilderRequirement(favoriteDetailsIntegration, FavoriteFactory.class);
      return new Injector(favoriteDetailsIntegration);
    }
  }

  private static final class Injector implements FavoriteMembersInjector {
    private final Injector injector = this;

    private final FavoriteFactory favoriteDetailsIntegration;

    private Injector(FavoriteFactory favoriteDetailsIntegrationParam) {

      this.favoriteDetailsIntegration = favoriteDetailsIntegrationParam;
    }

    private FavoriteActivity injectFavoriteActivity(FavoriteActivity instance) {
      // The presenter from provideFavoritePresenter is stored through setAdapter, so the activity
      // receives it by that setter.
      FavoriteActivityInjector.setAdapter(instance, FavoritePresenterFactory.provideFavoritePresenter(favoriteDetailsIntegration));
      // Each injection asks both providers again with the stored factory.
      FavoriteActivityInjector.setView(instance, FavoriteViewFactory.provideFavoriteView(favoriteDetailsIntegration));
      return instance;
    }

    @Override
    public void injectMembers(FavoriteActivity instance) {
      injectFavoriteActivity(instance);
    }
  }
}
