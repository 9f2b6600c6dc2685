/*
 * Fills an AddCardActivity. The Builder collects one required AddCardModule, and build() validates
 * it and wraps it in a private Injector. injectMembers asks two static providers for a presenter
 * and a view built from that module and stores them through AddCardActivityBinder.
 */
package app.di;

import app.addcard.AddCardActivityBinder;
import dagger.internal.Preconditions;
import app.injection.AddCardModule;
import app.injection.AddCardScreenProvider;
import app.injection.CardStoreProvider;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;

public abstract class AddCardInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  private static final class Injector implements AddCardComponent {
    private final Injector injector = this;

    private final AddCardModule addCardModule;

    private Injector(AddCardModule addCardModuleParam) {

      this.addCardModule = addCardModuleParam;
    }

    /**
     * The providers are called on each injection with the same module, and the injector keeps none
     * of their results.
     */
    private AddCardActivity injectAddCardActivity(AddCardActivity instance) {
      AddCardActivityBinder.setPresenter(instance, AddCardScreenProvider.provideAddCardPresenter(addCardModule));
      AddCardActivityBinder.setView(instance, CardStoreProvider.provideAddCardView(addCardModule));
      return instance;
    }

    @Override
    public void injectMembers(AddCardActivity instance) {
      injectAddCardActivity(instance);
    }
  }

  public static final class Builder {
    private AddCardModule addCardModule;

    private Builder() {
    }

    public Builder addCardModule(AddCardModule addCardModule) {
      this.addCardModule = Preconditions.checkNotNull(addCardModule);
      return this;
    }

    public AddCardComponent build() {
      // If addCardModule(...) was never called, the field is still null and this throws instead of
      // building.
      Preconditions.checkBuilderRequirement(addCardModule, AddCardModule.class);
      return new Injector(addCardModule);
    }
  }
}
