/*
 * Gives a SharingScreen its sharing option. The Builder takes a required SharingModule, and
 * build() checks it and returns a TransactionMembersInjector backed by a private Injector.
 * injectMembers asks SharingOptionProvider for the option and sets it through
 * SharingScreenInjector.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.SharingModule;
import app.injection.SharingOptionProvider;
import app.sharing.SharingScreen;
import app.sharing.SharingScreenInjector;

public abstract class SharingScreenInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private SharingModule optionModule;

    private Builder() {
    }

    public Builder optionModule(SharingModule optionModule) {
      this.optionModule = Preconditions.checkNotNull(optionModule);
      return this;
    }

    public TransactionMembersInjector build() {
      // Throws unless optionModule(...) was called; the setter already refuses null.
      Preconditions.checkBuilderRequirement(optionModule, SharingModule.class);
      return new Injector(optionModule);
    }
  }

  private static final class Injector implements TransactionMembersInjector {
    private final Injector injector = this;

    private final SharingModule optionModule;

    private Injector(SharingModule optionModuleParam) {

      this.optionModule = optionModuleParam;
    }

    /**
     * Only the sharing option is set, and it is requested from the provider on each call.
     */
    private SharingScreen injectSharingScreen(SharingScreen instance) {
      SharingScreenInjector.setSharingOption(instance, SharingOptionProvider.provideSharingOption(optionModule));
      return instance;
    }

    @Override
    public void injectMembers(SharingScreen instance) {
      injectSharingScreen(instance);
    }
  }
}
