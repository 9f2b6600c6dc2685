/*
 * Gives the geocode service class one dependency. The Builder takes a required factory, and
 * build() checks it and returns a GeocodeMembersInjector backed by a private Injector.
 * injectMembers passes that factory to AuthScreenProvider.provideGeocodeClient and stores the
 * result through GeocodeClientInjector.setClientBuilder.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.AuthScreenProvider;
import app.injection.YandexOkHttpFactory;
import app.geocode.GeocodeClientInjector;
import app.geocode.YandexGeocodeService;

public abstract class GeocodeInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private YandexOkHttpFactory clientOptionModule;

    private Builder() {
    }

    public Builder clientOptionModule(YandexOkHttpFactory clientOptionModule) {
      this.clientOptionModule = Preconditions.checkNotNull(clientOptionModule);
      return this;
    }

    public GeocodeMembersInjector build() {
      // Throws unless clientOptionModule(...) was called first with a non-null value.
      Preconditions.checkBuilderRequirement(clientOptionModule, YandexOkHttpFactory.class);
      return new Injector(clientOptionModule);
    }
  }

  private static final class Injector implements GeocodeMembersInjector {
    private final Injector injector = this;

    private final YandexOkHttpFactory clientOptionModule;

    private Injector(YandexOkHttpFactory clientOptionModuleParam) {

      this.clientOptionModule = clientOptionModuleParam;
    }

    /**
     * Only one member is set here, and the provider is asked again on every injection with the
     * stored factory.
     */
    private YandexGeocodeService injectYandexGeocodeService(YandexGeocodeService instance) {
      GeocodeClientInjector.setClientBuilder(instance, AuthScreenProvider.provideGeocodeClient(clientOptionModule));
      return instance;
    }

    @Override
    public void injectMembers(YandexGeocodeService instance) {
      injectYandexGeocodeService(instance);
    }
  }
}
