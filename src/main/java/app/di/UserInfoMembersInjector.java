/*
 * Contract for filling a UserInfoActivity's dependencies through one injectMembers call.
 */
package app.di;

import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;

public interface UserInfoMembersInjector {
  void injectMembers(UserInfoActivity instance);
}
