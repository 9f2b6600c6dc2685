/*
 * Gives an XiSubscriber its remote server client. The Builder takes a required
 * SubscriberClientFactory, and build() checks it and returns an XiSubscriberComponent backed by a
 * private Injector. injectMembers passes the factory to XiSubscriberFactory and sets the result
 * through XiSubscriberInjector.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.SubscriberClientFactory;
import app.injection.XiSubscriberFactory;
import app.subscriber.XiSubscriber;
import app.subscriber.XiSubscriberInjector;

public abstract class XiSubscriberInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private SubscriberClientFactory clientOptionModule;

    private Builder() {
    }

    public Builder clientOptionModule(SubscriberClientFactory clientOptionModule) {
      // Rejects null immediately; calling this again replaces the stored factory.
      this.clientOptionModule = Preconditions.checkNotNull(clientOptionModule);
      return this;
    }

    public XiSubscriberComponent build() {
      // Throws when clientOptionModule(...) was skipped, so no Injector is created without a
      // factory.
      Preconditions.checkBuilderRequirement(clientOptionModule, SubscriberClientFactory.class);
      return new Injector(clientOptionModule);
    }
  }

  private static final class Injector implements XiSubscriberComponent {
    private final Injector injector = this;

    private final SubscriberClientFactory clientOptionModule;

    private Injector(SubscriberClientFactory clientOptionModuleParam) {

      this.clientOptionModule = clientOptionModuleParam;
    }

    /**
     * A single member is injected, and the provider is asked again on every call.
     */
    private XiSubscriber injectXiSubscriber(XiSubscriber instance) {
      XiSubscriberInjector.setRemoteServerClient(instance, XiSubscriberFactory.provideRemoteServerClient(clientOptionModule));
      return instance;
    }

    @Override
    public void injectMembers(XiSubscriber instance) {
      injectXiSubscriber(instance);
    }
  }
}
