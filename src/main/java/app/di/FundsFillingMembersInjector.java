/*
 * Contract for filling a FundsFillingActivity's dependencies through one injectMembers call.
 */
package app.di;

import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public interface FundsFillingMembersInjector {
  void injectMembers(FundsFillingActivity instance);
}
