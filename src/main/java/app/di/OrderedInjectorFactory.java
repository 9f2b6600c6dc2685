/*
 * Gives an AllaLinApiProvider its HTTP client builder. The Builder must receive an
 * OkHttpBuilderFactory, and build() checks it and returns it wrapped in a private Injector typed
 * as SomeMembersInjector. injectMembers passes the factory to ProfileScreenProvider and sets the
 * result through AllaLinApiBinder.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.OkHttpBuilderFactory;
import app.injection.ProfileScreenProvider;
import app.network2.AllaLinApiBinder;
import app.network2.AllaLinApiProvider;

/**
 * Entry point for building the injector that fills a AllaLinApiProvider; obtain a Builder
 * through builder().
 */
public abstract class OrderedInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private OkHttpBuilderFactory okHttpBuilderFactory;

    private Builder() {
    }

    public Builder okHttpBuilderFactory(OkHttpBuilderFactory okHttpBuilderFactory) {
      this.okHttpBuilderFactory = Preconditions.checkNotNull(okHttpBuilderFactory);
      return this;
    }

    public SomeMembersInjector build() {
      // Throws if okHttpBuilderFactory(...) was skipped. The setter already rejects null, so a
      // stored value is always non-null.
      Preconditions.checkBuilderRequirement(okHttpBuilderFactory, OkHttpBuilderFactory.class);
      return new Injector(okHttpBuilderFactory);
    }
  }

  private static final class Injector implements SomeMembersInjector {
    private final Injector injector = this;

    private final OkHttpBuilderFactory okHttpBuilderFactory;

    private Injector(OkHttpBuilderFactory okHttpBuilderFactoryParam) {

      this.okHttpBuilderFactory = okHttpBuilderFactoryParam;
    }

    private AllaLinApiProvider injectAllaLinApiProvider(AllaLinApiProvider instance) {
      // The provider runs on every injection with the stored factory; the Injector caches nothing.
      AllaLinApiBinder.setHttpClientBuilder(instance, ProfileScreenProvider.provideAllaLinService(okHttpBuilderFactory));
      return instance;
    }

    @Override
    public void injectMembers(AllaLinApiProvider instance) {
      injectAllaLinApiProvider(instance);
    }
  }
}
