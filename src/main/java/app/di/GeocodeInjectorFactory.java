package app.di;

import app.checks.Checks;
import app.injection.AuthScreenProvider;
import app.injection.GeocodeClientFactory;
import app.geocode.GeocodeClientInjector;
import app.geocode.YandexGeocodeService;

/**
 * Builds the injector that gives a YandexGeocodeService its client.
 */
public abstract class GeocodeInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private GeocodeClientFactory clientOptionModule;

    private Builder() {
    }

    public Builder clientOptionModule(GeocodeClientFactory clientOptionModule) {
      // A null factory is rejected here, before any service is injected.
      this.clientOptionModule = Checks.checkNotNull(clientOptionModule);
      return this;
    }

    public GeocodeMembersInjector build() {
      // Fails when clientOptionModule(...) was never called.
      Checks.checkBuilderRequirement(clientOptionModule, GeocodeClientFactory.class);
      return new Injector(clientOptionModule);
    }
  }

  private static final class Injector implements GeocodeMembersInjector {
    private final Injector injector = this;

    private final GeocodeClientFactory clientOptionModule;

    private Injector(GeocodeClientFactory clientOptionModuleParam) {

      this.clientOptionModule = clientOptionModuleParam;
    }

    /**
     * The client comes from AuthScreenProvider, fed by the geocode client factory, and is built on
     * each call.
     */
    private YandexGeocodeService injectYandexGeocodeService(YandexGeocodeService instance) {
      GeocodeClientInjector.setGeocodeClient(instance, AuthScreenProvider.provideGeocodeClient(clientOptionModule));
      return instance;
    }

    @Override
    public void injectMembers(YandexGeocodeService instance) {
      injectYandexGeocodeService(instance);
    }
  }
}
