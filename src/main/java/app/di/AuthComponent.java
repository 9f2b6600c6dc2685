/*
 * Declares the single injection entry point for the AuthActivity screen.
 */
package app.di;

import com.zenrenix.taxophone.ui.auth.AuthActivity;

/**
 * Fills the injected fields of a AuthActivity from the module its builder was given.
 */
public interface AuthComponent {
  void injectMembers(AuthActivity instance);
}
