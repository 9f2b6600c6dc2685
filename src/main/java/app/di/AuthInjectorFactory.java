/*
 * Prepares an AuthActivity. The Builder stores one required AuthFactory, and build() checks it and
 * creates a private Injector. injectMembers feeds that factory to AuthScreenFactory and
 * AuthDetailsProvider and places their results on the activity through AuthActivityInjector.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.AuthDetailsProvider;
import app.injection.AuthFactory;
import app.injection.AuthScreenFactory;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import injectors.AuthActivityInjector;

public abstract class AuthInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  private static final class Injector implements AuthComponent {
    private final Injector injector = this;

    private final AuthFactory authFactoryMain;

    private Injector(AuthFactory authFactoryMainParam) {

      this.authFactoryMain = authFactoryMainParam;
    }

    private AuthActivity injectAuthActivity(AuthActivity instance) {
      AuthActivityInjector.setPresenter(instance, AuthScreenFactory.provideAuthPresenter(authFactoryMain));
      // The view built by AuthDetailsProvider is stored through setStateHolder rather than through
      // a setView call.
      AuthActivityInjector.setStateHolder(instance, AuthDetailsProvider.provideAuthView(authFactoryMain));
      return instance;
    }

    @Override
    public void injectMembers(AuthActivity instance) {
      injectAuthActivity(instance);
    }
  }

  public static final class Builder {
    private AuthFactory authFactoryMain;

    private Builder() {
    }

    public Builder authFactoryMain(AuthFactory authFactoryMain) {
      this.authFactoryMain = Preconditions.checkNotNull(authFactoryMain);
      return this;
    }

    public AuthComponent build() {
      // Throws when authFactoryMain(...) was skipped; repeated build() calls each return a new
      // Injector over the same factory.
      Preconditions.checkBuilderRequirement(authFactoryMain, AuthFactory.class);
      return new Injector(authFactoryMain);
    }
  }
}
