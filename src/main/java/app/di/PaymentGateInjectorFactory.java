/*
 * Hands a PaymentGateProvider its client. The Builder stores one required PaymentModule, and
 * build() checks it and returns a PaymentGateComponent backed by a private Injector. injectMembers
 * asks SettingsOptionProvider for a client builder made from that module and sets it through
 * PaymentGateInjector.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.PaymentModule;
import app.injection.SettingsOptionProvider;
import payment2.PaymentGateInjector;
import payment2.PaymentGateProvider;

public abstract class PaymentGateInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private PaymentModule paymentModule;

    private Builder() {
    }

    public Builder paymentModule(PaymentModule paymentModule) {
      // Throws at once on null, so build() can rely on a set field being non-null.
      this.paymentModule = Preconditions.checkNotNull(paymentModule);
      return this;
    }

    public PaymentGateComponent build() {
      // Fails when paymentModule(...) was never called.
      Preconditions.checkBuilderRequirement(paymentModule, PaymentModule.class);
      return new Injector(paymentModule);
    }
  }

  private static final class Injector implements PaymentGateComponent {
    private final Injector injector = this;

    private final PaymentModule paymentModule;

    private Injector(PaymentModule paymentModuleParam) {

      this.paymentModule = paymentModuleParam;
    }

    /**
     * One member is injected, and the provider is called again on every injectMembers call.
     */
    private PaymentGateProvider injectPaymentGateProvider(PaymentGateProvider instance) {
      PaymentGateInjector.injectClient(instance, SettingsOptionProvider.provideClientBuilder(paymentModule));
      return instance;
    }

    @Override
    public void injectMembers(PaymentGateProvider instance) {
      injectPaymentGateProvider(instance);
    }
  }
}
