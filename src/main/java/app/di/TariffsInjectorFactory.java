/*
 * Builds a TariffsMembersInjector for the tariffs screen. The builder requires a TariffsFactory,
 * and the private Injector it returns passes that factory to the presenter and top-bar provider
 * methods on every inject. The abstract outer class only holds the builder, and callers see the
 * injector through its interface.
 */
package app.di;

import app.injection.TariffsFactory;
import app.injection.TariffsPresenterFactory;
import app.injection.TopBarHandlerFactory;

import com.zenrenix.taxophone.ui.tariffs.TariffsActivity;

import dagger.internal.Preconditions;

/**
 * The tariffs screen's component: presenter and top-bar view come from a TariffsFactory.
 */
public abstract class TariffsInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private TariffsFactory tariffsFactory;

    private Builder() {
    }

    public Builder tariffsFactory(TariffsFactory tariffsFactory) {
      this.tariffsFactory = Preconditions.checkNotNull(tariffsFactory);
      return this;
    }

    /**
     * The return type is the interface, so the Injector class never leaves this file.
     */
    public TariffsMembersInjector build() {
      Preconditions.checkBuilderRequirement(tariffsFactory, TariffsFactory.class);
      return new Injector(tariffsFactory);
    }
  }

  private static final class Injector implements TariffsMembersInjector {
    private final TariffsFactory tariffsFactory;

    private Injector(TariffsFactory tariffsFactory) {
      this.tariffsFactory = tariffsFactory;
    }

    @Override
    public void inject(TariffsActivity instance) {
      // Static provider methods receive the factory instead of the factory being called directly.
      instance.presenter = TariffsPresenterFactory.provideTariffsPresenter(tariffsFactory);
      instance.view = TopBarHandlerFactory.provideTopBarHandler(tariffsFactory);
    }
  }
}
