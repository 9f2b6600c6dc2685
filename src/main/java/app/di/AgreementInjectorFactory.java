/*
 * Supplies an AgreementActivity with its presenter and view. The Builder must receive an
 * AgreementModule, and build() turns it into a private Injector. injectMembers passes that module
 * to OrderHistoryStoreProvider and OrderStoreProvider and sets the results through
 * AgreementActivityBinder.
 */
package app.di;

import app.agreement.AgreementActivityBinder;
import dagger.internal.Preconditions;
import app.injection.AgreementModule;
import app.injection.OrderHistoryStoreProvider;
import app.injection.OrderStoreProvider;
import com.zenrenix.taxophone.ui.agreement.AgreementActivity;

public abstract class AgreementInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  private static final class Injector implements AgreementComponent {
    private final Injector injector = this;

    private final AgreementModule agreementModule;

    private Injector(AgreementModule agreementModuleParam) {

      this.agreementModule = agreementModuleParam;
    }

    /**
     * Returns the same instance it was given, after both setter calls; injectMembers ignores the
     * returned value.
     */
    private AgreementActivity injectAgreementActivity(AgreementActivity instance) {
      AgreementActivityBinder.setPresenter(instance, OrderHistoryStoreProvider.provideAgreementPresenter(agreementModule));
      AgreementActivityBinder.setView(instance, OrderStoreProvider.provideAgreementView(agreementModule));
      return instance;
    }

    @Override
    public void injectMembers(AgreementActivity instance) {
      injectAgreementActivity(instance);
    }
  }

  public static final class Builder {
    private AgreementModule agreementModule;

    private Builder() {
    }

    public Builder agreementModule(AgreementModule agreementModule) {
      // A null module is rejected here with an exception, so it can never reach an Injector later.
      this.agreementModule = Preconditions.checkNotNull(agreementModule);
      return this;
    }

    public AgreementComponent build() {
      Preconditions.checkBuilderRequirement(agreementModule, AgreementModule.class);
      return new Injector(agreementModule);
    }
  }
}
