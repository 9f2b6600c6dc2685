/*
 * Gives a PrivacyPolicyActivity its presenter and view. The Builder holds one required
 * PrivacyPolicyFactory, and build() checks it and returns a PrivacyPolicyComponent backed by a
 * private Injector. Each injectMembers call passes that factory to two static providers and stores
 * their results through PrivacyPolicyActivityBinder.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.MapRouteStoreProvider;
import app.injection.PrivacyPolicyFactory;
import app.injection.PrivacyPolicyScreenProvider;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import app.policy.PrivacyPolicyActivityBinder;

public abstract class PrivacyPolicyInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private PrivacyPolicyFactory privacyPolicyFactoryMain;

    private Builder() {
    }

    public Builder privacyPolicyFactoryMain(PrivacyPolicyFactory privacyPolicyFactoryMain) {
      // Null is rejected here; a second call before build() replaces the earlier factory.
      this.privacyPolicyFactoryMain = Preconditions.checkNotNull(privacyPolicyFactoryMain);
      return this;
    }

    public PrivacyPolicyComponent build() {
      // Throws if privacyPolicyFactoryMain(...) was never called, so an Injector never holds a
      // null factory.
      Preconditions.checkBuilderRequirement(privacyPolicyFactoryMain, PrivacyPolicyFactory.class);
      return new Injector(privacyPolicyFactoryMain);
    }
  }

  private static final class Injector implements PrivacyPolicyComponent {
    private final Injector injector = this;

    private final PrivacyPolicyFactory privacyPolicyFactoryMain;

    private Injector(PrivacyPolicyFactory privacyPolicyFactoryMainParam) {

      this.privacyPolicyFactoryMain = privacyPolicyFactoryMainParam;
    }

    private PrivacyPolicyActivity injectPrivacyPolicyActivity(PrivacyPolicyActivity instance) {
      PrivacyPolicyActivityBinder.setPresenter(instance, PrivacyPolicyScreenProvider.providePrivacyPolicyPresenter(privacyPolicyFactoryMain));
      // The view comes from MapRouteStoreProvider, which is given the same factory as the
      // presenter provider.
      PrivacyPolicyActivityBinder.setView(instance, MapRouteStoreProvider.providePrivacyPolicyView(privacyPolicyFactoryMain));
      return instance;
    }

    @Override
    public void injectMembers(PrivacyPolicyActivity instance) {
      injectPrivacyPolicyActivity(instance);
    }
  }
}
