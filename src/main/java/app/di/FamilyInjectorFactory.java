/*
 * Injects a FamilyActivity. The Builder holds one FamilyFactory, and build() checks that it was
 * set and returns a FamilyMembersInjector backed by a private Injector. Each injectMembers call
 * gets a presenter and a view from two static providers and passes them to FamilyActivityBinder.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.FamilyDetailsProvider;
import app.injection.FamilyFactory;
import app.injection.FamilyScreenProvider;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import ui.family.binding.FamilyActivityBinder;

public abstract class FamilyInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private FamilyFactory familyFactoryMain;

    private Builder() {
    }

    public Builder familyFactoryMain(FamilyFactory familyFactoryMain) {
      // Rejects null at once; calling this again before build() replaces the stored factory.
      this.familyFactoryMain = Preconditions.checkNotNull(familyFactoryMain);
      return this;
    }

    public FamilyMembersInjector build() {
      Preconditions.checkBuilderRequirement(familyFactoryMain, FamilyFactory.class);
      return new Injector(familyFactoryMain);
    }
  }

  private static final class Injector implements FamilyMembersInjector {
    private final Injector injector = this;

    private final FamilyFactory familyFactoryMain;

    private Injector(FamilyFactory familyFactoryMainParam) {

      this.familyFactoryMain = familyFactoryMainParam;
    }

    /**
     * Nothing is cached between calls; each injection asks FamilyScreenProvider and
     * FamilyDetailsProvider again.
     */
    private FamilyActivity injectFamilyActivity(FamilyActivity instance) {
      FamilyActivityBinder.injectPresenter(instance, FamilyScreenProvider.provideFamilyPresenter(familyFactoryMain));
      FamilyActivityBinder.injectView(instance, FamilyDetailsProvider.provideFamilyView(familyFactoryMain));
      return instance;
    }

    @Override
    public void injectMembers(FamilyActivity instance) {
      injectFamilyActivity(instance);
    }
  }
}
