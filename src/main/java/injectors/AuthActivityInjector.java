/*
 * Writes an AuthScreen presenter and an AuthView2 state holder straight into AuthActivity's
 * fields; the two setters are independent and may run in either order.
 */
package injectors;

import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.auth.AuthScreen;
import com.zenrenix.taxophone.ui.auth.AuthView2;

public abstract class AuthActivityInjector {

  public static void setPresenter(AuthActivity activity, AuthScreen presenter) {
    activity.presenter = presenter;
  }

  public static void setStateHolder(AuthActivity activity, AuthView2 stateHolder) {
    activity.view = stateHolder;
  }
}
