/*
 * Gives a FundsFillingActivity its presenter and view. The Builder stores one required
 * FundsFillingFactory, and build() validates it and returns a FundsFillingMembersInjector backed
 * by a private Injector. Each injectMembers call obtains both values from static providers and
 * sets them via FundsFillingInjector.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.FundsFillingFactory;
import app.injection.FundsFillingScreenProvider;
import app.injection.PaymentFactoryProvider;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import app.funds.filling.FundsFillingInjector;

public abstract class FundsFillingInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private FundsFillingFactory fundsFillingFactoryMain;

    private Builder() {
    }

    public Builder fundsFillingFactoryMain(FundsFillingFactory fundsFillingFactoryMain) {
      this.fundsFillingFactoryMain = Preconditions.checkNotNull(fundsFillingFactoryMain);
      return this;
    }

    public FundsFillingMembersInjector build() {
      // Calling build() before fundsFillingFactoryMain(...) throws; calling it twice yields two
      // Injectors over the same factory.
      Preconditions.checkBuilderRequirement(fundsFillingFactoryMain, FundsFillingFactory.class);
      return new Injector(fundsFillingFactoryMain);
    }
  }

  private static final class Injector implements FundsFillingMembersInjector {
    private final Injector injector = this;

    private final FundsFillingFactory fundsFillingFactoryMain;

    private Injector(FundsFillingFactory fundsFillingFactoryMainParam) {

      this.fundsFillingFactoryMain = fundsFillingFactoryMainParam;
    }

    /**
     * The result is returned, but injectMembers discards it; the work is done by the two setter
     * calls.
     */
    private FundsFillingActivity injectFundsFillingActivity(FundsFillingActivity instance) {
      FundsFillingInjector.setPresenter(instance, FundsFillingScreenProvider.provideFundsFillingPresenter(fundsFillingFactoryMain));
      // The view comes from PaymentFactoryProvider, which is given the same factory as the
      // presenter provider.
      FundsFillingInjector.setView(instance, PaymentFactoryProvider.provideFundsFillingView(fundsFillingFactoryMain));
      return instance;
    }

    @Override
    public void injectMembers(FundsFillingActivity instance) {
      injectFundsFillingActivity(instance);
    }
  }
}
