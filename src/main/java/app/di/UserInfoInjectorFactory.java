/*
 * Fills a UserInfoActivity. The Builder stores a required UserInfoModule, and build() checks it
 * and returns a UserInfoMembersInjector backed by a private Injector. injectMembers asks two
 * static providers for a presenter and a view and hands them to UserInfoActivityBinder.
 */
package app.di;

import dagger.internal.Preconditions;
import app.injection.ChatMessagesProvider;
import app.injection.UserInfoModule;
import app.injection.UserInfoScreenProvider;
import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import app.ui.bind.UserInfoActivityBinder;

public abstract class UserInfoInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private UserInfoModule userInfoModuleOther;

    private Builder() {
    }

    public Builder userInfoModuleOther(UserInfoModule userInfoModuleOther) {
      this.userInfoModuleOther = Preconditions.checkNotNull(userInfoModuleOther);
      return this;
    }

    public UserInfoMembersInjector build() {
      // Throws if userInfoModuleOther(...) was never called; each call that passes the check
      // returns a new Injector.
      Preconditions.checkBuilderRequirement(userInfoModuleOther, UserInfoModule.class);
      return new Injector(userInfoModuleOther);
    }
  }

  private static final class Injector implements UserInfoMembersInjector {
    private final Injector injector = this;

    private final UserInfoModule userInfoModuleOther;

    private Injector(UserInfoModule userInfoModuleOtherParam) {

      this.userInfoModuleOther = userInfoModuleOtherParam;
    }

    private UserInfoActivity injectUserInfoActivity(UserInfoActivity instance) {
      // The presenter from provideUserInfoPresenter is set through setCurrentPanel.
      UserInfoActivityBinder.setCurrentPanel(instance, UserInfoScreenProvider.provideUserInfoPresenter(userInfoModuleOther));
      // The view from ChatMessagesProvider, built from the same module, is set through
      // setCurrentSection.
      UserInfoActivityBinder.setCurrentSection(instance, ChatMessagesProvider.provideUserInfoView(userInfoModuleOther));
      return instance;
    }

    @Override
    public void injectMembers(UserInfoActivity instance) {
      injectUserInfoActivity(instance);
    }
  }
}
