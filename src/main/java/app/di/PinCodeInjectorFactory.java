/*
 * Sets up a PinCodeActivity. The Builder takes a required PinCodeModule, and build() checks it and
 * returns a PinCodeComponent backed by a private Injector. injectMembers obtains a presenter from
 * MapRouteProvider and a view from MapRouteDetailsProvider and sets both via
 * PinCodeActivityBinder.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.MapRouteDetailsProvider;
import app.injection.MapRouteProvider;
import app.injection.PinCodeModule;
import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity;
import app.pin.PinCodeActivityBinder;

public abstract class PinCodeInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private PinCodeModule pinCodeModule;

    private Builder() {
    }

    public Builder pinCodeModule(PinCodeModule pinCodeModule) {
      this.pinCodeModule = Preconditions.checkNotNull(pinCodeModule);
      return this;
    }

    public PinCodeComponent build() {
      // Throws when pinCodeModule(...) was not called beforehand; repeated calls give separate
      // Injectors over one module.
      Preconditions.checkBuilderRequirement(pinCodeModule, PinCodeModule.class);
      return new Injector(pinCodeModule);
    }
  }

  private static final class Injector implements PinCodeComponent {
    private final Injector injector = this;

    private final PinCodeModule pinCodeModule;

    private Injector(PinCodeModule pinCodeModuleParam) {

      this.pinCodeModule = pinCodeModuleParam;
    }

    /**
     * The same module feeds both providers, and nothing is stored between injections.
     */
    private PinCodeActivity injectPinCodeActivity(PinCodeActivity instance) {
      PinCodeActivityBinder.setPresenter(instance, MapRouteProvider.providePinCodePresenter(pinCodeModule));
      PinCodeActivityBinder.setView(instance, MapRouteDetailsProvider.providePinCodeView(pinCodeModule));
      return instance;
    }

    @Override
    public void injectMembers(PinCodeActivity instance) {
      injectPinCodeActivity(instance);
    }
  }
}
