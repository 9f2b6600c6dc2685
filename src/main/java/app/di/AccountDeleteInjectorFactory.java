/*
 * Wires an AccountDeleteActivity. A Builder takes one required AccountDeleteModule, and build()
 * checks it and wraps it in a private Injector. Each injectMembers call then asks two static
 * providers for a presenter and a view and hands both to AccountDeleteBinder.
 */
package app.di;

import app.accountdelete.AccountDeleteBinder;
import dagger.internal.Preconditions;
import app.injection.AccountDeleteModule;
import app.injection.AccountDeleteScreenProvider;
import app.injection.DriverProfileProvider;
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

public abstract class AccountDeleteInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  private static final class Injector implements AccountDeleteComponent {
    private final Injector injector = this;

    private final AccountDeleteModule accountDeleteModule;

    private Injector(AccountDeleteModule accountDeleteModuleParam) {

      this.accountDeleteModule = accountDeleteModuleParam;
    }

    /**
     * The module goes to both providers on every call, and nothing is cached here, so injecting
     * twice asks the providers twice.
     */
    private AccountDeleteActivity injectAccountDeleteActivity(AccountDeleteActivity instance) {
      AccountDeleteBinder.setPresenter(instance, AccountDeleteScreenProvider.provideAccountDeletePresenter(accountDeleteModule));
      AccountDeleteBinder.setView(instance, DriverProfileProvider.provideAccountDeleteView(accountDeleteModule));
      return instance;
    }

    @Override
    public void injectMembers(AccountDeleteActivity instance) {
      injectAccountDeleteActivity(instance);
    }
  }

  public static final class Builder {
    private AccountDeleteModule accountDeleteModule;

    private Builder() {
    }

    public Builder accountDeleteModule(AccountDeleteModule accountDeleteModule) {
      // A null argument throws right away, so a stored field is always non-null.
      this.accountDeleteModule = Preconditions.checkNotNull(accountDeleteModule);
      return this;
    }

    public AccountDeleteComponent build() {
      // Throws if accountDeleteModule(...) was never called. build() may be called again, and each
      // call returns a new Injector that shares the same module.
      Preconditions.checkBuilderRequirement(accountDeleteModule, AccountDeleteModule.class);
      return new Injector(accountDeleteModule);
    }
  }
}
