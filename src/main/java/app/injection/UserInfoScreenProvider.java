/*
 * Static bridge from UserInfoModule to the dependency graph; the abstract class has no instances,
 * and each call asks the module again for its presenter.
 */
package app.injection;

import com.zenrenix.taxophone.ui.user_info.UserInfoView;

import dagger.internal.Preconditions;

/**
 * Provides the user info screen's presenter; a null from the module fails here, not in the screen.
 */
public abstract class UserInfoScreenProvider {

    public static UserInfoView provideUserInfoPresenter(UserInfoModule module) {
        return Preconditions.checkNotNullFromProvides(module.createUserInfoPresenter());
    }
}
