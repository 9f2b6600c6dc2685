package app.di;

import dagger.internal.Preconditions;
import app.injection.PaymentModule;
import app.injection.SettingsOptionProvider;
import payment2.PaymentGateInjector;
import payment2.PaymentGateProvider;

/**
 * Builds the injector that sets the payment backend option on a PaymentGateProvider.
 */
public abstract class PaymentGateInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private PaymentModule optionModule;

    private Builder() {
    }

    public Builder optionModule(PaymentModule optionModule) {
      // A null module is rejected here rather than when a provider is injected.
      this.optionModule = Preconditions.checkNotNull(optionModule);
      return this;
    }

    public PaymentGateComponent build() {
      // Fails when optionModule(...) was never called.
      Preconditions.checkBuilderRequirement(optionModule, PaymentModule.class);
      return new Injector(optionModule);
    }
  }

  private static final class Injector implements PaymentGateComponent {
    private final Injector injector = this;

    private final PaymentModule optionModule;

    private Injector(PaymentModule optionModuleParam) {

      this.optionModule = optionModuleParam;
    }

    /**
     * The option is fetched again from the module for every provider injected.
     */
    private PaymentGateProvider injectPaymentGateProvider(PaymentGateProvider instance) {
      PaymentGateInjector.injectClient(instance, SettingsOptionProvider.provideClientBuilder(optionModule));
      return instance;
    }

    @Override
    public void injectMembers(PaymentGateProvider instance) {
      injectPaymentGateProvider(instance);
    }
  }
}
